/*
 * Formats one byte as two lowercase hex digits; for example, -1 becomes ff.
 */
package com.welvarix.app

internal object TvKeyTagByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
