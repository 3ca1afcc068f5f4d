package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity

// Item content of the horizontal channel row: 172dp wide, full height.
internal fun guideChannelSelectorItemTwo(
    channels: LazyPagingItems<ContentEntity>,
    current: ContentEntity?,
    artworkFor: (ContentEntity) -> StateFlow<Bitmap?>,
    onSelect: (ContentEntity) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = channels[index]
    if (channel != null) {
        // Placeholder slots that are still null render nothing here. Selection compares ids, not
        // instances, so a refreshed copy of the current channel stays highlighted.
        val selected = current?.id == channel.id
        // Uses the flow's current value first and recomposes on each new bitmap.
        val artwork by artworkFor(channel).collectAsState()
        GuideChannelChoice(
            channel = channel,
            selected = selected,
            artwork = artwork,
            onClick = onSelect,
            modifier = Modifier.width(172.dp).fillMaxHeight()
        )
    }
}
