package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity

/**
 * Item content for paged channels as fixed 166dp-wide cards that fill the item's available height.
 */
private class ReplayChannelCardWide(
    private val channels: LazyPagingItems<ContentEntity>,
    private val active: ContentEntity?,
    private val artworkFor: (ContentEntity) -> StateFlow<Bitmap?>,
    private val onChoose: (ContentEntity) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Items that are still loading render nothing.
        val channel = channels[index] ?: return
        // Only the modifier differs from ReplayChannelCardFill. Selection is matched by id, and
        // the click lambda is remembered per onChoose and channel.
        ReplayChannelCard(
            channel = channel,
            selected = active?.id == channel.id,
            artwork = artworkFor(channel).collectAsState().value,
            onClick = remember(onChoose, channel) {
                { onChoose(channel) }
            },
            modifier = Modifier.width(166.dp).fillMaxHeight(),
        )
    }
}
