/*
 * Shows one selected series on a TV screen. It collects the series, its metadata, feed summary,
 * sources, season selection and sync status from the view model, plus paged seasons and episodes,
 * and draws nothing until a series is selected. The available size picks one of two layouts. A
 * short, wide screen gets a poster column beside a details column that hands seasons and episodes
 * to SeasonRail and EpisodeList. Any other size stacks a compact header, the season rail and an
 * inline episode list with its own error, loading and empty states. Chips sum up the category,
 * counts, source and cache state.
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
    // Returns before the artwork flow and both paging flows are collected, so with no selected
    // series nothing is drawn and neither seasons nor episodes are collected here.
    val current = selectedSeries ?: return
    val shownPoster by vm.artworkRowState(current.row).collectAsStateWithLifecycle()
    val seasons = vm.seasons.collectAsLazyPagingItems()
    val episodes = vm.episodes.collectAsLazyPagingItems()
    // The series row's sourceId finds its source. With no match, source is null, localSeries
    // becomes false, and the label is built from empty name and protocol strings.
    val source = sources.firstOrNull { it.id == current.row.sourceId }
    // Only M3U and STALKER sources count as local. A null protocol is not in the set, so a missing
    // source gives false.
    val localSeries = source?.protocol in setOf("M3U", "STALKER")
    // Rebuilt only when metadata or category changes. For example, category "Drama" with metadata
    // of 2 seasons and 10 episodes gives ["Drama", "2 temporadas", "10 episódios"].
    val facts = remember(metadata, category) { seriesFacts(metadata, category) }
    // Keyed on name and protocol, so the label is recomputed only when either of them changes.
    val sourceName = remember(source?.name, source?.protocol) {
        safeSourceLabel(source?.name.orEmpty(), source?.protocol.orEmpty())
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
        // maxWidth and maxHeight are in dp, truncated to whole numbers. An 800x400 area takes this
        // side-by-side branch, and 800x500 takes the stacked one.
        if (compactSeriesLandscape(maxWidth.value.toInt(), maxHeight.value.toInt())) {
            Row(
                Modifier.fillMaxSize().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The poster column is 34% of the width but never wider than 310dp. At 800dp that
                // is 272dp, and at 1200dp the 310dp cap applies.
                Column(
                    Modifier.width(minOf(maxWidth * 0.34f, 310.dp)),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Weight gives the poster whatever height is left after the spacer and the
                    // button below it.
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
                            // Reports the number of facts as the column count. The state
                            // description is added only while a sync runs or for a local series.
                            collectionInfo =
                                CollectionInfo(rowCount = 0, columnCount = facts.size)
                            if (syncStatus.active || localSeries)
                                stateDescription = "Mais informação disponível"
                        }) {
                        // Each fact chip is keyed by its own text.
                        items(
                            facts,
                            key = { it },
                            contentType = { "series_chip" }) { LigaChip(label = it) }
                        // The cache chip always comes after the fact chips.
                        item(contentType = "series_chip") {
                            // A warning shows while a sync is active, or for a local series whose
                            // metadata has not arrived yet.
                            val warning =
                                syncStatus.active || (localSeries && metadata == null)
                            LigaChip(
                                label = "Cache" + if (syncStatus.active) " · atualizada" else if (localSeries && metadata == null) " · pendente" else " · $sourceName",
                                leadingText = when {
                                    // "!" marks a warning, "IPTV" marks a local series with no
                                    // warning, and every other case has no leading text.
                                    warning -> "!"; localSeries -> "IPTV"; else -> null
                                },
                                color = if (warning) LigaDesign.gold else AccentColors.getOrElse(
                                    feedSummary.status.ordinal % AccentColors.size
                                ) { LigaDesign.teal },
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Both the season number and its key are passed, so the rail can mark the
                    // current selection.
                    SeasonRail(seasons, selectedSeason, selectedSeasonKey, vm)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "EPISÓDIOS",
                        color = LigaDesign.gold,
                        style = LigaDesign.micro
                    )
                    // Takes the remaining height. The sync flag decides which empty-state message
                    // EpisodeList shows.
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
                // A fixed 66dp header keeps the poster, title, chips and back action on one line.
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
                            // Same warning rule as the side-by-side layout, but with no warning
                            // the suffix is empty and the colour is plain teal.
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
                // Checks run in order. A refresh error wins even when items are already loaded,
                // then an empty list that is still loading, then an empty list after loading, and
                // otherwise the list.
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
                            // Retries the failed loads of the episode paging data.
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
                        // The key joins sourceId, generation, id and ordinal, so the same episode
                        // id from another source or generation is a separate item.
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
