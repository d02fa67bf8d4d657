package com.welvarix.app

private class ThemeOrderComparator : Comparator<RemoteThemeCatalog.Theme> {
  /**
   * Ascending by order; compareValues puts null before any value.
   */
  override fun compare(a: RemoteThemeCatalog.Theme, b: RemoteThemeCatalog.Theme): Int =
    compareValues(a.order, b.order)
}
