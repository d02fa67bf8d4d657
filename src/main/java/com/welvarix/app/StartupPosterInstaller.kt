/*
 * Installs a startup poster, preferring a bitmap already held in the legacy scene cache under base
 * over the freshly loaded one, and reports whether the cache supplied it.
 */
package com.welvarix.app

import android.graphics.Bitmap

internal class StartupPosterInstaller(
    private val legacySceneCache: TvCentralSceneCache?,
    private val base: String,
    private val host: MainActivity,
    private val source: TvCentralThemePosterLoader.Source,
) : (Bitmap) -> Unit {
        override fun invoke(value: Bitmap) {
            val cached = legacySceneCache?.peek(base)
            host.showCentralThemeStartupPosterInstall(
                base = base,
                source = source,
                bitmap = cached?.bitmap ?: value,
                cacheHit = cached != null,
            )
        }
    }
