/*
 * Renders a channel screen made of a header, a category rail, and then either a status message or
 * a paged grid of channel cells. TvChannelGrid reads the device configuration to decide on touch
 * sizing. It passes header values to TvSyncHeader and category pages to CategoryRail, and wraps
 * each loaded channel's ChannelCellContent in a LigaFocusSurface. The first visible grid index and
 * the last focused channel key are written to the shared TvNavState object. Restoring the scroll
 * position therefore depends on that index having been saved on dispose before the grid is shown
 * again. Logos and the current and next programmes come from optional caller lambdas that are
 * evaluated for each cell.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role

/**
 * The when block below shows exactly one body: a setup prompt when there is no source, a retry
 * prompt on a refresh error, a loading or empty message when there are no items, and otherwise the
 * grid. Any optional lambda left null drops its piece: logos, programme lines, visibility
 * callbacks or the menu button.
 */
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
    val configuration = LocalConfiguration.current
    // Sizing is resolved only for touch layouts. A null result selects the fixed fallbacks used
    // further down: a 52 dp header, a 46 dp rail, a 210 dp minimum column width and a 56 dp
    // minimum cell height.
    val touchSizing = if (touchLayout) {
        TouchChannelSizingPolicy.resolve(
            widthDp = configuration.screenWidthDp,
            heightDp = configuration.screenHeightDp,
            landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
    } else {
        null
    }
    val gridState = rememberLazyGridState()
    // This flag uses plain remember, so it resets whenever this composable enters composition
    // again, while TvNavState keeps the index across those times.
    var restored by remember { mutableStateOf(false) }
    // Restore the saved grid position once, as soon as channels are available.
    LaunchedEffect(channels.itemCount) {
        // The effect reruns on every item count change, but the flag stops it after the first
        // non-empty count. With 40 items loaded and a saved index of 55, the scroll is skipped and
        // is not retried when more pages arrive.
        if (!restored && channels.itemCount > 0) {
            restored = true
            val target = TvNavState.firstChannelIndex
            // The range check keeps the scroll within the currently loaded count, which can be
            // smaller than the saved index.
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
        // Header height and compact styling follow the touch sizing, and compactTouch is true
        // exactly when sizing was resolved.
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
        // The order of these branches matters. A missing source wins over an error, and a refresh
        // error wins over loading, so a failed reload with zero items shows the retry prompt
        // rather than a loading message.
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
            // While syncing, an empty list reads as loading even if paging has already finished,
            // and switching replaces that text with the source-change message.
            channels.itemCount == 0 &&
                (channels.loadState.refresh is LoadState.Loading || syncing) ->
                HonestState(if (switching) "A mudar de fonte…" else "A carregar canais…")
            // An empty list with a category selected means that category has no channels, while an
            // empty selectedCategory is shown as categories still loading.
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
                // Keys join sourceId, generation, id and ordinal with colons; for example source
                // 3, generation 2, id 17 and ordinal 4 give "3:2:17:4". The same channel under a
                // new generation or position therefore gets a fresh cell and fresh remembered
                // state. Reading channels[index] also tells paging which items are in view, and a
                // still-null slot renders nothing.
                items(
                    count = channels.itemCount,
                    key = channels.itemKey { channel ->
                        "${channel.sourceId}:${channel.generation}:${channel.id}:${channel.ordinal}"
                    }
                ) { index ->
                    val channel = channels[index] ?: return@items
                    // This runs when the cell enters composition and again whenever epgRevision
                    // changes. A cell scrolled off screen and back therefore reports itself as
                    // visible again.
                    LaunchedEffect(channel.sourceId, channel.generation, channel.id, epgRevision) {
                        onChannelVisible?.invoke(channel)
                    }

                    // Only a minimum height is set, so cells carrying programme lines can grow
                    // taller than it.
                    val channelCardModifier = Modifier
                        .heightIn(min = (touchSizing?.channelMinHeightDp ?: 56).dp)
                        .fillMaxWidth()
                    // Remembered per channel and callback, so recompositions reuse the same click
                    // lambda until either of them changes.
                    val onClick = remember(onChannelSelected, channel) { { onChannelSelected(channel) } }
                    val onFocusChanged = remember(channel) {
                        {
                            // The focus key uses sourceId and id only, unlike the grid key. The
                            // same channel therefore yields the same stored key across generations
                            // and ordinal changes.
                            TvNavState.focusedChannelKey = channel.sourceId + ":" + channel.id
                        }
                    }

                    // Calling ChannelCellContent here only builds the content lambda. The logo,
                    // now and next lookups run later, when the surface composes it.
                    LigaFocusSurface(
                        onClick = onClick,
                        modifier = channelCardModifier,
                        onFocus = onFocusChanged,
                        content = ChannelCellContent(logoFor, channel, touchSizing, nowPlaying, upNext),
                    )
                }
            }
        }
    }
}

