package pt.liga.iptv.update

import java.io.IOException

/**
 * The update server answered the APK request with an HTTP status other than 200.
 */
class LigaOtaResponseException(
    val statusCode: Int,
) : IOException("HTTP $statusCode")
