package pt.liga.iptv.update

/**
 * A failure after the APK was fully received. The checkpoint names the step it reached and goes
 * into the message; the original failure is the cause.
 */
class LigaOtaPostDownloadException(
    val checkpoint: String,
    cause: Throwable,
) : IllegalStateException("APK failed after download at $checkpoint", cause)
