package com.welvarix.app

import java.security.MessageDigest

/** Hashing for Banks manifests and bank JSON, in the lowercase hex form the manifests pin. */
internal object BanksJson {
    fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
