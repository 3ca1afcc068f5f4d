package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SeriesSelection

@Composable
internal fun BoxWithConstraintsScope.TvSeriesScreenContent(
    current: SeriesSelection,
    localSeries: Boolean,
    seasons: LazyPagingItems<SeasonRow>,
    source: SourceEntity,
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
    val wide = maxWidth >= 700.dp
    // The dp sizes are truncated to whole numbers before the landscape check. For example, 731.4
    // becomes 731.
    val compactPhoneLandscape = compactSeriesLandscape(
        maxWidth.value.toInt(),
        maxHeight.value.toInt()
    )
    // Reset the details dialog whenever another series is shown.
    val infoOpen = remember(current.row.sourceId, current.row.id) { mutableStateOf(false) }
    // compactH is checked before wide, so a short screen keeps the small poster even when wide.
    // For example, 900x480 dp gives 92x128 dp, not 170x235.
    val compactH = maxHeight < 510.dp
    val pad = if (wide) 24.dp else 12.dp
    val posterSize = when {
        compactH -> 92.dp
        wide -> 170.dp
        else -> 116.dp
    }
    val posterHeight = when {
        compactH -> 128.dp
        wide -> 235.dp
        else -> 164.dp
    }
    // The season prompt and the episode list take weight(1f), so they fill whatever height the
    // header leaves.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad),
        Arrangement.Top,
        Alignment.Start
    ) {
        if (compactPhoneLandscape) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                LigaAction("Voltar", { vm.closeSeries() })
                SeriesPoster(
                    poster.value,
                    Modifier.size(width = 34.dp, height = 46.dp)
                )
                // Weight lets the title and facts shrink and ellipsize, so the buttons after them
                // keep their space.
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
                    // The compact row joins facts with a single-spaced dot to fit one line. The
                    // other layouts use wider spacing.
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
                LigaAction("Detalhes", { infoOpen.value = true })
                // The menu button appears only when a callback is supplied.
                if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
            }
            // The dialog lives inside the compact branch, so switching layout hides it. infoOpen
            // keeps its value until the series changes.
            if (infoOpen.value) {
                AlertDialog(
                    onDismissRequest = { infoOpen.value = false },
                    confirmButton = {
                        LigaAction("Fechar", { infoOpen.value = false })
                    },
                    dismissButton = {
                        val state = metadata.value?.state
                        if (state == "EPISODES_UNSUPPORTED" || state == "EPISODES_PARTIAL") {
                            // The dialog closes before the retry starts, so it does not stay on
                            // screen over the reload.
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
                            // The dialog always shows a synopsis line, with a fallback text when
                            // the description is blank.
                            Text(
                                text = current.row.description.ifBlank { "Sinopse não fornecida pela fonte." },
                                style = LigaDesign.body
                            )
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

            Row(
                Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SeriesPoster(
                    poster.value,
                    Modifier.size(width = posterSize, height = posterHeight)
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Fixed label above the title in the expanded header.
                    Text("SÉRIE", color = LigaPalette.accent, style = LigaDesign.caption)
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
                    // Description length scales with space: 2 lines when short, 5 when wide,
                    // otherwise 4.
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

        // In compact landscape this status block is left out. The same retry action and error
        // appear only in the details dialog.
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
            // Retry is offered only when the episode tree is unsupported or partial, never while
            // complete or in progress.
            if (metadataEntity.state == "EPISODES_UNSUPPORTED" || metadataEntity.state == "EPISODES_PARTIAL") {
                LigaAction("Voltar a obter episódios", { vm.retrySeriesTree() })
            }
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
        // The feed error is shown in both layouts, unlike the metadata block above. It is held to
        // one line in compact landscape to save height.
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
        // The season picker is shown only for local series.
        if (localSeries) {
            LazyRow(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (compactPhoneLandscape) 44.dp else 48.dp),
                contentPadding = PaddingValues(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Keys use peek so computing them never triggers a page load. Rows not yet loaded
                // get an index-based key, which keeps placeholder keys unique and distinct from
                // loaded ones.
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
                            { vm.selectSeason(source, row) }
                        )
                    }
                }
            }
        }
        // -1 means no season chosen yet. Non-local series skip the picker and go straight to the
        // episode list.
        if (localSeries && selectedSeason.value == -1) {
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = when {
                        // Order matters: loaded items win over the refresh state. If a refresh
                        // fails after seasons are already cached, the prompt still appears instead
                        // of the error.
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
            // Any non-null sync status counts as syncing for the list.
            EpisodeList(
                episodes,
                vm,
                syncing.value != null,
                Modifier.weight(1f)
            )
        }
    }
}
