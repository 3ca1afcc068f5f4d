package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
 * Item content for a paged channel list. Each card spans the full width and is at least 62dp tall.
 */
private class ReplayChannelCardFill(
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
        // A null active channel marks no card as selected. The click lambda is remembered per
        // onChoose and channel, so recomposition reuses it.
        ReplayChannelCard(
            channel = channel,
            selected = active?.id == channel.id,
            artwork = artworkFor(channel).collectAsState().value,
            onClick = remember(onChoose, channel) {
                { onChoose(channel) }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
        )
    }
}
