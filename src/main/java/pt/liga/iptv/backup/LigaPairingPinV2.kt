/*
 * Issues and checks six-digit pairing codes: generate draws a number below one million and
 * zero-pads it through format, and normalize accepts trimmed input of exactly six digits.
 */
package pt.liga.iptv.backup

import java.security.SecureRandom

object LigaPairingPinV2 {
    const val VALIDITY_MS = 5 * 60 * 1000L
    const val MAX_FAILED_ATTEMPTS = 5

    private const val SPACE = 1_000_000
    private val pattern = Regex("^[0-9]{6}$")

    fun generate(random: SecureRandom = SecureRandom()): String =
        format(random.nextInt(SPACE))

    fun format(value: Int): String {
        require(value in 0 until SPACE) { "Código de emparelhamento inválido." }
        return value.toString().padStart(6, '0')
    }

    fun normalize(input: String): String {
        val value = input.trim()
        require(pattern.matches(value)) { "O código de emparelhamento deve ter exactamente 6 dígitos." }
        return value
    }

    fun isWithinValidity(createdAtMs: Long, nowMs: Long): Boolean =
        createdAtMs >= 0L && nowMs >= createdAtMs && nowMs - createdAtMs < VALIDITY_MS
}
