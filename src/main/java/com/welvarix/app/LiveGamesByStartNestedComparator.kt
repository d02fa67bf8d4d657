/*
 * Sorts LiveGame items earliest start first by startsAtMs; other item types fail the cast.
 */
package com.welvarix.app

import com.welvarix.app.NativeLiveActivity.LiveGame

internal class LiveGamesByStartNestedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val game1 = a as LiveGame
        val game2 = b as LiveGame
        return compareValues(game1.startsAtMs, game2.startsAtMs)
    }
}
