package pt.liga.iptv.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.providers.PlaybackTrace

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosingDataSourceTest {
    private fun diagnosed(body: String, readToEnd: Boolean): Pair<PlaybackTrace, ByteArray> {
        val trace = PlaybackTrace()
        val source = DiagnosingDataSource(ByteArrayDataSource(body.toByteArray()), trace)
        source.open(DataSpec(Uri.parse("http://127.0.0.1/1.m3u8")))
        val buffer = ByteArray(body.length)
        var read = 0
        // Small reads, as the extractor does; stopping early leaves the diagnosis to close().
        while (read < (if (readToEnd) body.length + 1 else 32)) {
            val count = source.read(buffer, read, minOf(8, buffer.size - read).coerceAtLeast(1))
            if (count == C.RESULT_END_OF_INPUT) break
            read += count
        }
        source.close()
        return trace to buffer.copyOf(read)
    }

    @Test
    fun shortBodiesAreDiagnosedAtTheirEndOrCloseAndPassUnchanged() {
        // A channel list where a stream should be: an extended M3U without any #EXT-X tag.
        val list = "#EXTM3U\n#EXTINF:-1,Canal 1\nhttp://127.0.0.1/live/1.ts\n"
        val (nested, bytes) = diagnosed(list, readToEnd = true)
        assertArrayEquals(list.toByteArray(), bytes)
        assertTrue(nested.bodyIsHlsPlaylist() && nested.bodyIsNestedPlaylist())

        // A real media playlist closed after its first bytes is still diagnosed, as HLS only.
        val (hls, _) = diagnosed("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n", readToEnd = false)
        assertTrue(hls.bodyIsHlsPlaylist())
        assertFalse(hls.bodyIsNestedPlaylist())
    }
}
