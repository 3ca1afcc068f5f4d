/*
 * Composes the Android TV shell. While a playback value is present, it shows only the player.
 * Otherwise it renders the current destination's route beneath overlay layers for the detail view,
 * the side rail, the source menu, an Xtream save prompt and a snackbar. TvLigaScreen owns two
 * saveable flags, showNav and showSources; routes raise them through callbacks, and the overlays'
 * own actions lower them. Routes read LigaViewModel flows and paging data, forward user actions to
 * its methods, and use launched effects to tell it when category, EPG or source-switch loads
 * settle. Layers declared later in the Box are drawn above earlier ones.
 */
package pt.liga.iptv.ui.v2

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pt.liga.iptv.domain.safeSourceLabel
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.playback.PlayerScreen
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaTheme
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SettingsSection
import pt.liga.iptv.ui.SourceDialog
import pt.liga.iptv.ui.module

/**
 * Ponto de entrada v2 para Android TV: mostra o leitor quando há reprodução e,
 * caso contrário, o destino actual com o rail lateral, o menu de fontes e os diálogos.
 */
@Composable
fun TvLigaScreen(vm: LigaViewModel) {
    // Both overlay flags survive configuration changes through rememberSaveable. The Box below
    // reads them to decide whether the rail and the source menu are composed at all.
    var showNav by rememberSaveable { mutableStateOf(false) }
    var showSources by rememberSaveable { mutableStateOf(false) }
    val playback by vm.playback.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    // O estado guardado de cada ecrã é indexado pelo destino
    val saveableStateHolder = androidx.compose.runtime.saveable.rememberSaveableStateHolder()
    // The state holder is created before this early return, so it stays in composition while the
    // player is shown. None of the shell, including its back handlers and dialogs, is composed
    // during playback, and the player uses LigaTheme instead of LigaV2Theme.
    playback?.let {
        pt.liga.iptv.ui.LigaTheme { PlayerScreen(it, vm) }
        return
    }
    LigaV2Theme {
        val snack = remember { SnackbarHostState() }
        val message by vm.message.collectAsStateWithLifecycle()
        // The effect restarts whenever the message changes. showSnackbar suspends until the
        // snackbar is dismissed or times out, and only then is the message cleared. If a new
        // message arrives first, the running effect is cancelled and the new text is shown
        // instead.
        LaunchedEffect(message) {
            message?.let {
                snack.showSnackbar(it)
                vm.message.value = null
            }
        }
        // On HOME and TV this handler is disabled, so back falls through to handlers outside this
        // screen. Handlers composed later in the Box (detail, rail) take precedence while they are
        // active.
        BackHandler(enabled = selection.destination !in setOf(Destination.HOME, Destination.TV)) {
            vm.navigate(Destination.TV)
        }
        Box(Modifier.fillMaxSize()) {
            // Keying the provider by destination name gives each destination its own saved state,
            // such as rememberSaveable scroll positions. That state is restored when the user
            // returns to the destination instead of being reset.
            saveableStateHolder.SaveableStateProvider(selection.destination.name) {
                // These callbacks only ever set the flags to true, and are remembered so TvRoute
                // keeps stable lambdas.
                TvRoute(
                    vm = vm,
                    onOpenRail = remember { { showNav = true } },
                    onOpenMenu = remember { { showSources = true } },
                )
            }
            // The detail overlay sits above the route and registers its own back handler after the
            // destination one, so back closes the detail first. Its menu callback opens the same
            // source menu as the routes.
            val detail by vm.detail.collectAsStateWithLifecycle()
            detail?.also { target ->
                BackHandler { vm.closeDetail() }
                TvDetailRoute(vm, target.row) { showSources = true }
            }
            // Choosing a rail entry closes the rail before acting. SETTINGS goes through
            // openSettings with the GENERAL section rather than plain navigation, even though the
            // rail list does not offer it.
            if (showNav) {
                BackHandler { showNav = false }
                TvSideRail(
                    onDestination = {
                        showNav = false
                        if (it == Destination.SETTINGS) vm.openSettings(SettingsSection.GENERAL) else vm.navigate(it)
                    },
                    onClose = { showNav = false },
                )
            }
            // These flows are collected only while the menu is open. Selecting a source or
            // refreshing closes the menu before calling the view model; navigation and settings
            // actions leave it open. syncing is true whenever any sync status exists, whatever its
            // source.
            if (showSources) {
                val sources by vm.sources.collectAsStateWithLifecycle()
                val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
                val serverState by vm.serverState.collectAsStateWithLifecycle()
                TvSourceMenu(
                    sources = sources,
                    activeSource = selection.source,
                    syncing = syncStatus != null,
                    onSource = { showSources = false; vm.selectSource(it) },
                    onRefreshActive = { showSources = false; vm.refresh() },
                    onClose = { showSources = false },
                    onNavigate = { vm.navigate(it) },
                    onSettingsSection = { vm.openSettings(it) },
                    sourceStates = serverState,
                )
            }
            // The same pending.first value goes to both the confirm and the dismiss calls.
            // Dismissing the dialog without choosing counts as "Usar original".
            val pendingXtream by vm.pendingXtreamConfirmation.collectAsStateWithLifecycle()
            pendingXtream?.also { pending ->
                AlertDialog(
                    onDismissRequest = { vm.dismissXtreamSuggestion(pending.first) },
                    confirmButton = {
                        TextButton(onClick = { vm.confirmXtreamSuggestion(pending.first) }) {
                            Text("Guardar", color = LigaPalette.focus)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { vm.dismissXtreamSuggestion(pending.first) }) { Text("Usar original", color = LigaDesign.text) }
                    },
                    title = { Text("Guardar no formato Xtream?", color = LigaDesign.text) },
                    text = { Text("Detectámos um endereço compatível com Xtream. Guardar o URL normalizado?", color = LigaDesign.muted) },
                )
            }
            // Declared last so the snackbar draws above every overlay. navigationBarsPadding keeps
            // it clear of the system navigation bar.
            SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }
    }
}

