/*
 * Exposes augment on a bound TvThemeCompatibilityRenditions receiver as a one-argument catalog
 * function.
 */
package com.welvarix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TvThemeAugmentFunction(
  boundReceiver: Any,
) : FunctionReferenceImpl(
  1,
  boundReceiver,
  TvThemeCompatibilityRenditions::class.java,
  "augment",
  "augment(Lcom/welvarix/app/RemoteThemeCatalog\$Catalog;)Lcom/welvarix/app/RemoteThemeCatalog\$Catalog;",
  0,
),
  Function1<RemoteThemeCatalog.Catalog, Any?> {
  /**
   * A receiver of any other type throws ClassCastException here, not at construction.
   */
  override fun invoke(catalog: RemoteThemeCatalog.Catalog): RemoteThemeCatalog.Catalog =
    (receiver as TvThemeCompatibilityRenditions).augment(catalog)
}
