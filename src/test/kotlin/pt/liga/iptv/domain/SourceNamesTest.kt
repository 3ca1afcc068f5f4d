/*
 * Checks the diagnostic text filters: text carrying a URL credential, a password field, an address
 * with a port or a token is withheld whole instead of trimmed, and plain text passes unchanged.
 */
package pt.liga.iptv.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SourceNamesTest {
    @Test
    fun privateDataIsHiddenWholeAndPlainTextStays() {
        assertEquals("Sem ligação ao servidor", safeDiagnosticText("Sem ligação ao servidor"))
        assertEquals(
            "Mensagem ocultada por conter dados privados.",
            safeDiagnosticText("GET http://panel.test/get.php?username=a failed"),
        )
        assertTrue(sourceNameContainsPrivateData("Casa password=123"))
        assertTrue(sourceNameContainsPrivateData("10.0.0.1:8080"))
        assertFalse(sourceNameContainsPrivateData("Lista da sala"))
    }

    @Test
    fun evidenceKeepsOneSafeLineOf120Characters() {
        // Evidence keeps only the first line, cut to 120 characters; a blank first line, or one
        // holding a key=value secret, gives an empty string instead of falling through to the next
        // line.
        assertEquals("x".repeat(120), safeEvidenceLine("x".repeat(200) + "\nsecond"))
        assertEquals("", safeEvidenceLine("   \nvisible"))
        assertEquals("", safeEvidenceLine("token=abc"))
    }

    @Test
    fun failureMessageIsTheReasonTextOnly() {
        // The evidence holds a MAC-like value and the HTTP code is 401, yet the message is only
        // the reason's fixed safeMessage.
        val failure = ProviderFailure(ProviderFailure.Reason.AUTH, httpCode = 401, evidence = "mac=00:1A")
        assertEquals(ProviderFailure.Reason.AUTH.safeMessage, failure.message)
    }
}
