/*
 * The output counterpart of SpoolReader: write, flush and close on the wrapped Writer turn an
 * IOException into a STORAGE ProviderFailure at stage series-spool-storage and drop the original
 * exception. StalkerJson wraps its buffered spool-file writer in this, so a failing disk shows up
 * during JSON copying as that failure.
 */
package pt.liga.iptv.providers

import java.io.FilterWriter
import java.io.IOException
import java.io.Writer
import pt.liga.iptv.domain.ProviderFailure

internal class SpoolWriter(writer: Writer) : FilterWriter(writer) {
    override fun write(value: Int) = try {
        super.write(value)
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    override fun write(buffer: CharArray, offset: Int, length: Int) = try {
        super.write(buffer, offset, length)
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    /**
     * Writer.write(String) forwards to this overload, so whole-string writes are mapped too.
     */
    override fun write(value: String, offset: Int, length: Int) = try {
        super.write(value, offset, length)
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    override fun flush() = try {
        super.flush()
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }

    override fun close() = try {
        super.close()
    } catch (e: IOException) {
        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
    }
}