/**
 * Maps the current destination to a route composable. An open series takes precedence over any
 * destination.
 */
@Composable
private fun TvRoute(vm: LigaViewModel, onOpenRail: () -> Unit, onOpenMenu: () -> Unit) {
    val selection by vm.selection.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    // Whenever vm.series is non-null, the series screen replaces whatever destination is selected.
    // The early return skips the destination switch entirely.
    if (series != null) { TvSeriesScreen(vm, onOpenMenu); return }
    // HOME mostra a lista de canais, tal como TV
    when (selection.destination) {
        Destination.HOME -> TvListRoute(vm, onOpenRail, onOpenMenu)
        Destination.TV -> TvListRoute(vm, onOpenRail, onOpenMenu)
        // GUIDE and REPLAY share one guide screen and differ only in startInReplay. Both return to
        // the channel list on back.
        Destination.GUIDE -> TvGuideScreen(vm, onBack = { vm.navigate(Destination.TV) }, startInReplay = false)
        Destination.REPLAY -> TvGuideScreen(vm, onBack = { vm.navigate(Destination.TV) }, startInReplay = true)
        Destination.MOVIES -> TvPosterRoute(vm, Destination.MOVIES, onOpenRail, onOpenMenu)
        Destination.SERIES -> TvPosterRoute(vm, Destination.SERIES, onOpenRail, onOpenMenu)
        Destination.SEARCH -> TvSearchRoute(vm, onOpenRail, onOpenMenu)
        Destination.SETTINGS -> TvSettingsRoute(vm, onOpenRail, onOpenMenu)
        Destination.FAVOURITES, Destination.RECENT -> {
            val label = selection.destination.label
            // FAVOURITES and RECENT share the same contents pager as the other lists. The
            // back action returns to the channel list, as the system back handler does.
            val items = vm.contents.collectAsLazyPagingItems()
            TvActivityList(
                title = label, contents = items,
                onBack = { vm.navigate(Destination.TV) },
                onOpenMenu = onOpenMenu, onOpenItem = vm::open,
            )
        }
        else -> TvListRoute(vm, onOpenRail, onOpenMenu)
    }
}

/**
 * Builds a home view from the view model's recent channels, movies and series. The source name
 * comes from the source whose id matches the selection and is null when none matches. The
 * add-source dialog closes on dismiss, or when the view model invokes the callback passed to
 * addSource.
 */
@Composable
private fun TvHomeRoute(vm: LigaViewModel, onOpenMenu: () -> Unit) {
    val sources by vm.sources.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    val recents by vm.homeRecents.collectAsStateWithLifecycle()
    var addSource by rememberSaveable { mutableStateOf(false) }
    TvHomeScreen(
        recentChannels = recents.channels,
        recentMovies = recents.movies,
        recentSeries = recents.series,
        sourceName = sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) },
        hasSource = sources.isNotEmpty(),
        onOpen = vm::open,
        onOpenMenu = onOpenMenu,
        onAddSource = { addSource = true },
        artworkFor = vm::artworkRowState,
    )
    if (addSource) {
        SourceDialog(
            source = null, onDismiss = { addSource = false },
            onSave = { n, c -> vm.addSource(n, c) { addSource = false } },
        )
    }
}

/**
 * Feeds the detail screen from the view model's detail flows. The poster for the main row is
 * collected with lifecycle awareness, while related cells read the current artwork value directly.
 */
