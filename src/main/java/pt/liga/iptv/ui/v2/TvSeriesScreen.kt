/*
 * Shows one selected series. TvSeriesScreen collects view-model state and paged seasons and
 * episodes, then passes the State holders to TvSeriesScreenContent. That function reads their
 * values while laying out a header, synopsis, metadata status, season rail and episode list, all
 * sized from the available width and height. EpisodeList chooses between error, loading, empty and
 * list views, and each row becomes an EpisodeListItem. That item loads its favourite flag through
 * loadFavourite and draws an EpisodeCardRow. compactSeriesLandscape, seriesFacts and
 * episodeMetaLabel are plain functions holding the size rule and label text.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import pt.liga.iptv.domain.safeSourceLabel
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.ui.LigaViewModel
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.SeriesSelection
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect

@Composable
fun TvSeriesScreen(vm: LigaViewModel, onOpenMenu: (() -> Unit)? = null) {
    // Only the series and category are delegated. Metadata, feed, season selection, sync status
    // and poster stay State objects, and TvSeriesScreenContent reads .value on them where each is
    // drawn.
    val selectedSeries by vm.series.collectAsStateWithLifecycle()
    val metadata = vm.seriesMetadata.collectAsStateWithLifecycle()
    val feedSummary = vm.seriesFeed.collectAsStateWithLifecycle()
    val category by vm.seriesCategory.collectAsStateWithLifecycle()
    val sources by vm.sources.collectAsStateWithLifecycle()
    val selectedSeason = vm.selectedSeason.collectAsStateWithLifecycle()
    val selectedSeasonKey = vm.selectedSeasonKey.collectAsStateWithLifecycle()
    val syncStatus = vm.syncStatus.collectAsStateWithLifecycle()
    // Returns before the artwork and paging flows are collected, so nothing is drawn and no
    // seasons or episodes are collected while no series is selected.
    val current = selectedSeries ?: return
    val shownPoster = vm.artworkRowState(current.row).collectAsStateWithLifecycle()
    val seasons = vm.seasons.collectAsLazyPagingItems()
    val episodes = vm.episodes.collectAsLazyPagingItems()
    val source = sources.firstOrNull { it.id == current.row.sourceId }
    // Only M3U and STALKER sources count as local. A missing source has a null protocol and gives
    // false, which hides the season rail below.
    val localSeries = source?.protocol in setOf("M3U", "STALKER")
    // metadata.value is read here as a remember key, so a metadata change recomposes this function
    // as well as the content.
    val facts = remember(metadata.value, category) { seriesFacts(metadata.value, category) }
    // Recomputed only when the source name or protocol changes.
    val sourceName = remember(source?.name, source?.protocol) {
        safeSourceLabel(source?.name.orEmpty(), source?.protocol.orEmpty())
    }
    // BoxWithConstraints provides the maxWidth and maxHeight that the content extension uses for
    // every size decision.
    BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
        TvSeriesScreenContent(
            current, localSeries, seasons, vm, selectedSeason, selectedSeasonKey, episodes, onOpenMenu,
            shownPoster, facts, metadata, sourceName, feedSummary, syncStatus,
        )
    }
}


/**
 * As an extension on BoxWithConstraintsScope, it reads the measured size directly. A compact
 * landscape screen gets a single header row, with the synopsis and metadata error moved into a
 * Detalhes dialog. Any other size gets a full header, a poster with synopsis, and a metadata
 * status block. The season rail and the "no season chosen" prompt appear only for local series;
 * other series go straight to the episode list.
 */
