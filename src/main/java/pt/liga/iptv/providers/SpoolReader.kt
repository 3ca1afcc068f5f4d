/*
 * Wraps a spool-file Reader so that an IOException from reading or closing surfaces as a STORAGE
 * ProviderFailure at stage series-spool-storage. The original exception is not attached to the new
 * failure.
 */
package pt.liga.iptv.providers

import java.io.FilterReader
import java.io.IOException
import java.io.Reader
import pt.liga.iptv.domain.ProviderFailure

internal class SpoolReader(reader: Reader) : FilterReader(reader) {
    override fun read(): Int = try {
        super.read()
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    override fun read(buffer: CharArray, offset: Int, length: Int): Int = try {
        super.read(buffer, offset, length)
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    override fun close() = try {
        super.close()
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }
}