@Composable
fun TvDetailRoute(vm: LigaViewModel, row: ContentEntity, onOpenMenu: () -> Unit) {
    val related by vm.detailRelated.collectAsStateWithLifecycle()
    val metadata by vm.detailMetadata.collectAsStateWithLifecycle()
    val synopsis by vm.detailSynopsis.collectAsStateWithLifecycle()
    val synopsisLoading by vm.detailSynopsisLoading.collectAsStateWithLifecycle()
    val poster by vm.artworkRowState(row).collectAsStateWithLifecycle()
    // Any kind other than SERIES, EPISODE, LIVE or MOVIE posts a message, which TvLigaScreen's
    // snackbar effect shows and then clears.
    TvDetailScreen(
        row = row,
        poster = poster,
        metadataLine = metadata,
        synopsis = synopsis,
        synopsisLoading = synopsisLoading,
        onPlay = {
            // Séries abrem pelo fluxo de episódios; os restantes tipos reproduzem directamente
            when (row.kind) {
                "SERIES" -> vm.open(row)
                "EPISODE", "LIVE", "MOVIE" -> vm.play(row)
                else -> vm.message.value = "Conteúdo sem reprodução directa."
            }
        },
        onBack = { vm.closeDetail() },
        onOpenRelated = vm::openDetail,
        related = related,
        relatedArtwork = { vm.artworkRowState(it).value },
        onOpenMenu = onOpenMenu,
    )
}

/**
 * Channel list route. It wires paging data for categories and rows, now/next lookups and sync
 * flags into TvChannelListScreen, and tells the view model when EPG generations change, when a
 * category must be ensured and when a source switch has finished loading.
 */
@Composable
private fun TvListRoute(vm: LigaViewModel, onOpenRail: () -> Unit, onOpenMenu: () -> Unit) {
    val sources by vm.sources.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    val feeds by vm.feeds.collectAsStateWithLifecycle()
    val nowPlayingRows by vm.nowPlayingRows.collectAsStateWithLifecycle()
    val upNextRows by vm.upNextRows.collectAsStateWithLifecycle()
    // The generation is taken from the first feed whose module is EPG. orEmpty keeps it non-null
    // when no such feed exists, so the effect keys and epgRevision always have a value.
    val epgGeneration = feeds.firstOrNull { it.module == "EPG" }?.generation.orEmpty()
    // Avisa o ViewModel quando muda a fonte ou a geração do EPG
    androidx.compose.runtime.LaunchedEffect(selection.source, epgGeneration) {
        vm.onEpgFeedChanged(selection.source, epgGeneration)
    }
    val requestedSources by vm.requestedSources.collectAsStateWithLifecycle()
    val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
    val switching by vm.switching.collectAsStateWithLifecycle()
    val listInUse by vm.listInUse.collectAsStateWithLifecycle()
    val categories = vm.categories.collectAsLazyPagingItems()
    val rows = vm.contents.collectAsLazyPagingItems()
    var addSource by rememberSaveable { mutableStateOf(false) }
    // Once the categories refresh has settled with at least one entry, the first category's
    // generation and id go to ensureCategory. peek reads the item without triggering a page load.
    // Keying on item count and source re-runs this after a reload or a source switch.
    LaunchedEffect(categories.itemCount, categories.loadState.refresh, selection.source) {
        if (categories.loadState.refresh is LoadState.NotLoading && categories.itemCount > 0) {
            categories.peek(0)?.also { vm.ensureCategory(it.generation, it.id) }
        }
    }
    // A troca de fonte termina quando a carga da lista deixa de estar em curso, com ou sem erro.
    LaunchedEffect(rows.loadState.refresh, selection.source) {
        if (switching && rows.loadState.refresh !is LoadState.Loading) vm.finishSwitching()
    }
    // Keying by source discards the channel list's remembered state, such as scroll and focus,
    // whenever the source changes, so a new source starts from a fresh list.
    androidx.compose.runtime.key(selection.source) {
        // syncing is true while the selected source is queued in requestedSources or is the source
        // currently being synced. The nowPlaying and upNext lookups return null for rows not yet
        // reported through onChannelVisible.
        TvChannelListScreen(
            channels = rows, categories = categories,
            selectedCategory = selection.category, onSelectCategory = vm::selectCategory,
            syncing = selection.source in requestedSources || syncStatus?.source == selection.source,
            hasSource = sources.isNotEmpty(),
            onOpenChannel = vm::open, onToggleFavourite = { vm.favourite(it) },
            onOpenGuide = { vm.navigate(Destination.GUIDE) },
            onOpenMenu = onOpenMenu, onRefresh = vm::refresh, onAddSource = { addSource = true },
            onOpenRail = onOpenRail,
            sourceName = sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) },
            logoFor = vm::artworkRowState,
            nowPlaying = { row -> nowPlayingRows[row.id] },
            upNext = { row -> upNextRows[row.id] },
            isFavourite = vm.isFavouriteCell,
            onChannelVisible = { row ->
                // Regista o canal visível para now/next e favoritos.
                vm.observeNowPlaying(row); vm.observeFavourite(row) },
            epgRevision = epgGeneration,
            switching = switching,
            listInUse = listInUse,
        )
    }
    if (addSource) {
        SourceDialog(
            source = null, onDismiss = { addSource = false },
            onSave = { n, c -> vm.addSource(n, c) { addSource = false } },
        )
    }
}

