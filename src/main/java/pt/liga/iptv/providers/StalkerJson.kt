package pt.liga.iptv.providers

import java.io.IOException
import pt.liga.iptv.domain.ProviderFailure

/**
 * Same mapping as the spool streams. Exceptions other than IOException pass through unchanged.
 */
private inline fun <T> spoolIo(block: () -> T): T = try { block() } catch (e: IOException) {
    throw ProviderFailure(ProviderFailure.Reason.STORAGE, field = "series-spool-storage")
}
