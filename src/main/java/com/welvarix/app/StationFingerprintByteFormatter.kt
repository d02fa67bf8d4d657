/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package com.welvarix.app

internal object StationFingerprintByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = String.format("%02x", value)
}
