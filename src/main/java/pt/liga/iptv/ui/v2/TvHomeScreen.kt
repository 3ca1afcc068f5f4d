/*
 * Builds a Compose home screen with a fixed-height header row, followed by either an add-source
 * prompt or a scrollable stack of horizontal rails of recent items. TvHomeScreen picks the branch
 * from hasSource and passes each recent list to HomeRail. HomeRail draws nothing for an empty list
 * and otherwise lays out one LigaContentCard per entry in a LazyRow. Clicks go back through onOpen
 * with the tapped ContentEntity, and artwork, when artworkFor is supplied, arrives per item as a
 * StateFlow whose current bitmap is passed to the card.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaPalette

/**
 * Android TV home screen: a header with the source name and an optional menu button,
 * followed by recent rails (channels, movies, series), or a prompt to add a source.
 */
@Composable
fun TvHomeScreen(
    recentChannels: List<ContentEntity>,
    recentMovies: List<ContentEntity>,
    recentSeries: List<ContentEntity>,
    sourceName: String?,
    hasSource: Boolean,
    onOpen: (ContentEntity) -> Unit,
    onOpenMenu: (() -> Unit)?,
    onAddSource: () -> Unit,
    artworkFor: ((ContentEntity) -> StateFlow<Bitmap?>)? = null,
) {
    // Narrow screens get a tighter side margin, so a 540dp-wide display uses 12dp while 600dp and
    // wider use LigaDesign.gutter.
    val widthDp = LocalConfiguration.current.screenWidthDp
    val gutter = if (widthDp < 600) 12.dp else LigaDesign.gutter

    // The gutter is applied only horizontally, so the header starts at the very top edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LigaDesign.ink)
            .padding(horizontal = gutter, vertical = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LigaPowerMark(modifier = Modifier.size(24.dp), color = LigaPalette.accent)
            // A null sourceName shows just "LIGA" rather than a dangling separator.
            Text(
                text = if (sourceName != null) "LIGA · $sourceName" else "LIGA",
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                style = LigaDesign.heading,
                color = LigaDesign.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The menu button is composed only when a callback is given, and the weighted title
            // then takes the freed width.
            onOpenMenu?.let { openMenu ->
                LigaHeaderMenuButton(onClick = openMenu)
            }
        }
        // Without a source, the prompt box fills everything below the header and no rails are
        // built.
        if (!hasSource) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Configure uma fonte autorizada Stalker/MAG, Xtream Codes ou M3U.",
                        color = LigaDesign.muted,
                        style = LigaDesign.body,
                    )
                    LigaAction("Adicionar fonte", onAddSource, primary = true)
                }
            }
        } else {
            // weight(1f) bounds this column to the height left under the 52dp header, which
            // verticalScroll needs in order to scroll.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                HomeRail("Canais de TV recentes", recentChannels, onOpen, artworkFor, live = true)
                HomeRail("Filmes recentes", recentMovies, onOpen, artworkFor, live = false)
                HomeRail("Séries recentes", recentSeries, onOpen, artworkFor, live = false)
                // The three rails draw nothing when their lists are empty, so this hint is the
                // only content when all three are empty.
                if (recentChannels.isEmpty() && recentMovies.isEmpty() && recentSeries.isEmpty()) {
                    Text(
                        "Ainda sem recentes nesta fonte — veja TV, Filmes ou Séries no menu.",
                        color = LigaDesign.muted,
                        style = LigaDesign.body,
                    )
                }
            }
        }
    }
}

/**
 * Renders one titled horizontal rail of content cards, or nothing at all when rows is empty.
 */
@Composable
private fun HomeRail(
    title: String,
    rows: List<ContentEntity>,
    onOpen: (ContentEntity) -> Unit,
    artworkFor: ((ContentEntity) -> StateFlow<Bitmap?>)?,
    live: Boolean,
) {
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = LigaDesign.heading, color = LigaDesign.text)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys join sourceId and id, so equal ids from different sources stay distinct, but
            // the same pair must not appear twice in one list.
            items(rows.size, key = { "home:${rows[it].sourceId}:${rows[it].id}" }) { i ->
                val row = rows[i]
                // With no artworkFor, art stays null and the card receives no bitmap.
                val artFlow = artworkFor?.invoke(row)
                val art = artFlow?.collectAsState()?.value
                // Keyed on onOpen and row, the click lambda keeps the same identity across
                // recompositions until either of them changes.
                val openRow = remember(onOpen, row) { { onOpen(row) } }
                // Second card callback intentionally does nothing here.
                val noOp = remember { {} }
                LigaContentCard(
                    row = row,
                    onClick = openRow,
                    noOp,
                    bitmap = art,
                )
            }
        }
    }
}
