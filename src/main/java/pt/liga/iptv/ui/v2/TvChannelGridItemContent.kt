package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity

/** Grid item for one channel: reports it as visible and renders a focusable channel card. */
private class TvChannelGridItemContent(
    private val channels: LazyPagingItems<ContentEntity>,
    private val epgRevision: String,
    private val onChannelVisible: (ContentEntity) -> Unit,
    private val touchSizing: TouchChannelSizing?,
    private val onChannelSelected: (ContentEntity) -> Unit,
    private val logoFor: (ContentEntity) -> StateFlow<Bitmap?>,
    private val nowPlaying: (ContentEntity) -> ProgrammeEntity?,
    private val upNext: (ContentEntity) -> ProgrammeEntity?,
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Indexing a paging list returns null for a placeholder that has not loaded yet, so that
        // slot renders nothing.
        val channel = channels[index] ?: return
        // Keyed on channel identity, generation and EPG revision, so the visibility report runs
        // once per key set and again when any of them changes, not on every recomposition.
        LaunchedEffect(channel.sourceId, channel.generation, channel.id, epgRevision) {
            onChannelVisible(channel)
        }

        // Falls back to a 56 dp minimum height when no touch sizing is given.
        val channelCardModifier = Modifier
            .heightIn(min = (touchSizing?.channelMinHeightDp ?: 56).dp)
            .fillMaxWidth()
        val onClick = remember(onChannelSelected, channel) { { onChannelSelected(channel) } }
        val onFocusChanged = remember(channel) {
            {
                // The key joins source and channel id, e.g. source 3 and id 42 give "3:42".
                TvNavState.setFocusedChannelKey(channel.sourceId.toString() + ":" + channel.id)
            }
        }

        LigaFocusSurface(
            onClick = onClick,
            modifier = channelCardModifier,
            onFocus = onFocusChanged,
            content = {
                val logo = logoFor(channel).collectAsState()
                ChannelCard(
                    channel = channel,
                    logo = logo.value,
                    nowPlaying = nowPlaying(channel),
                    nextUp = upNext(channel),
                    touchSizing = touchSizing,
                )
            },
        )
    }
}