@Composable
private fun BoxWithConstraintsScope.TvSeriesScreenContent(
    current: SeriesSelection,
    localSeries: Boolean,
    seasons: LazyPagingItems<SeasonRow>,
    vm: LigaViewModel,
    selectedSeason: State<Int>,
    selectedSeasonKey: State<String>,
    episodes: LazyPagingItems<ContentEntity>,
    onOpenMenu: (() -> Unit)?,
    poster: State<Bitmap?>,
    facts: List<String>,
    metadata: State<SeriesMetadataEntity?>,
    sourceLabel: String,
    seriesFeed: State<FeedEntity?>,
    syncing: State<SyncStatus?>
) {
    // 700dp and wider counts as wide. This affects padding, poster size and how many description
    // lines are shown.
    val wide = maxWidth >= 700.dp
    val compactPhoneLandscape = compactSeriesLandscape(
        maxWidth.value.toInt(),
        maxHeight.value.toInt()
    )
    // Reset the details dialog whenever another series is shown.
    val infoOpen = remember(current.row.sourceId, current.row.id) { mutableStateOf(false) }
    // Checked before wide in both poster sizes, so a 900x480 screen, which is wide but not compact
    // landscape, still gets the 92x128 poster.
    val compactH = maxHeight < 510.dp
    // 24dp side padding on wide screens, 12dp otherwise.
    val pad = if (wide) 24.dp else 12.dp
    val posterWidth = when {
        compactH -> 92.dp
        wide -> 170.dp
        else -> 116.dp
    }
    val posterHeight = when {
        compactH -> 128.dp
        wide -> 235.dp
        else -> 164.dp
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad),
        Arrangement.Top,
        Alignment.Start
    ) {
        // One dense header row replaces the big poster block. The details the row has no room for
        // live in the dialog below.
        if (compactPhoneLandscape) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The back action closes the series through the view model; it does not use
                // onOpenMenu.
                LigaAction("Voltar", { vm.closeSeries() })
                // A 34x46 thumbnail keeps the header within its 48dp minimum height.
                SeriesPoster(
                    poster.value,
                    Modifier.size(width = 34.dp, height = 46.dp)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = current.row.name,
                        color = LigaDesign.text,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LigaDesign.body
                    )
                    // The facts line is omitted when there are no facts, so an empty category and
                    // no metadata show only the name.
                    if (facts.isNotEmpty()) {
                        Text(
                            text = facts.joinToString(" · "),
                            color = LigaPalette.accent,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = LigaDesign.caption
                        )
                    }
                }
                // Opens the dialog. Its flag resets whenever another series is shown.
                LigaAction("Detalhes", { infoOpen.value = true })
                // The menu button appears only when the caller passes a callback.
                if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
            }
            // Dismissing, or pressing Fechar, only clears the flag; the dialog disappears on the
            // next composition.
            if (infoOpen.value) {
                AlertDialog(
                    onDismissRequest = { infoOpen.value = false },
                    confirmButton = {
                        LigaAction("Fechar", { infoOpen.value = false })
                    },
                    dismissButton = {
                        val state = metadata.value?.state
                        if (state == "EPISODES_UNSUPPORTED" || state == "EPISODES_PARTIAL") {
                            // Shown only for EPISODES_UNSUPPORTED or EPISODES_PARTIAL. It closes
                            // the dialog before asking the view model to fetch the series tree
                            // again.
                            LigaAction("Voltar a obter episódios", {
                                infoOpen.value = false
                                vm.retrySeriesTree()
                            })
                        }
                    },
                    title = {
                        Text(
                            text = current.row.name,
                            style = LigaDesign.heading
                        )
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A blank source label is left out, not shown as an empty line.
                            if (sourceLabel.isNotBlank()) {
                                Text(sourceLabel, color = LigaDesign.muted, style = LigaDesign.caption)
                            }
                            if (facts.isNotEmpty()) {
                                Text(
                                    text = facts.joinToString("  ·  "),
                                    color = LigaPalette.accent,
                                    style = LigaDesign.caption
                                )
                            }
                            // A blank description falls back to the "not provided" text.
                            Text(
                                text = current.row.description.ifBlank { "Sinopse não fornecida pela fonte." },
                                style = LigaDesign.body
                            )
                            // A metadata error is shown only when metadata exists and its error
                            // text is not blank.
                            metadata.value?.let { metadataEntity ->
                                if (metadataEntity.error.isNotBlank()) {
                                    Text(metadataEntity.error, color = LigaDesign.error, style = LigaDesign.caption)
                                }
                            }
                        }
                    }
                )
            }
        } else {
            // The standard header: back action, section title, an optional source label capped at
            // 180dp, and the optional menu button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                LigaAction("Voltar", { vm.closeSeries() })
                Text(
                    "Séries",
                    Modifier.padding(start = 12.dp).weight(1f),
                    color = LigaDesign.text,
                    style = LigaDesign.heading
                )
                if (sourceLabel.isNotBlank()) {
                    Text(
                        sourceLabel,
                        Modifier.widthIn(max = 180.dp),
                        color = LigaDesign.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LigaDesign.caption
                    )
                }
                if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
            }

            // The poster uses the size chosen above. For example, 800x600 gives 170x235 and
            // 600x600 gives 116x164.
            Row(
                Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SeriesPoster(
                    poster.value,
                    Modifier.size(width = posterWidth, height = posterHeight)
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("SÉRIE", color = LigaPalette.accent, style = LigaDesign.caption)
                    // Short screens get at most 2 lines in the heading style; others get up to 3
                    // in the display style.
                    Text(
                        current.row.name,
                        color = LigaDesign.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (compactH) 2 else 3,
                        style = if (compactH) LigaDesign.heading else LigaDesign.display
                    )
                    if (facts.isNotEmpty()) {
                        Text(
                            text = facts.joinToString("  ·  "),
                            color = LigaPalette.accent,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (compactH) 1 else 2,
                            style = LigaDesign.caption
                        )
                    }
                    // Line limit: 2 when short, 5 when wide, else 4. For example, 800x600 allows 5
                    // lines. A blank description shows the placeholder only when the screen is not
                    // short.
                    if (current.row.description.isNotBlank()) {
                        Text(
                            text = current.row.description,
                            color = LigaDesign.text.copy(alpha = 0.86f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (compactH) 2 else if (wide) 5 else 4,
                            style = LigaDesign.body
                        )
                    } else if (!compactH) {
                        Text(
                            "Sinopse não fornecida pela fonte.",
                            color = LigaDesign.muted,
                            style = LigaDesign.caption
                        )
                    }
                }
            }
        }

        // Skipped in compact landscape, where the dialog carries the retry action and error
        // instead. With no metadata, nothing is shown.
        if (!compactPhoneLandscape) metadata.value?.let { metadataEntity ->
            val metadataTitle = when (metadataEntity.state) {
                "EPISODES_COMPLETE" -> "Temporadas e episódios em cache"
                "EPISODES_IN_PROGRESS" -> "A obter temporadas e episódios…"
                "EPISODES_UNSUPPORTED" -> "Episódios não disponibilizados"
                else -> "Informação de episódios incompleta"
            }
            Text(
                text = metadataTitle,
                color = LigaDesign.muted,
                style = LigaDesign.caption,
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // The same retry condition as in the dialog: unsupported or partial episode data.
            if (metadataEntity.state == "EPISODES_UNSUPPORTED" || metadataEntity.state == "EPISODES_PARTIAL") {
                LigaAction("Voltar a obter episódios", { vm.retrySeriesTree() })
            }
            // The metadata error is limited to two lines.
            if (metadataEntity.error.isNotBlank()) {
                Text(
                    text = metadataEntity.error,
                    color = LigaDesign.error,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = LigaDesign.caption
                )
            }
        }
        // The feed error shows in both layouts and is skipped when null or blank. Compact
        // landscape limits it to one line.
        seriesFeed.value?.error?.takeIf { it.isNotBlank() }?.let { error ->
            Text(
                text = error,
                color = LigaDesign.error,
                maxLines = if (compactPhoneLandscape) 1 else 2,
                style = LigaDesign.caption
            )
        }

        Text(
            "Temporadas",
            Modifier.padding(
                top = if (compactPhoneLandscape) 2.dp else 8.dp,
                bottom = if (compactPhoneLandscape) 2.dp else 7.dp
            ),
            color = LigaDesign.text,
            style = LigaDesign.heading
        )
        // The season rail exists only for local series. Other series list their episodes directly.
        if (localSeries) {
            LazyRow(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (compactPhoneLandscape) 44.dp else 48.dp),
                contentPadding = PaddingValues(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Keys use peek, so working out a key does not trigger a page load. Slots not
                // loaded yet are keyed "season:pending:index". The content uses seasons[index],
                // which does load, and draws nothing for a null slot.
                items(
                    count = seasons.itemCount,
                    key = { index ->
                        seasons.peek(index)?.let { row ->
                            "season:${row.season}:${row.seasonKey}"
                        } ?: "season:pending:$index"
                    }
                ) { index ->
                    seasons[index]?.let { row ->
                        LigaAction(
                            row.season.toString(),
                            { vm.selectSeason(row.season, row.seasonKey) }
                        )
                    }
                }
            }
        }
        // A selected season of -1 means no season has been chosen. For local series, a prompt then
        // replaces the episode list and fills the remaining height.
        if (localSeries && selectedSeason.value == -1) {
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = when {
                        // Checked in order. Loaded seasons prompt a choice, then a refresh error,
                        // then loading, and otherwise no seasons exist yet.
                        seasons.itemCount > 0 -> "Escolha uma temporada para ver os episódios."
                        seasons.loadState.refresh is LoadState.Error -> "Falha ao consultar as temporadas."
                        seasons.loadState.refresh is LoadState.Loading -> "A carregar temporadas…"
                        else -> "A fonte ainda não disponibilizou temporadas."
                    },
                    color = LigaDesign.muted,
                    style = LigaDesign.body
                )
            }
        } else {
            Text(
                "Episódios",
                Modifier.padding(
                    top = if (compactPhoneLandscape) 2.dp else 8.dp,
                    bottom = if (compactPhoneLandscape) 2.dp else 6.dp
                ),
                color = LigaDesign.text,
                style = LigaDesign.heading
            )
            // Any non-null sync status counts as syncing, which switches the empty message to
            // "fetching".
            EpisodeList(
                episodes,
                vm,
                syncing.value != null,
                Modifier.weight(1f)
            )
        }
    }
}