/**
 * Movies and series grid. It uses the same first-category effect as the channel list and adds a
 * cache time for the current feed.
 */
@Composable
private fun TvPosterRoute(vm: LigaViewModel, destination: Destination, onOpenRail: () -> Unit, onOpenMenu: () -> Unit) {
    val selection by vm.selection.collectAsStateWithLifecycle()
    val sources by vm.sources.collectAsStateWithLifecycle()
    val requestedSources by vm.requestedSources.collectAsStateWithLifecycle()
    val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
    val rows = vm.contents.collectAsLazyPagingItems()
    val categories = vm.categories.collectAsLazyPagingItems()
    val feed by vm.currentFeed.collectAsStateWithLifecycle()
    LaunchedEffect(categories.itemCount, categories.loadState.refresh, selection.source) {
        if (categories.loadState.refresh is LoadState.NotLoading && categories.itemCount > 0) {
            categories.peek(0)?.also { vm.ensureCategory(it.generation, it.id) }
        }
    }
    // cacheAt is shown only when the current feed belongs to the selected source and to this
    // destination's module, and its generation is not blank. updatedAt is read as epoch
    // milliseconds and formatted as hours and minutes in the Portuguese locale. A feed from
    // another source yields no time.
    TvPosterGrid(
        title = destination.label, contents = rows, categories = categories,
        selectedCategory = selection.category, onSelectCategory = vm::selectCategory,
        onOpenRail = onOpenRail,
        onBack = { vm.navigate(Destination.TV) },
        onItemSelected = vm::open, onOpenMenu = onOpenMenu,
        artworkFor = vm::artworkRowState,
        cacheAt = feed?.takeIf { it.sourceId == selection.source && it.module == destination.module()?.name && it.generation.isNotBlank() }
            ?.let { SimpleDateFormat("HH:mm", Locale("pt", "PT")).format(Date(it.updatedAt)) },
        listName = sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) },
        syncing = selection.source in requestedSources || syncStatus?.source == selection.source,
    )
}

@Composable
private fun TvSearchRoute(vm: LigaViewModel, onOpenRail: () -> Unit, onOpenMenu: () -> Unit) {
    TvSearchScreen(vm, onOpenRail, onOpenMenu)
}

@Composable
private fun TvSettingsRoute(vm: LigaViewModel, onOpenRail: () -> Unit, onOpenMenu: () -> Unit) {
    TvSettingsScreen(vm, onOpenRail, onOpenMenu)
}

/**
 * Rail lateral esquerdo com os destinos principais, sobre um fundo escurecido.
 */
@Composable
fun TvSideRail(onDestination: (Destination) -> Unit, onClose: () -> Unit) {
    val destinations = listOf(Destination.TV, Destination.GUIDE, Destination.MOVIES, Destination.SERIES)
    // The Row fills the screen with ink at 60% alpha. The rail column takes the left side and the
    // remaining width shows the dimmed content behind it.
    Row(Modifier.fillMaxSize().background(LigaDesign.ink.copy(alpha = 0.60f))) {
        // The rail width is 24% of the screen width, clamped to 220–320 dp. A 960 dp screen gives
        // 230.4 dp, a 600 dp screen gives 144 dp and is raised to 220 dp, and a 1920 dp screen
        // gives 460.8 dp and is capped at 320 dp.
        val width = (LocalConfiguration.current.screenWidthDp.dp * 0.24f).coerceIn(220.dp, 320.dp)
        Column(
            Modifier.width(width).fillMaxHeight().background(LigaPalette.navigation)
                .padding(horizontal = 14.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LigaPowerMark(Modifier.padding(bottom = 18.dp), color = LigaPalette.accent)
            // Each entry only reports its destination. Closing the rail and choosing between
            // navigation and settings are left to the caller's onDestination.
            for (destination in destinations) {
                LigaFocusSurface(
                    onClick = { onDestination(destination) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(destination.label, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = LigaDesign.text, style = LigaDesign.body, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // The weighted spacer takes all leftover height, pinning the close action to the
            // bottom of the rail.
            Spacer(Modifier.weight(1f))
            LigaAction("Fechar", onClose)
        }
    }
}
