/*
 * Creates and checks eight-digit decimal IDs: candidates are random values below 100,000,000,
 * zero-padded to eight characters, and normalize trims input and accepts only exactly eight
 * digits.
 */
package pt.liga.iptv.backup

import java.security.SecureRandom

object LigaNumericDeviceIdV2 {
    private const val SPACE = 100_000_000
    private val pattern = Regex("^[0-9]{8}$")

    fun generateCandidate(random: SecureRandom = SecureRandom()): String =
        format(random.nextInt(SPACE))

    fun format(value: Int): String {
        require(value in 0 until SPACE) { "ID LIGA fora do intervalo." }
        // Example: 42 becomes "00000042".
        return value.toString().padStart(8, '0')
    }

    fun normalize(input: String): String {
        val value = input.trim()
        require(pattern.matches(value)) {
            "O ID LIGA deve ter exactamente 8 dígitos."
        }
        return value
    }
}