/**
 * Chooses one of four views from the episode paging state and lays the list out inside the
 * caller's modifier, so the caller decides its weight and width.
 */
@Composable
internal fun EpisodeList(
    episodes: LazyPagingItems<ContentEntity>,
    vm: LigaViewModel,
    syncing: Boolean,
    modifier: Modifier
) {
    // Remembered before the branch choice, so the scroll position survives switching between the
    // error, loading, empty and list views.
    val state = rememberLazyListState()
    when {
        // A refresh error is checked first, so it replaces the list even when items are already
        // loaded.
        episodes.loadState.refresh is LoadState.Error -> Box(
            modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "Falha ao consultar a cache.",
                    color = LigaDesign.muted,
                    style = LigaDesign.body
                )
                // Retries the failed loads of the episode paging data.
                LigaAction("Tentar novamente", { episodes.retry() }, enabled = true)
            }
        }

        // The loading text shows only while nothing is loaded. Once rows exist, a refresh keeps
        // showing them.
        episodes.itemCount == 0 && episodes.loadState.refresh is LoadState.Loading -> Box(
            modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "A carregar episódios…",
                color = LigaDesign.muted,
                style = LigaDesign.body
            )
        }

        // Empty after loading. While a sync runs, the text says episodes are still being fetched.
        episodes.itemCount == 0 -> Box(
            modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (syncing) "A obter episódios…" else "A fonte ainda não disponibilizou episódios reproduzíveis.",
                color = LigaDesign.muted,
                style = LigaDesign.body,
            )
        }

        else -> LazyColumn(
            modifier.fillMaxWidth().padding(bottom = 22.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The key joins sourceId, generation, id and ordinal, so the same episode id from
            // another source or generation is a separate item.
            items(episodes.itemCount, key = episodes.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" }) { index ->
                episodes[index]?.let { EpisodeListItem(it, index, episodes.itemCount, vm) }
            }
        }
    }
}

