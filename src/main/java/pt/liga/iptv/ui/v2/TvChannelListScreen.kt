/*
 * Builds the live TV screen from two paged sources: a category panel on the left and, to its
 * right, a header, status captions and either a status message or the channel list. Which of these
 * the right column shows depends on whether a source exists, on the channels' refresh load state,
 * on syncing and on the selected category. The scroll position is kept in the shared TvNavState:
 * it is written when the screen leaves composition and read back once, when enough channels have
 * loaded to reach it. Each row gets its logo, now and next programme and favourite flag through
 * optional lookups from the caller, so any of them can be absent.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette

/**
 * Live TV: a category panel beside the paged channel list, with plain
 * messages for the empty, loading and error states.
 */
@Composable
fun TvChannelListScreen(
    channels: LazyPagingItems<ContentEntity>,
    categories: LazyPagingItems<CategoryEntity>,
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
    syncing: Boolean,
    hasSource: Boolean,
    onOpenChannel: (ContentEntity) -> Unit,
    onToggleFavourite: (ContentEntity) -> Unit,
    onOpenGuide: (() -> Unit)? = null,
    onOpenMenu: (() -> Unit)? = null,
    onOpenRail: (() -> Unit)? = null,
    onRefresh: () -> Unit,
    onAddSource: () -> Unit,
    sourceName: String? = null,
    logoFor: ((ContentEntity) -> StateFlow<Bitmap?>)? = null,
    nowPlaying: ((ContentEntity) -> ProgrammeEntity?)? = null,
    upNext: ((ContentEntity) -> ProgrammeEntity?)? = null,
    isFavourite: ((ContentEntity) -> Boolean)? = null,
    onChannelVisible: ((ContentEntity) -> Unit)? = null,
    epgRevision: String = "",
    switching: Boolean = false,
    listInUse: Boolean = false,
) {
    // The list state is created here, outside the branches below, so the same state survives while
    // the column switches between a status message and the LazyColumn.
    val list = rememberLazyListState()
    // Stays true until the saved position has been applied once, so later growth of the list never
    // scrolls the user back to the saved row.
    var pendingRestore by remember { mutableStateOf(true) }
    // Keyed on itemCount, so the effect runs again as each page arrives. For example, with a saved
    // index of 120 and a first page of 60 channels it returns early, and when the count reaches
    // 180 it scrolls and clears the flag.
    LaunchedEffect(channels.itemCount) {
        val restore = TvNavState.firstChannelIndex
        // A negative saved index means there is nothing to restore. An index at or beyond the
        // loaded count waits for a later run rather than scrolling past the end.
        if (!pendingRestore || restore < 0 || restore >= channels.itemCount) return@LaunchedEffect
        pendingRestore = false
        list.scrollToItem(restore)
    }
    // Remember the scroll position so it can be restored when the screen returns.
    DisposableEffect(Unit) {
        // TvNavState outlives this composable, so this value is what the restore effect above
        // reads the next time the screen is composed.
        onDispose { TvNavState.firstChannelIndex = list.firstVisibleItemIndex }
    }

    val screenW = LocalConfiguration.current.screenWidthDp.dp
    // The category panel takes 24% of the screen width, clamped to 180–310dp. A 960dp screen gives
    // 230.4dp, a 1920dp screen gives 460.8dp and is cut to 310dp, and a 600dp screen gives 144dp
    // and is raised to 180dp.
    val catWidth = (screenW * 0.24f).coerceIn(180.dp, 310.dp)
    val pad = if (screenW < 900.dp) 12.dp else 20.dp

    Row(
        Modifier.fillMaxSize().background(LigaDesign.ink),
        verticalAlignment = Alignment.Top,
    ) {
        // When there are no categories the panel composes nothing, so the weighted column below
        // takes the full width.
        CategoryPanel(categories, selectedCategory, onSelectCategory, catWidth)

        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = pad)) {
            Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                LigaPowerMark(Modifier.size(24.dp), LigaPalette.accent)
                // Shows "LIGA · " followed by the source name when one is known, otherwise just
                // "LIGA". Ellipsis keeps long names from pushing the action buttons off the row.
                Text(
                    sourceName?.let { "LIGA · $it" } ?: "LIGA",
                    Modifier.padding(start = 8.dp).weight(1f),
                    color = LigaDesign.text, style = LigaDesign.heading, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each header action appears only when its callback is supplied, so callers turn
                // buttons off by passing null.
                onOpenRail?.let { LigaAction("<", it) }
                onOpenGuide?.let { LigaAction("Guia", it) }
                onOpenMenu?.let { LigaHeaderMenuButton(it) }
            }
            if (listInUse) {
                Text(
                    "Fonte em uso noutro dispositivo",
                    Modifier.padding(start = 32.dp),
                    color = LigaPalette.accent, style = LigaDesign.caption,
                    maxLines = 1,
                )
            }
            if (syncing) {
                Text(
                    "A sincronizar — catálogo disponível",
                    Modifier.padding(start = 32.dp),
                    color = LigaPalette.accent, style = LigaDesign.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }

            // The branches are checked in order. A missing source outranks a load error, and a
            // load error outranks every empty-list case. A sync or load in progress therefore
            // shows a loading message rather than "empty category".
            if (!hasSource) {
                HonestListState("Configure uma fonte autorizada Stalker/MAG, Xtream Codes ou M3U.", "Adicionar fonte", onAddSource)
            } else if (channels.loadState.refresh is LoadState.Error) {
                // Calling retry on the paging items repeats the failed load, which brings the user
                // back through these same branches.
                HonestListState("Não foi possível consultar os canais guardados.", "Tentar novamente", channels::retry)
            } else if (channels.itemCount == 0 && (channels.loadState.refresh is LoadState.Loading || syncing)) {
                HonestListState(when {
                    switching -> "A mudar de fonte…"
                    else -> "A carregar canais…"
                })
            } else if (channels.itemCount == 0 && selectedCategory.isNotEmpty()) {
                HonestListState("Esta categoria não contém canais.")
            } else if (channels.itemCount == 0) {
                HonestListState("A carregar categorias…")
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(), state = list,
                    contentPadding = PaddingValues(bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(
                        channels.itemCount,
                        key = channels.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" },
                    ) { index ->
                        val ch = channels[index] ?: return@items
                        // Guide lookups are refreshed whenever the EPG revision changes, as in TvChannelGrid.
                        LaunchedEffect(epgRevision) { ChannelVisibleNotifier(onChannelVisible, ch)() }
                        // Guide lookups are read at each composition, so a row shows its now and next
                        // once they arrive after it came into view.
                        val now = nowPlaying?.invoke(ch)
                        val next = upNext?.invoke(ch)
                        // Each row collects its own logo flow, so it shows a placeholder until the
                        // bitmap is emitted and then recomposes. With no isFavourite lookup every
                        // row counts as not favourite.
                        ChannelListRow(
                            channel = ch,
                            logo = logoFor?.invoke(ch)?.collectAsState()?.value,
                            now = now,
                            next = next,
                            favourite = isFavourite?.invoke(ch) == true,
                            onOpen = { onOpenChannel(ch) },
                            onToggleFavourite = { onToggleFavourite(ch) },
                            onVisible = { onChannelVisible?.invoke(ch) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelListRow(
    channel: ContentEntity,
    logo: Bitmap?,
    now: ProgrammeEntity?,
    next: ProgrammeEntity?,
    favourite: Boolean,
    onOpen: () -> Unit,
    onToggleFavourite: () -> Unit,
    onVisible: () -> Unit,
) {
    // Below 1200dp the "next" line goes under the channel name. Wider screens give it its own
    // column, capped at 260dp.
    val compact = LocalConfiguration.current.screenWidthDp < 1200
    LigaFocusSurface(
        onClick = onOpen,
        onVisible = onVisible,
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (logo != null) {
                Image(
                    bitmap = logo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp).size(64.dp, 40.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The placeholder uses the same 64×40dp size and end padding as the logo, so
                // channel names line up whether or not the logo has loaded.
                Box(
                    Modifier
                        .padding(end = 12.dp)
                        .size(64.dp, 40.dp)
                        .background(LigaDesign.panel, LigaDesign.cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.LiveTv, null,
                        tint = LigaDesign.muted.copy(alpha = 0.35f),
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            // The ordinal is zero-based, so the first channel shows as "1".
            Text(
                (channel.ordinal + 1).toString(),
                Modifier.width(40.dp),
                color = LigaDesign.muted, style = LigaDesign.caption,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    channel.name,
                    color = LigaDesign.text, style = LigaDesign.body,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (now != null) {
                    Text(
                        now.title,
                        color = LigaDesign.muted, style = LigaDesign.caption,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // The dimmed "no guide now" text keeps every row at two lines, so row height
                    // does not jump when guide data arrives.
                    Text(
                        "Sem guia agora",
                        color = LigaDesign.muted.copy(alpha = 0.6f), style = LigaDesign.caption,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                if (compact && next != null) {
                    Text(
                        "A seguir: ${next.title}",
                        color = LigaDesign.muted, style = LigaDesign.caption,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (!compact && next != null) {
                Text(
                    "A seguir: ${next.title}",
                    Modifier.widthIn(max = 260.dp).padding(horizontal = 12.dp),
                    color = LigaDesign.muted, style = LigaDesign.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The favourite toggle has its own focus surface, nested inside the row's. It is a
            // separate target, at least 44dp square, so toggling does not also open the channel.
            LigaFocusSurface(
                onClick = onToggleFavourite,
                modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
            ) {
                Box(Modifier.sizeIn(minWidth = 36.dp, minHeight = 36.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        if (favourite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, null,
                        tint = if (favourite) LigaPalette.accent else LigaDesign.muted,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun CategoryPanel(
    categories: LazyPagingItems<CategoryEntity>,
    selected: String,
    onSelect: (String) -> Unit,
    width: Dp,
) {
    // With no categories loaded the panel takes no space at all, rather than showing an empty
    // column.
    if (categories.itemCount == 0) return
    Column(Modifier.width(width).fillMaxHeight().background(LigaPalette.navigation).padding(vertical = 20.dp, horizontal = 12.dp)) {
        Text("Categorias", Modifier.padding(start = 6.dp, bottom = 8.dp), color = LigaDesign.muted, style = LigaDesign.caption)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(
                categories.itemCount,
                key = { index -> categories.peek(index)?.id?.let { "panel-category:$it" } ?: "panel-category:pending:$index" },
            ) { index ->
                val category = categories[index] ?: return@items
                // Selection is matched by category id against the selected value, so at most the
                // row whose id equals it is drawn as selected.
                LigaFocusSurface(
                    onClick = { onSelect(category.id) },
                    modifier = Modifier.fillMaxWidth().sizeIn(minHeight = 44.dp),
                    selected = category.id == selected,
                ) {
                    Text(
                        category.name.ifBlank { "Categoria ${category.ordinal + 1}" },
                        Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                        color = LigaDesign.text, style = LigaDesign.body, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                }
            }
        }
    }
}

@Composable
private fun HonestListState(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(message, color = LigaDesign.muted, style = LigaDesign.body)
            // The action button appears only when both a label and a callback are given, so the
            // loading and empty messages show text alone.
            actionLabel?.let { label -> onAction?.let { LigaAction(label, it, focused = true) } }
        }
    }
}
