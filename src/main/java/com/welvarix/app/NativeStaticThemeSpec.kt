package com.welvarix.app

import java.io.File
import java.io.IOException

/** One private static theme image: theme id, the PNG's lowercase hex SHA-256, exact size and pixel size. */
data class NativeStaticThemeSpec(
    val themeId: String,
    val sha256: String,
    val bytes: Long,
    val width: Int,
    val height: Int,
)

/** Makes the verified local file for a static theme available. */
interface NativeStaticThemeSource {
    @Throws(IOException::class)
    fun prepare(spec: NativeStaticThemeSpec, cancellation: PrivateStaticThemeProvider.Cancellation): File
}

/** Memory planning and decode ownership for native static themes. */
internal object NativeStaticThemePolicy {
    class Plan(val reserveBytes: Long, val gpuEstimateBytes: Long)

    /** A decoded ARGB_8888 image holds four bytes a pixel, both while decoding and once uploaded. */
    fun plan(spec: NativeStaticThemeSpec): Plan {
        val pixels = spec.width.toLong() * spec.height.toLong() * 4L
        return Plan(reserveBytes = pixels, gpuEstimateBytes = pixels)
    }

    /** The global decode slot; the pool calls every method under its own lock. */
    class OwnerSlot {
        private var holder: Any? = null
        private var decodingOwner: Any? = null

        // The latest claimant wins, so a destroyed owner never blocks the pool.
        fun claim(owner: Any): Boolean {
            if (holder !== owner) { holder = owner; decodingOwner = null }
            return true
        }

        fun usable(owner: Any): Boolean = holder === owner

        fun decoding(): Boolean = decodingOwner != null

        fun begin(owner: Any): Boolean {
            if (!usable(owner) || decodingOwner != null) return false
            decodingOwner = owner
            return true
        }

        fun finish(owner: Any): Boolean {
            if (decodingOwner !== owner) return false
            decodingOwner = null
            return holder === owner
        }

        fun release(owner: Any) {
            if (holder !== owner) return
            holder = null
            decodingOwner = null
        }
    }
}