/**
 * A rounded frame with a vertical gradient background. A non-null bitmap is cropped to fill the
 * frame; otherwise a centred 42dp library icon with a "not available" description is shown.
 */
@Composable
internal fun SeriesPoster(bitmap: Bitmap?, modifier: Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(LigaDesign.panel, LigaDesign.raised))),
    ) {
        if (bitmap != null) Image(
            bitmap.asImageBitmap(),
            "Capa da série",
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        else Icon(
            Icons.Outlined.VideoLibrary,
            "Capa não disponível",
            Modifier.align(Alignment.Center).size(42.dp),
            tint = LigaDesign.muted
        )
    }
}

// Wide but short screens get the side-by-side layout.
fun compactSeriesLandscape(widthDp: Int, heightDp: Int): Boolean {
    // All three conditions must hold. 800x400 gives true. 800x450 gives false, because 450 is
    // outside 1..449. 500x300 gives false because the width is under 520. A height of 0 gives
    // false.
    return widthDp >= 520 && widthDp > heightDp && heightDp in 1..449
}

/**
 * Order is category, then seasons, episodes and playable counts. A blank category and zero counts
 * are left out, and null metadata adds only the category. For example, "Drama " with 1 season, 10
 * episodes and 8 playable gives ["Drama", "1 temporada", "10 episódios", "8 reproduzíveis"].
 */
