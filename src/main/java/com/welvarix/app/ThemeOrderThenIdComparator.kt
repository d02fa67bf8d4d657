/*
 * Applies the supplied comparator first and falls back to id only when it reports a tie.
 */
package com.welvarix.app

internal class ThemeOrderThenIdComparator(
  private val orderComparator: Comparator<RemoteThemeCatalog.Theme>,
) : Comparator<RemoteThemeCatalog.Theme> {
  override fun compare(a: RemoteThemeCatalog.Theme, b: RemoteThemeCatalog.Theme): Int =
    orderComparator.compare(a, b).let { if (it != 0) it else compareValues(a.id, b.id) }
}
