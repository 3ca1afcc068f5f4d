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

@Composable
fun TvSeriesScreen(vm: LigaViewModel, onOpenMenu: (() -> Unit)? = null) {
    val selectedSeries by vm.series.collectAsStateWithLifecycle()
    val metadata by vm.seriesMetadata.collectAsStateWithLifecycle()
    val feedSummary by vm.seriesFeed.collectAsStateWithLifecycle()
    val category by vm.seriesCategory.collectAsStateWithLifecycle()
    val sources by vm.sources.collectAsStateWithLifecycle()
    val selectedSeason by vm.selectedSeason.collectAsStateWithLifecycle()
    val selectedSeasonKey by vm.selectedSeasonKey.collectAsStateWithLifecycle()
    val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
    // Nothing renders until a series is selected. The artwork and paging flows below are only
    // collected once one is.
    val current = selectedSeries ?: return
    val shownPoster by vm.artworkRowState(current.row).collectAsStateWithLifecycle()
    val seasons = vm.seasons.collectAsLazyPagingItems()
    val episodes = vm.episodes.collectAsLazyPagingItems()
    val source = sources.firstOrNull { it.id == current.row.sourceId }
    // A missing source has a null protocol, so the series is then treated as not local.
    val localSeries = source?.protocol in setOf("M3U", "STALKER")
    // This is recomputed only when the metadata or the category changes, not on every sync-status
    // or poster update.
    val facts = remember(metadata, category) { seriesFacts(metadata, category) }
    val sourceName = remember(source?.name, source?.protocol) {
        safeSourceLabel(source?.name.orEmpty(), source?.protocol.orEmpty())
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
        // maxWidth and maxHeight are in dp, and toInt truncates. A height of 449.9dp becomes 449
        // and still counts as compact.
        if (compactSeriesLandscape(maxWidth.value.toInt(), maxHeight.value.toInt())) {
            Row(
                Modifier.fillMaxSize().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(
                    Modifier.width(minOf(maxWidth * 0.34f, 310.dp)),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // weight(1f) gives the poster all the column height left over after the spacer
                    // and the action button.
                    SeriesPoster(shownPoster, Modifier.fillMaxWidth().weight(1f))
                    Spacer(Modifier.height(8.dp))
                    LigaAction(
                        "Voltar à navegação",
                        onOpenMenu,
                        Modifier.fillMaxWidth(),
                        enabled = true
                    )
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Text(
                        current.row.title,
                        color = LigaDesign.text,
                        style = LigaDesign.headline,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(7.dp))
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        modifier = Modifier.semantics {
                            // The column count covers only the fact chips, not the trailing cache
                            // chip.
                            collectionInfo =
                                CollectionInfo(rowCount = 0, columnCount = facts.size)
                            if (syncStatus.active || localSeries)
                                stateDescription = "Mais informação disponível"
                        }) {
                        // The chip text is its own key, so the facts must be distinct strings or
                        // the row throws.
                        items(
                            facts,
                            key = { it },
                            contentType = { "series_chip" }) { LigaChip(label = it) }
                        item(contentType = "series_chip") {
                            // This warns while a sync is running, or for an M3U/STALKER source
                            // that has no metadata yet. Other sources with null metadata show no
                            // warning.
                            val warning =
                                syncStatus.active || (localSeries && metadata == null)
                            LigaChip(
                                label = "Cache" + if (syncStatus.active) " · atualizada" else if (localSeries && metadata == null) " · pendente" else " · $sourceName",
                                leadingText = when {
                                    warning -> "!"; localSeries -> "IPTV"; else -> null
                                },
                                color = if (warning) LigaDesign.gold else AccentColors.getOrElse(
                                    feedSummary.status.ordinal % AccentColors.size
                                ) { LigaDesign.teal },
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    SeasonRail(seasons, selectedSeason, selectedSeasonKey, vm)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "EPISÓDIOS",
                        color = LigaDesign.gold,
                        style = LigaDesign.micro
                    )
                    EpisodeList(
                        episodes,
                        vm,
                        syncStatus.active,
                        Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(18.dp)) {
                Row(
                    Modifier.height(66.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SeriesPoster(shownPoster, Modifier.width(70.dp).height(48.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            current.row.title,
                            color = LigaDesign.text,
                            style = LigaDesign.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            (listOf(sourceName) + facts).take(4).forEach {
                                LigaChip(label = it)
                            }
                            val warning =
                                syncStatus.active || (localSeries && metadata == null)
                            LigaChip(
                                label = "Cache" + if (syncStatus.active) " · atualizada" else if (localSeries && metadata == null) " · pendente" else "",
                                color = if (warning) LigaDesign.gold else LigaDesign.teal,
                            )
                        }
                    }
                    LigaAction(
                        "Voltar à navegação",
                        onOpenMenu,
                        modifier = Modifier.width(208.dp),
                        enabled = true
                    )
                }
                Spacer(Modifier.height(14.dp))
                SeasonRail(seasons, selectedSeason, selectedSeasonKey, vm)
                Spacer(Modifier.height(16.dp))
                // The error branch is checked first, so a failed refresh shows the retry action
                // even while earlier rows are still loaded. The loading text only appears when
                // nothing is loaded yet, so stale rows stay visible during a refresh.
                if (episodes.loadState.refresh is LoadState.Error) {
                    Box(
                        Modifier.fillMaxWidth().weight(1f),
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
                            LigaAction("Tentar novamente", episodes::retry, enabled = true)
                        }
                    }
                } else if (episodes.itemCount == 0 && episodes.loadState.refresh is LoadState.Loading) {
                    Box(
                        Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "A carregar episódios…",
                            color = LigaDesign.muted,
                            style = LigaDesign.body
                        )
                    }
                } else if (episodes.itemCount == 0) {
                    Box(
                        Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            if (syncStatus.active) "A obter episódios…" else "A fonte ainda não disponibilizou episódios reproduzíveis.",
                            color = LigaDesign.muted,
                            style = LigaDesign.body,
                        )
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxWidth().weight(1f).padding(bottom = 22.dp),
                        state = rememberLazyListState(),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Each key joins sourceId, generation, id and ordinal, so rows from
                        // different generations or sources never share a key. Lazy list keys must
                        // be unique, and a duplicate key throws at runtime.
                        items(episodes.itemCount, key = episodes.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" }) { index ->
                            val episode = episodes[index] ?: return@items
                            EpisodeListItem(episode, index, episodes.itemCount, vm)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses between the error-with-retry, loading, empty and list views for the paged episodes. The
 * syncing flag only changes the empty-state wording.
 */
@Composable
internal fun EpisodeList(
    episodes: LazyPagingItems<ContentEntity>,
    vm: LigaViewModel,
    syncing: Boolean,
    modifier: Modifier
) {
    // The list state is remembered outside the branches. It therefore survives switches between
    // the error, loading and empty views while this composable stays in composition.
    val state = rememberLazyListState()
    when {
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
                LigaAction("Tentar novamente", { episodes.retry() }, enabled = true)
            }
        }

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
            // Uses the same key scheme as the wide layout, so both lists keep each item's state
            // under the same identity.
            items(episodes.itemCount, key = episodes.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" }) { index ->
                episodes[index]?.let { EpisodeListItem(it, index, episodes.itemCount, vm) }
            }
        }
    }
}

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
    // Example: 800x400 gives true, 800x450 gives false, and 500x300 gives false because it is
    // narrower than 520. A height of 0 is rejected, so an unmeasured box never counts as compact.
    return widthDp >= 520 && widthDp > heightDp && heightDp in 1..449
}

/**
 * Example: category " Drama " with 1 season, 10 episodes and 8 playable gives ["Drama", "1
 * temporada", "10 episódios", "8 reproduzíveis"]. A blank category and any zero or negative count
 * are left out. Null metadata leaves only the category.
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
 * Example: season 2, episode 5 gives "T2 · E5". Season 0 and episode 0 with a non-blank
 * stalkerOrigin gives "Especiais · E0".
 */
fun episodeMetaLabel(row: ContentEntity): String {
    val season = when {
        row.season > 0 -> "T${row.season}"
        // Season 0 only means specials for rows with a stalkerOrigin. For other rows, 0 and
        // negative values mean the season is unknown.
        row.season == 0 && row.stalkerOrigin.isNotBlank() -> "Especiais"
        else -> "Temporada não indicada"
    }
    val episode =
        if (row.episode > 0 || (row.episode == 0 && row.stalkerOrigin.isNotBlank())) "E${row.episode}" else "Episódio não numerado"
    return "$season · $episode"
}
