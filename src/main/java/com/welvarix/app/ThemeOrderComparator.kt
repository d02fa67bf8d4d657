/*
 * Sorts themes by ascending order; equal orders compare as zero.
 */
package com.welvarix.app

internal class ThemeOrderComparator : Comparator<RemoteThemeCatalog.Theme> {
  override fun compare(a: RemoteThemeCatalog.Theme, b: RemoteThemeCatalog.Theme): Int =
    compareValues(a.order, b.order)
}
