/*
 * Wraps an upstream Media3 data source, passes every read through unchanged, and reports a single
 * diagnosis for each opened stream. open clears the per-stream state and captures the Content-Type
 * response header. read gathers up to the first 512 body bytes. finishDiagnosis classifies the
 * header and those bytes and reports the result to the trace. The report is sent once per open, on
 * whichever comes first: a full prefix, end of input, or close.
 */
package pt.liga.iptv.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import kotlin.math.min
import pt.liga.iptv.domain.StreamKind
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.providers.StreamClassification

@UnstableApi
internal class DiagnosingDataSource(
    private val upstream: DataSource,
    private val trace: PlaybackTrace,
) : DataSource {
    private companion object {
        /**
         * The number of bytes gathered before classifying. A shorter stream is classified on
         * whatever bytes arrived.
         */
        const val PREFIX_BYTES = 512
    }

    private var contentType: String? = null
    private var prefix = ByteArray(0)
    /**
     * Set once the current stream has been reported. This keeps a full prefix, end of input and
     * close from reporting the same stream twice.
     */
    private var classified = false

    override fun open(dataSpec: DataSpec): Long {
        // State is cleared before upstream.open, so a reused instance never mixes the previous
        // stream's bytes or header into this one.
        prefix = ByteArray(0)
        classified = false
        contentType = null
        val length = upstream.open(dataSpec)
        // Matches the header name in any letter case and takes the first value of the first match,
        // or null when the header is absent.
        contentType = upstream.responseHeaders.entries
            .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
            ?.value
            ?.firstOrNull()
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        val count = upstream.read(buffer, offset, readLength)
        if (!classified && count > 0) {
            // Collect the first bytes of the stream for classification.
            val missing = PREFIX_BYTES - prefix.size
            // Only the shortfall is copied. For example, with 500 bytes held and a read of 100,
            // missing is 12, so 12 bytes are added and the prefix reaches 512.
            if (missing > 0) {
                prefix += buffer.copyOfRange(offset, offset + min(count, missing))
            }
            if (prefix.size == PREFIX_BYTES) finishDiagnosis()
        } else if (count == C.RESULT_END_OF_INPUT) {
            finishDiagnosis()
        }
        return count
    }

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? = upstream.uri

    override fun close() {
        try {
            // Reports streams closed before a full prefix or end of input; finally still closes
            // upstream if reporting throws.
            finishDiagnosis()
        } finally {
            upstream.close()
        }
    }

    private fun finishDiagnosis() {
        if (classified) return
        classified = true
        val kind = StreamClassification.classify(contentType, prefix)
        trace.streamDiagnosis(
            contentType = contentType,
            kind = kind,
            bodySignature = StreamClassification.signature(prefix),
            nested = kind == StreamKind.HLS && StreamClassification.isNestedPlaylist(prefix),
        )
        prefix = ByteArray(0)
    }
}
