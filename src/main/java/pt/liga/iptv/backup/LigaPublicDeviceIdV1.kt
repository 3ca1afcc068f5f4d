/*
 * Generates and checks device IDs of six octets, shown as upper-case hex pairs joined by colons.
 * generate sets a fixed bit pattern in the first octet, and normalize accepts twelve hex digits,
 * either bare or separated by colons or dashes. It then rejects any value whose first octet lacks
 * that pattern, and rewrites the rest in the canonical colon form.
 */
package pt.liga.iptv.backup

import java.security.SecureRandom
import java.util.Locale

object LigaPublicDeviceIdV1 {
    private val rawPattern = Regex("^[a-fA-F0-9]{12}$")
    private val colonPattern = Regex("^([a-fA-F0-9]{2}:){5}[a-fA-F0-9]{2}$")
    private val dashPattern = Regex("^([a-fA-F0-9]{2}-){5}[a-fA-F0-9]{2}$")

    fun generate(random: SecureRandom = SecureRandom()): String {
        val octets = ByteArray(OCTETS)
        random.nextBytes(octets)
        // This sets bit 0x02 (locally administered) and clears bit 0x01 (multicast), so a random
        // first octet of 0x01 becomes 0x02.
        octets[0] = ((octets[0].toInt() or 0x02) and 0xFE).toByte()
        return format(octets)
    }

    fun normalize(input: String): String {
        val value = input.trim()
        require(rawPattern.matches(value) || colonPattern.matches(value) || dashPattern.matches(value)) {
            "ID LIGA inválido."
        }
        val compact = value
            .replace(":", "")
            .replace("-", "")
            .uppercase()
        // The pattern checks above ensure exactly twelve hex digits remain, so every two-character
        // substring parses as one octet.
        val octets = ByteArray(OCTETS) { compact.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        require((octets[0].toInt() and 0x03) == 0x02) {
            "Introduz o ID LIGA mostrado na aplicação, não o MAC do equipamento."
        }
        return format(octets)
    }

    private fun format(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(Locale.ROOT, it.toInt() and 0xFF) }

    private const val OCTETS = 6
}
