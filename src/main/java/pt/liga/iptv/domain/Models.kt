/*
 * Derives a stable lowercase hex key by SHA-256 hashing length-prefixed string parts, with one
 * digest object per thread.
 */
package pt.liga.iptv.domain

import java.security.MessageDigest

private val identityDigest = ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }

fun stableKey(vararg parts: String): String {
    val digester = identityDigest.get()
    // Reset clears any state left by an earlier call on this thread that threw mid-digest.
    digester.reset()
    // Length-prefix each component so component boundaries cannot alias ("ab","c" != "a","bc").
    parts.forEach { part ->
        val bytes = part.toByteArray()
        digester.update(bytes.size.toString().toByteArray())
        digester.update(0)
        digester.update(bytes)
    }
    return digester.digest().joinToString("") { "%02x".format(it) }
}