fun seriesFacts(metadata: SeriesMetadataEntity?, category: String): List<String> {
    return buildList {
        if (category.isNotBlank()) add(category.trim())
        metadata?.let { summary ->
            if (summary.seasons > 0) add("${summary.seasons} temporada${if (summary.seasons == 1) "" else "s"}")
            if (summary.episodes > 0) add("${summary.episodes} episódio${if (summary.episodes == 1) "" else "s"}")
            if (summary.playable > 0) add("${summary.playable} reproduzíveis")
        }
    }
}

/**
 * Builds "season · episode". For example, season 2 episode 5 gives "T2 · E5". Season -1, episode 0
 * and no stalkerOrigin gives "Temporada não indicada · Episódio não numerado".
 */
fun episodeMetaLabel(row: ContentEntity): String {
    val season = when {
        row.season > 0 -> "T${row.season}"
        // Season 0 reads as specials only for rows with a stalkerOrigin. Elsewhere, 0 and negative
        // seasons read as "not indicated".
        row.season == 0 && row.stalkerOrigin.isNotBlank() -> "Especiais"
        else -> "Temporada não indicada"
    }
    val episode =
        if (row.episode > 0 || (row.episode == 0 && row.stalkerOrigin.isNotBlank())) "E${row.episode}" else "Episódio não numerado"
    return "$season · $episode"
}

/**
 * One episode of the list: a click plays it, and the card shows its artwork and favourite toggle.
 */
@Composable
private fun EpisodeListItem(row: ContentEntity, index: Int, count: Int, vm: LigaViewModel) {
    // Each row collects its own artwork state from the view model.
    val artwork = vm.artworkRowState(row).collectAsStateWithLifecycle()
    // Starts as false and is recreated when the row's source or id changes, so a reused slot never
    // shows the previous row's flag.
    val favourite = remember(row.sourceId, row.id) { mutableStateOf(false) }
    // Loads the stored flag once per row identity, replacing the initial false.
    LaunchedEffect(row.sourceId, row.id) { loadFavourite(vm, row, favourite) }
    // The whole card plays the episode. The favourite toggle inside it is its own focus surface.
    LigaFocusSurface(onClick = { vm.play(row) }, modifier = Modifier.fillMaxWidth()) {
        EpisodeCardRow(row, artwork, favourite, vm)
    }
}

// One full-width episode card: an 89x61 artwork frame, the title, the meta
// line from episodeMetaLabel, an optional description and a favourite toggle.
@Composable
private fun EpisodeCardRow(
    row: ContentEntity,
    artwork: State<Bitmap?>,
    favourite: MutableState<Boolean>,
    vm: LigaViewModel,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(89.dp, 61.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(LigaDesign.panel),
        ) {
            // Without a bitmap, a muted 25dp library icon is centred in the frame.
            val bitmap = artwork.value
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Outlined.VideoLibrary,
                    null,
                    Modifier.align(Alignment.Center).size(25.dp),
                    tint = LigaDesign.muted,
                )
            }
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                row.name,
                color = LigaDesign.text,
                style = LigaDesign.body,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                episodeMetaLabel(row),
                color = LigaPalette.accent,
                style = LigaDesign.caption,
                maxLines = 1,
            )
            // The description line is left out when blank, so the card shrinks to the title and
            // meta line.
            if (row.description.isNotBlank()) {
                Text(
                    row.description,
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Flips the local flag right away, then asks the view model to record the favourite. The
        // size floor keeps the target at least 44x44dp.
        LigaFocusSurface(
            onClick = {
                favourite.value = !favourite.value
                vm.favourite(row)
            },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) {
            Row(
                Modifier.height(33.dp).padding(horizontal = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (favourite.value) {
                        Icons.Filled.Favorite
                    } else {
                        Icons.Outlined.FavoriteBorder
                    },
                    null,
                    Modifier.size(22.dp),
                )
                // The label follows the local flag, which changes on tap before the view model
                // call.
                Text(
                    if (favourite.value) "saved" else "watch later",
                    style = LigaDesign.caption,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Carrega o estado de "favorito" para um conteúdo de série/episódio e sincroniza-o
 * com o ícone de estrela.
 */
private suspend fun loadFavourite(
    model: LigaViewModel,
    entity: ContentEntity,
    state: MutableState<Boolean>
) {
    // Writes the looked-up flag into the shared state. Whatever the state holds at that moment is
    // replaced, including a tap made while the lookup ran.
    val isFav = model.isFavourite(entity)
    state.value = isFav
}
