package pt.liga.iptv.ui.v2

import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette

@Composable
fun TvChannelGrid(
    channels: LazyPagingItems<ContentEntity>,
    categories: LazyPagingItems<CategoryEntity>,
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
    syncing: Boolean,
    hasSource: Boolean,
    onOpenRail: (() -> Unit)?,
    onRefresh: () -> Unit,
    onAddSource: () -> Unit,
    onChannelSelected: (ContentEntity) -> Unit,
    logoFor: ((ContentEntity) -> StateFlow<Bitmap?>)? = null,
    sourceName: String? = null,
    onOpenMenu: (() -> Unit)? = null,
    nowPlaying: ((ContentEntity) -> ProgrammeEntity?)? = null,
    upNext: ((ContentEntity) -> ProgrammeEntity?)? = null,
    onChannelVisible: ((ContentEntity) -> Unit)? = null,
    epgRevision: String = "",
    switching: Boolean = false,
    listInUse: Boolean = false,
    touchLayout: Boolean = false
) {
    // Reading the configuration here re-resolves touch sizing when the screen size or orientation
    // changes.
    val configuration = LocalConfiguration.current
    // Null unless touchLayout is set, so every size below falls back to its fixed value: gutter,
    // 52 dp header, 46 dp rail, 210 dp column width.
    val touchSizing = if (touchLayout) {
        TouchChannelSizingPolicy.resolve(
            screenWidthDp = configuration.screenWidthDp,
            screenHeightDp = configuration.screenHeightDp,
            landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
    } else {
        null
    }
    val gridState = rememberLazyGridState()
    var restored by remember { mutableStateOf(false) }
    // Restore the saved grid position once, as soon as channels are available.
    LaunchedEffect(channels.itemCount) {
        // The flag stops later item-count changes, such as new pages arriving, from scrolling the
        // grid back to the saved spot.
        if (!restored && channels.itemCount > 0) {
            // Set before scrolling. If the count changes mid-scroll, the effect restarts and
            // cancels the scroll, and the restore is not retried.
            restored = true
            val target = TvNavState.firstChannelIndex
            // A saved index beyond the loaded rows is skipped, not clamped. For example, index 300
            // with 120 rows loaded leaves the grid at the top.
            if (target in 0 until channels.itemCount) {
                gridState.scrollToItem(target)
            }
        }
    }
    // Keep the grid position for the next time the grid is shown.
    DisposableEffect(Unit) { onDispose { TvNavState.firstChannelIndex = gridState.firstVisibleItemIndex } }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LigaDesign.ink)
            .padding(horizontal = touchSizing?.gutterDp?.dp ?: LigaDesign.gutter)
    ) {
        TvSyncHeader(
            syncing,
            onOpenRail,
            sourceName,
            onOpenMenu,
            listInUse,
            headerDp = touchSizing?.headerDp ?: 52,
            compactTouch = touchSizing != null
        )
        CategoryRail(
            categories,
            selectedCategory,
            onSelectCategory,
            heightDp = touchSizing?.categoryRailDp ?: 46,
            compactTouch = touchSizing != null
        )
        // Order matters. A missing source wins over a load error, and a load error wins over the
        // loading text. An empty list shows the loading text while a refresh or sync runs, and the
        // empty-category text only once both have finished.
        when {
            !hasSource -> HonestState(
                "Configure uma fonte autorizada Stalker/MAG, Xtream Codes ou M3U.",
                "Adicionar fonte",
                onAddSource
            )
            channels.loadState.refresh is LoadState.Error -> HonestState(
                "Não foi possível consultar os canais guardados.",
                "Tentar novamente",
                channels::retry
            )
            channels.itemCount == 0 &&
                (channels.loadState.refresh is LoadState.Loading || syncing) ->
                HonestState(if (switching) "A mudar de fonte…" else "A carregar canais…")
            // With no category selected, an empty list means the categories are still being loaded
            // rather than that the catalogue is empty.
            channels.itemCount == 0 -> HonestState(
                if (selectedCategory.isNotEmpty()) {
                    "Esta categoria não contém canais."
                } else {
                    "A carregar categorias…"
                }
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive((touchSizing?.channelMinWidthDp ?: 210).dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = if (touchSizing != null) 12.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (touchSizing != null) 8.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(
                    count = channels.itemCount,
                    key = channels.itemKey { channel ->
                        "${channel.sourceId}:${channel.generation}:${channel.id}:${channel.ordinal}"
                    }
                ) { index ->
                    TvChannelItem(
                        channels,
                        index,
                        epgRevision,
                        onChannelVisible,
                        touchSizing,
                        onChannelSelected,
                        logoFor,
                        nowPlaying,
                        upNext
                    )
                }
            }
        }
    }
}

@Composable
private fun TvSyncHeader(
    syncing: Boolean,
    onOpenRail: (() -> Unit)?,
    sourceName: String?,
    onOpenMenu: (() -> Unit)?,
    listInUse: Boolean = false,
    headerDp: Int = 52,
    compactTouch: Boolean = false
) = Column(Modifier.fillMaxWidth()) {
    Row(
        Modifier.fillMaxWidth().height(headerDp.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LigaPowerMark(Modifier.size(if (compactTouch) 20.dp else 24.dp), LigaPalette.accent)
        Text(
            if (sourceName != null) "LIGA · $sourceName" else "LIGA",
            Modifier.padding(start = 8.dp).weight(1f),
            color = LigaDesign.text,
            style = if (compactTouch) LigaDesign.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold) else LigaDesign.heading,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The menu button is left out entirely when no handler is passed.
        onOpenMenu?.let { LigaHeaderMenuButton(it) }
    }
    if (listInUse) {
        // The 32 dp indent lines these notes up with the title text beside the mark.
        Text(
            "Fonte em uso noutro dispositivo",
            Modifier.padding(start = 32.dp),
            color = LigaPalette.accent,
            style = LigaDesign.caption,
            maxLines = 1
        )
    }
    if (syncing) {
        Text(
            "A sincronizar — catálogo disponível",
            Modifier.padding(start = 32.dp),
            color = LigaPalette.accent,
            style = LigaDesign.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable private fun CategoryRail(
    categories: LazyPagingItems<CategoryEntity>,
    selected: String,
    onSelect: (String) -> Unit,
    heightDp: Int = 46,
    compactTouch: Boolean = false
) {
    // Emits nothing when there are no categories, so the rail takes no height.
    if (categories.itemCount == 0) return
    LazyRow(
        Modifier.fillMaxWidth().height(heightDp.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // peek reads a row without triggering a page load. Rows not loaded yet get an index-based
        // key, so a row's key changes once its category arrives.
        items(
            count = categories.itemCount,
            key = { index ->
                categories.peek(index)?.let { entity -> "category:${entity.id}" }
                    ?: "category:pending:$index"
            }
        ) { index ->
            CategoryRailItem(categories, index, compactTouch, selected, onSelect)
        }
    }
}

@Composable private fun HonestState(message: String, action: String? = null, onAction: (() -> Unit)? = null) =
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(message, color = LigaDesign.muted, style = LigaDesign.body)
            // The button appears only when both a label and a handler are given; a label alone
            // shows just the message.
            if (action != null && onAction != null) LigaAction(
                action,
                onAction,
                Modifier,
                true
            )
        }
    }
