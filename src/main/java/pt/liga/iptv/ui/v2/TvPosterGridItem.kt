package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity

class TvPosterGridItem(
    private val contents: LazyPagingItems<ContentEntity>,
    private val artworkFor: ((ContentEntity) -> StateFlow<Bitmap?>)?,
    private val onItemSelected: (ContentEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null item is an unloaded paging placeholder, so nothing is drawn for this slot until
        // its page arrives.
        val item = contents[index] ?: return
        val artworkFlow = artworkFor?.invoke(item)
        // No artwork source means the card is shown without preloaded art.
        val artwork = artworkFlow?.collectAsState()?.value
        // Keyed on both so a reused slot never selects a previous item or calls a replaced
        // callback.
        val onClick = remember(onItemSelected, item) { { onItemSelected(item) } }
        // One no-op kept across recompositions, so the card always receives the same instance.
        val onFocus = remember { { } }
        LigaContentCard(
            row = item,
            onClick = onClick,
            onFocus = onFocus,
            modifier = Modifier.fillMaxWidth(),
            bitmap = artwork,
        )
    }
}