/**
 * Draws the title row and then optional status lines for a list in use elsewhere and for syncing.
 * The 32 dp indent on those lines equals the 24 dp mark plus the 8 dp title padding used in the
 * non-compact layout.
 */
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
        // Weight gives the title all remaining width, so a long source name ellipsizes instead of
        // pushing the menu button off the row.
        Text(
            if (sourceName != null) "LIGA · $sourceName" else "LIGA",
            Modifier.padding(start = 8.dp).weight(1f),
            color = LigaDesign.text,
            style = if (compactTouch) LigaDesign.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold) else LigaDesign.heading,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The menu button is composed only when a callback is supplied.
        onOpenMenu?.let { LigaHeaderMenuButton(it) }
    }
    if (listInUse) {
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
    // With no category items the rail returns before composing anything and takes no height, so
    // the grid sits higher until categories arrive.
    if (categories.itemCount == 0) return
    LazyRow(
        Modifier.fillMaxWidth().height(heightDp.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // peek reads an item without triggering a load. An unloaded slot at index 7 is keyed
        // "category:pending:7", and its key switches to "category:" plus the id once the item
        // loads.
        items(
            count = categories.itemCount,
            key = { index ->
                categories.peek(index)?.let { entity -> "category:${entity.id}" }
                    ?: "category:pending:$index"
            }
        ) { index ->
            val category = categories[index] ?: return@items
            val visibleName = category.name
            if (compactTouch) {
                // A chip is active when its id equals selectedCategory, and the same id is what
                // onSelect receives.
                val active = selected == category.id
                // The outer box provides a touch target of at least 48 by 48 dp and handles the
                // click, while the smaller styled text inside draws the visible chip.
                Box(
                    modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                        .clickable(role = Role.Button) { onSelect(category.id) }
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        visibleName,
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) LigaPalette.accent.copy(alpha = .14f) else LigaDesign.panel)
                            .border(
                                1.dp,
                                if (active) LigaPalette.accent.copy(alpha = .65f) else LigaDesign.line.copy(alpha = .45f),
                                RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (active) LigaPalette.accent else LigaDesign.text,
                        maxLines = 1,
                        style = LigaDesign.caption.copy(fontSize = 11.sp)
                    )
                }
            } else {
                // Non-touch layouts use the shared LigaAction button, which receives the selection
                // flag.
                LigaAction(visibleName, { onSelect(category.id) }, selected = selected == category.id)
            }
        }
    }
}

/**
 * The action button appears only when both a label and a callback are given, so calls with a
 * message only show plain text.
 */
@Composable private fun HonestState(message: String, action: String? = null, onAction: (() -> Unit)? = null) =
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(message, color = LigaDesign.muted, style = LigaDesign.body)
            if (action != null && onAction != null) LigaAction(
                action,
                onAction,
                Modifier,
                true
            )
        }
    }

/**
 * The cell content drawn inside each [TvChannelGrid] cell. With touch sizing the channel card
 * is shown; otherwise a compact list row.
 */
private fun ChannelCellContent(
    logoFor: ((ContentEntity) -> StateFlow<Bitmap?>)?,
    channel: ContentEntity,
    touchSizing: TouchChannelSizing?,
    nowPlaying: ((ContentEntity) -> ProgrammeEntity?)?,
    upNext: ((ContentEntity) -> ProgrammeEntity?)?,
): @Composable BoxScope.() -> Unit = {
    val logo = logoFor?.invoke(channel)?.collectAsState()?.value
    if (touchSizing != null) {
        TouchChannelCard(
            channel = channel,
            logo = logo,
            now = nowPlaying?.invoke(channel),
            next = upNext?.invoke(channel),
            sizing = touchSizing,
        )
    } else {
        // Displayed channel numbers are one-based, so ordinal 0 shows as 1.
        val number = channel.ordinal + 1
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the logo and the placeholder occupy the same 54 by 34 dp slot, so numbers and
            // names line up whether or not a logo has loaded.
            if (logo != null) {
                Image(
                    bitmap = logo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(width = 54.dp, height = 34.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Shown while the logo flow is null, absent, or still holds no bitmap;
                // collectAsState above recomposes the cell once a bitmap is emitted.
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(width = 54.dp, height = 34.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.LiveTv, null,
                        modifier = Modifier.size(20.dp),
                        tint = LigaDesign.muted.copy(alpha = 0.35f))
                }
            }
            // The fixed 30 dp width keeps channel names aligned across rows with numbers of
            // different digit counts.
            Text(
                text = number.toString(),
                color = LigaDesign.muted,
                style = LigaDesign.caption,
                modifier = Modifier.width(30.dp),
            )
            Column(Modifier.weight(1f)) {
                Text(
                    channel.name,
                    color = LigaDesign.text,
                    style = LigaDesign.body.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The now lookup is called directly on every recomposition of the cell without
                // remember, so it reflects whatever the callback returns at that moment.
                val now = nowPlaying?.invoke(channel)
                if (now != null) {
                    Text(
                        now.title,
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The next programme line is shown only when upNext returns a programme,
                // independently of whether a current programme exists.
                val next = upNext?.invoke(channel)
                if (next != null) {
                    Text(
                        "A seguir: ${next.title}",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
