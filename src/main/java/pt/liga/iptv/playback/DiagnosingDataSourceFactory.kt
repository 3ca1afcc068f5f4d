/*
 * Hands Media3 a diagnosing wrapper around each new upstream source. All wrappers share one trace.
 */
package pt.liga.iptv.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import pt.liga.iptv.providers.PlaybackTrace

@UnstableApi
internal class DiagnosingDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val trace: PlaybackTrace,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        DiagnosingDataSource(upstream.createDataSource(), trace)
}
