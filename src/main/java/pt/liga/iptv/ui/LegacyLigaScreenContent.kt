/*
 * Draws the app's main browsing screen. It is a composable function object that receives the
 * scaffold's inner padding and lays out a header, a row of destination chips, a sync progress line
 * and one content pane. All data comes in as Compose `State`, `MutableState` and `LazyPagingItems`
 * values from the caller. The class writes only the three `MutableState` flags: source menu open,
 * add-source requested, and source being edited. User actions call `LigaViewModel` methods, which
 * update the states read here on the next recomposition. A `when` chain picks the content pane.
 * Its order puts settings and home before the no-sources prompt, and an open series before search
 * and category browsing.
 */
package pt.liga.iptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.SyncStatus

private class LegacyLigaScreenContent(
    private val isTv: Boolean,
    private val selection: State<BrowseSelection>,
    private val vm: LigaViewModel,
    private val wide: Boolean,
    private val sourceMenu: MutableState<Boolean>,
    private val sources: State<List<SourceEntity>>,
    private val addSource: MutableState<Boolean>,
    private val syncing: State<SyncStatus?>,
    private val requested: State<Set<String>>,
    private val serverStates: State<Map<String, String>>,
    private val feeds: State<List<FeedEntity>>,
    private val editingSource: MutableState<Pair<SourceEntity, SourceConfig>?>,
    private val series: State<SeriesSelection?>,
    private val seasons: LazyPagingItems<SeasonRow>,
    private val selectedSeason: State<Int>,
    private val selectedSeasonKey: State<String>,
    private val episodes: LazyPagingItems<ContentEntity>,
    private val treeMetadata: State<SeriesMetadataEntity?>,
    private val seriesFeed: State<FeedEntity?>,
    private val contents: LazyPagingItems<ContentEntity>,
    private val feed: State<FeedEntity?>,
    private val portalPage: State<PortalCategoryEntity?>,
    private val categories: LazyPagingItems<CategoryEntity>,
    private val browseEmpty: String,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
            // The scaffold padding is applied first, then a horizontal inset of 28dp on TV and
            // 12dp elsewhere, so content clears both system bars and the screen edge.
            Column(
                Modifier.fillMaxSize().padding(padding).padding(horizontal = if (isTv) 28.dp else 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header row has a fixed 56dp height, so the chips and panes below start at
                // the same offset whatever the title or source name holds.
                Row(
                    Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        Icons.Outlined.PowerSettingsNew,
                        "LIGA",
                        Modifier.size(26.dp),
                        LigaMint,
                    )
                    Text(
                        "LIGA",
                        Modifier.padding(start = 8.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The weighted spacer takes all free width, pushing the source picker and
                    // refresh button to the right edge.
                    Spacer(Modifier.weight(1f))
                    Box {
                        // The button label is the name of the source whose id equals
                        // `selection.source`. It falls back to "Sem fonte" when no source matches,
                        // for example when the selected id is empty or no longer in the list.
                        TextButton({ sourceMenu.value = true }) { Text(sources.value.find { it.id == selection.value.source }?.name ?: "Sem fonte") }
                        // Menu visibility is held entirely in `sourceMenu`. Opening sets it true,
                        // and dismissing by tapping outside sets it false.
                        DropdownMenu(sourceMenu.value, { sourceMenu.value = false }) {
                            sources.value.forEach { source ->
                                DropdownMenuItem(
                                    { Text(source.name) },
                                    {
                                        // The menu is closed before the view model switches
                                        // source, so the dropdown does not stay open over the
                                        // newly selected source's content.
                                        sourceMenu.value = false
                                        vm.selectSource(source.id)
                                    },
                                )
                            }
                            // The add entry always follows the source list, even when the list is
                            // empty. It only raises the `addSource` flag, leaving the dialog to
                            // whatever reads that flag.
                            DropdownMenuItem(
                                { Text("Adicionar fonte") },
                                {
                                    sourceMenu.value = false
                                    addSource.value = true
                                },
                            )
                        }
                    }
                    // Refresh is enabled only when no sync is running and a source is selected,
                    // meaning a non-empty id. This keeps a second refresh from starting over one
                    // in progress.
                    IconButton({ vm.refresh() }, enabled = syncing.value == null && selection.value.source.isNotEmpty()) { Icon(Icons.Outlined.Refresh, "Actualizar") }
                }
                LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Six destinations get chips here. The chip whose destination equals the
                    // current selection gets the `LigaElevated` container colour, and the others
                    // are transparent, so the highlight follows the view model's selection rather
                    // than local state.
                    val destinations = listOf(
                        Destination.HOME,
                        Destination.TV,
                        Destination.MOVIES,
                        Destination.SERIES,
                        Destination.SEARCH,
                        Destination.SETTINGS,
                    )
                    // Chips are produced by index into the fixed list, so their order on screen is
                    // the order of `destinations`.
                    items(destinations.size) { index ->
                        val destination = destinations[index]
                        AssistChip(
                            { vm.selectDestination(destination) },
                            { Text(destination.label) },
                            leadingIcon = { Icon(destination.icon, null, Modifier.size(18.dp)) },
                            colors = AssistChipDefaults.assistChipColors(containerColor = if (selection.value.destination == destination) LigaElevated else Color.Transparent),
                        )
                    }
                }
                // The progress row is shown whenever any sync status exists, even if that sync is
                // for a source other than the selected one.
                if (syncing.value != null) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        LinearProgressIndicator(Modifier.width(60.dp))
                        // When bytes have been counted, the detail shows the module and bytes in
                        // KiB using integer division. For example, 5000 bytes becomes "4 KiB
                        // recebidos". When bytes is 0, it shows the count of temporary entries
                        // received instead.
                        val details = syncing.value?.let { progress ->
                            progress.module + " · " + if (progress.bytes > 0L) "${progress.bytes / 1024} KiB recebidos" else "${progress.received} entradas temporárias"
                        } ?: "A completar o catálogo em segundo plano…"
                        Text(
                            details,
                            Modifier.weight(1f).padding(8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // "Cancelar" asks the view model to stop only the selected source's
                        // refresh.
                        TextButton({ vm.cancelSelectedRefresh() }) { Text("Cancelar") }
                        // "Cancelar tudo" appears only when `requested` holds more than one entry,
                        // so a single pending refresh gets just the single cancel button.
                        if (requested.value.size > 1) {
                            TextButton({ vm.cancelRefresh() }) { Text("Cancelar tudo") }
                        }
                    }
                }
                // The server state is hidden while the selected source is syncing.
                val serverState = serverStates.value[selection.value.source]?.takeIf { syncing.value?.source != selection.value.source }
                if (serverState != null) Text(serverState, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Branch order matters. Settings and home render even with no sources configured,
                // and an open series takes over the pane for any destination except those two.
                when {
                    // The edit callback lets the view model build the source's config
                    // asynchronously through `prepareSourceEdit`. The resulting source/config pair
                    // is then stored in `editingSource`, which this class writes but never reads.
                    selection.value.destination == Destination.SETTINGS -> Settings(
                        vm,
                        sources.value,
                        feeds.value,
                        { addSource.value = true },
                        { source ->
                            vm.prepareSourceEdit(source) { config ->
                                editingSource.value = source to config
                            }
                        },
                    )
                    selection.value.destination == Destination.HOME -> {
                        // Recents are collected with lifecycle awareness, so the flow is collected
                        // only while the lifecycle is at least started and the list refreshes when
                        // the view model emits.
                        val recents by vm.homeRecents.collectAsStateWithLifecycle()
                        Text("Início", Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                        // The weight lets the list fill the column's remaining height. Channels,
                        // movies and series each get a heading item followed by one `ContentRow`
                        // per entry, and an empty group shows only its heading.
                        LazyColumn(Modifier.weight(1f)) {
                            item {
                                Text("Canais", style = MaterialTheme.typography.labelLarge)
                            }
                            items(recents.channels.size) { index ->
                                ContentRow(recents.channels[index], vm)
                            }
                            item {
                                Text("Filmes", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                            }
                            items(recents.movies.size) { index ->
                                ContentRow(recents.movies[index], vm)
                            }
                            item {
                                Text("Séries", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                            }
                            items(recents.series.size) { index ->
                                ContentRow(recents.series[index], vm)
                            }
                        }
                    }
                    // Reached only when the destination is neither settings nor home. With no
                    // sources, every other destination shows the same onboarding prompt, whose
                    // action raises the same add-source flag as the menu.
                    sources.value.isEmpty() -> EmptyState(
                        "A sua televisão, ligada.",
                        "Configure uma fonte autorizada Stalker/MAG, Xtream Codes ou M3U.",
                        "Adicionar fonte",
                        action = { addSource.value = true },
                    )
                    // A non-null series selection replaces the normal pane. The `!!` reads below
                    // rely on this branch having checked `series.value` first.
                    series.value != null -> Column(Modifier.weight(1f)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TextButton({ vm.closeSeries() }) { Text("Fechar") }
                            Text(
                                series.value!!.row.name,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // The metadata state string maps to a status line. Any state other than
                        // the three listed, including an empty one, reads as "metadados
                        // incompletos". A non-blank error is shown beneath it.
                        treeMetadata.value?.let { metadata ->
                            Text(
                                when (metadata.state) {
                                    "EPISODES_COMPLETE" -> "Temporadas e episódios sincronizados"
                                    "EPISODES_IN_PROGRESS" -> "Títulos sincronizados · metadados em sincronização"
                                    "EPISODES_UNSUPPORTED" -> "Títulos sincronizados · variante de metadados não suportada"
                                    else -> "Títulos sincronizados · metadados incompletos"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (metadata.error.isNotBlank()) ErrorMessage(metadata.error)
                        }
                        // An error on the series' own feed is shown separately from the metadata
                        // error, so both can appear at once.
                        if (seriesFeed.value?.error?.isNotEmpty() == true) ErrorMessage(seriesFeed.value!!.error)
                        // Only M3U and Stalker sources get a season picker.
                        val stalkerTree = setOf("M3U", "STALKER").contains(sources.value.find { it.id == series.value!!.row.sourceId }?.protocol)
                        // The protocol is looked up by the series row's source id. If that source
                        // is missing, the protocol is null and no season picker is shown.
                        if (stalkerTree) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Seasons come from paging. A null item is a placeholder for a
                                // page not yet loaded, shown as a 96dp spinner cell until it
                                // arrives.
                                items(seasons.itemCount) {
                                        index ->
                                    val season = seasons[index]
                                    if (season == null) Box(
                                        Modifier.padding(8.dp).width(96.dp),
                                        contentAlignment = Alignment.Center,
                                    ) { CircularProgressIndicator() } else {
                                        // A chip counts as selected by comparing the season's key
                                        // with `selectedSeasonKey`, not by its position, so
                                        // selection survives list reloads that shift indices.
                                        FilterChip(
                                            selectedSeasonKey.value == season.key,
                                            { vm.selectSeason(season) },
                                            { Text(season.label) },
                                        )
                                    }
                                }
                            }
                        }
                        // A selected season of -1 means none is chosen. For M3U and Stalker
                        // sources, a message then replaces the episode list. If seasons exist it
                        // asks the user to pick one; otherwise the text follows the season list's
                        // refresh load state (error, loading, or nothing cached). Other protocols
                        // always go straight to the episode list, whose empty text depends on
                        // whether a sync is running.
                        if (stalkerTree && selectedSeason.value == -1) Box(
                            Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (seasons.itemCount > 0) "Escolha uma temporada para abrir os episódios." else when (seasons.loadState.refresh) {
                                    is LoadState.Error -> "Falha ao consultar temporadas da cache."
                                    is LoadState.Loading -> "A consultar temporadas da cache…"
                                    else -> "Sem temporadas registadas na cache."
                                },
                            )
                        } else ContentList(episodes, vm, Modifier.weight(1f), if (syncing.value != null) "A obter episódios…" else "Não foram disponibilizados episódios ou a importação falhou.")
                    }
                    // Search, favourites and recent all show the same `contents` paging list. Only
                    // search adds a query field, so the other two show whatever `contents` holds
                    // for that selection.
                    selection.value.destination in listOf(Destination.SEARCH, Destination.FAVOURITES, Destination.RECENT) -> Column(Modifier.weight(1f)) {
                        if (selection.value.destination == Destination.SEARCH) {
                            // The field's text comes from `selection.query`, and every keystroke
                            // goes to `updateQuery`. The query therefore lives in the view model's
                            // selection, not in local composable state.
                            OutlinedTextField(
                                selection.value.query,
                                vm::updateQuery,
                                Modifier.fillMaxWidth(),
                                label = { Text("Pesquisar") },
                                singleLine = true,
                            )
                        }
                        Text(
                            selection.value.destination.label,
                            Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // For Stalker sources a note explains that search runs against the local
                        // cache, shown above the results in all three destinations of this branch.
                        if (sources.value.find { it.id == selection.value.source }?.protocol == "STALKER") Text(
                            "A pesquisa consulta a cache local; uma sincronização em curso não substitui catálogos completos.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        ContentList(contents, vm, Modifier.weight(1f), "Não foram encontrados conteúdos na cache desta fonte.")
                    }
                    else -> {
                        // Any remaining destination (TV, movies, series and others) browses
                        // categories of the selected source. A feed error is shown first when its
                        // text is non-empty.
                        if (feed.value?.error?.isNotEmpty() == true) ErrorMessage(feed.value!!.error)
                        // A portal page is used only when it belongs to the current source and
                        // category. A page left over from another selection yields null, and its
                        // status lines are hidden.
                        val liveFeed = portalPage.value?.takeIf {
                            it.sourceId == selection.value.source &&
                                it.categoryId == selection.value.category
                        }
                        if (liveFeed != null) {
                            // A complete page shows its received count as validated. A partial one
                            // adds the total only when it is not negative. For example, received
                            // 120 with total 500 gives "Cache parcial · 120 conteúdos / 500",
                            // while total -1 gives just "Cache parcial · 120 conteúdos".
                            Text(
                                if (liveFeed.complete) {
                                    "Categoria validada · ${liveFeed.received} conteúdos"
                                } else {
                                    "Cache parcial · ${liveFeed.received} conteúdos" +
                                        liveFeed.total.takeIf { it >= 0 }?.let { " / $it" }.orEmpty()
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A non-blank fallback generation means an earlier cache was kept
                            // alongside the new one. Its count and completeness are reported on a
                            // separate line.
                            if (liveFeed.fallbackGeneration.isNotBlank()) {
                                Text(
                                    "Cache anterior preservada · ${liveFeed.fallbackCount} conteúdos" +
                                        if (liveFeed.fallbackComplete) " · categoria validada" else " · parcial",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (liveFeed.error.isNotEmpty()) ErrorMessage(liveFeed.error)
                            Text(
                                "Cache da versão anterior. Actualizar a fonte recolhe todos os módulos.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // An empty or missing feed generation means nothing usable has been
                        // imported for this destination, so a refresh prompt replaces the category
                        // and content panes. Its text and button state depend on whether a sync is
                        // running.
                        if (feed.value?.generation.isNullOrEmpty()) {
                            EmptyState(
                                selection.value.destination.label + " indisponível",
                                if (syncing.value != null) "A obter conteúdos da fonte…" else "Actualize a fonte. Erros e módulos não suportados aparecem aqui.",
                                "Actualizar",
                                syncing.value == null,
                                { vm.refresh() },
                            )
                        } else if (wide) Row(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // On wide layouts, categories sit in a fixed 210dp column on the left.
                            // Selecting one calls `selectCategory`, and the content list takes the
                            // rest of the width at full height.
                            CategoryColumn(categories, selection.value.category, vm::selectCategory, Modifier.width(210.dp))
                            ContentList(
                                contents,
                                vm,
                                Modifier.weight(1f).fillMaxHeight(),
                                browseEmpty,
                            )
                        } else Column(Modifier.weight(1f)) {
                            // On narrow layouts, categories become a horizontal strip of chips
                            // above the content list, which takes the remaining height.
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Items are keyed by category id through `itemKey`, so chips keep
                                // their identity and state when paging inserts or reloads pages.
                                items(
                                    categories.itemCount,
                                    key = categories.itemKey { it.id },
                                ) { index ->
                                    val category = categories[index]
                                    // A null category is an unloaded paging placeholder, drawn as
                                    // an 82dp spinner cell so the strip keeps its rough width
                                    // while loading.
                                    if (category == null) {
                                        Box(
                                            Modifier.width(82.dp).padding(12.dp),
                                            contentAlignment = Alignment.Center,
                                        ) { CircularProgressIndicator() }
                                    } else {
                                        // Selection compares `categoryId` with the selection's
                                        // category, while the list key above uses `id`. The two
                                        // fields serve different roles and are not
                                        // interchangeable.
                                        FilterChip(
                                            selection.value.category == category.categoryId,
                                            { vm.selectCategory(category.categoryId) },
                                            { Text(category.name) },
                                        )
                                    }
                                }
                            }
                            ContentList(
                                contents,
                                vm,
                                Modifier.weight(1f),
                                browseEmpty,
                            )
                        }
                    }
                }
            }
    }
}
