/*
 * Signals an APK rejected at a named checkpoint, which the message includes.
 */
package pt.liga.iptv.update

class LigaOtaVerificationException(
    val checkpoint: String,
) : IllegalStateException("APK rejected at $checkpoint")
