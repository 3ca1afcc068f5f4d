package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity

// Item content of the vertical channel list: full width, at least 62dp high.
internal fun guideChannelSelectorItemOne(
    channels: LazyPagingItems<ContentEntity>,
    current: ContentEntity?,
    artworkFor: (ContentEntity) -> StateFlow<Bitmap?>,
    onSelect: (ContentEntity) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = channels[index]
    if (channel != null) {
        // Reached only for loaded items, because placeholder slots that are still null render
        // nothing. Ids are compared, so a reloaded copy of the current channel stays selected.
        val selected = current?.id == channel.id
        // Starts from the flow's current value and recomposes whenever a new bitmap is emitted.
        val artwork by artworkFor(channel).collectAsState()
        GuideChannelChoice(
            channel = channel,
            selected = selected,
            artwork = artwork,
            onClick = onSelect,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 62.dp)
        )
    }
}
