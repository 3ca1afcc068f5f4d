/*
 * Draws the app's main touch screen from the shared LigaViewModel, collecting its state flows with
 * lifecycle awareness and sending every user action back through view model calls. When playback
 * is set, the player replaces everything else. Otherwise a content area sits above a bottom tab
 * bar, with overlays for item detail, an Xtream confirmation dialog, the source menu and a
 * snackbar. TouchRoute chooses the content screen from the selected destination, and the grid and
 * poster routes add paging data and sync flags to it.
 */
package pt.liga.iptv.ui.v2

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import pt.liga.iptv.domain.safeSourceLabel
import pt.liga.iptv.playback.PlayerScreen
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaTheme
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SourceDialog

@Composable
fun TouchLigaScreen(vm: LigaViewModel) {
  // Whether the source menu is open. It survives configuration changes. Route and detail menu
  // buttons set it, and every menu action clears it before doing anything else.
  var menuOpen by rememberSaveable { mutableStateOf(false) }
  val playback by vm.playback.collectAsStateWithLifecycle()
  val selection by vm.selection.collectAsStateWithLifecycle()
  // Keyed by destination name below, so each destination keeps its own saveable state when the
  // user leaves a tab and comes back to it.
  val saved = rememberSaveableStateHolder()
  // Returning early before LigaV2Theme means the player uses LigaTheme and none of the overlays or
  // the tab bar are composed during playback.
  if (playback != null) {
    LigaTheme { PlayerScreen(playback!!, vm) }
    return
  }
  LigaV2Theme {
    val configuration = LocalConfiguration.current
    // Only bottomBarDp is used here, to lift the snackbar above the tab bar. TouchBottomBar
    // resolves the same policy from the same inputs, so the two heights match.
    val touchSizing = TouchChannelSizingPolicy.resolve(
      configuration.screenWidthDp,
      configuration.screenHeightDp,
      configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
    )
    val snack = remember { SnackbarHostState() }
    val message by vm.message.collectAsStateWithLifecycle()
    // The effect restarts whenever the message changes, and a null message does nothing.
    // clearMessage runs only after showSnackbar returns, so the message stays set while it is on
    // screen.
    LaunchedEffect(message) {
      val text = message ?: return@LaunchedEffect
      snack.showSnackbar(text)
      vm.clearMessage()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Weight 1f gives the routes all the height the bar does not take.
        Box(Modifier.weight(1f)) {
          saved.SaveableStateProvider(
            key = selection.destination.name,
          ) {
            // The menu-click lambda is remembered, so recompositions reuse the same instance.
            TouchRoute(vm, onOpenMenu = remember { { menuOpen = true } })
          }
        }
        TouchBottomBar(selection.destination, vm::navigate)
      }
      // Declared after the column, so the detail screen draws on top of the routes. Its
      // BackHandler exists only while a detail target is set, which makes back close the detail
      // first.
      val detail by vm.detail.collectAsStateWithLifecycle()
      detail?.let { target ->
        BackHandler { vm.closeDetail() }
        TvDetailRoute(vm, target.row) { menuOpen = true }
      }
      val pendingXtream by vm.pendingXtreamConfirmation.collectAsStateWithLifecycle()
      if (pendingXtream != null) {
        // Confirming and dismissing by any path both pass the source, the first part of the
        // pair.
        AlertDialog(
          onDismissRequest = { vm.dismissXtreamSuggestion(pendingXtream!!.first) },
          confirmButton = {
            TextButton(onClick = { vm.confirmXtreamSuggestion(pendingXtream!!.first) }) { Text("Confirmar") }
          },
          dismissButton = {
            TextButton(onClick = { vm.dismissXtreamSuggestion(pendingXtream!!.first) }) { Text("Cancelar") }
          },
          title = { Text("Servidor Xtream") },
          text = { Text("Esta lista parece ser um servidor Xtream. Usar a ligação Xtream?") },
        )
      }
      // These three flows are collected only while the menu is shown. A non-null sync status is
      // passed as the busy flag.
      if (menuOpen) {
        val sources by vm.sources.collectAsStateWithLifecycle()
        val syncing by vm.syncStatus.collectAsStateWithLifecycle()
        val sourceStates by vm.serverState.collectAsStateWithLifecycle()
        TvSourceMenu(
          sources,
          selection.source,
          syncing != null,
          { menuOpen = false; vm.selectSource(it) },
          { menuOpen = false; vm.refresh() },
          { menuOpen = false },
          vm::navigate,
          vm::openSettings,
          sourceStates,
        )
      }
      // Declared last so it draws above the detail screen and the dialogs' host box. The bottom
      // padding equals the bar height, which keeps snackbars from covering the tabs.
      SnackbarHost(
        snack,
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .windowInsetsPadding(WindowInsets.safeDrawing)
          .padding(bottom = touchSizing.bottomBarDp.dp),
      )
    }
  }
}

/**
 * A non-null series takes precedence over the destination. HOME, TV and any unlisted destination
 * get the channel grid. GUIDE and REPLAY share the guide screen, with REPLAY passing true, and
 * both send the user back to TV. FAVOURITES and RECENT show the shared contents paging flow under
 * the destination's label.
 */
@Composable internal fun TouchRoute(vm: LigaViewModel, onOpenMenu: () -> Unit){
  val series by vm.series.collectAsStateWithLifecycle()
  if(series!=null){TvSeriesScreen(vm,onOpenMenu);return}
  val destination=vm.selection.collectAsStateWithLifecycle().value.destination
  when(destination){Destination.HOME->TouchGridRoute(vm,onOpenMenu);Destination.TV->TouchGridRoute(vm,onOpenMenu);Destination.GUIDE->TvGuideScreen(vm,{vm.navigate(Destination.TV)});Destination.REPLAY->TvGuideScreen(vm,{vm.navigate(Destination.TV)},true);Destination.MOVIES,Destination.SERIES->TvPosterRouteShared(vm,destination,onOpenMenu);Destination.SEARCH->TvSearchScreen(vm,null,onOpenMenu);Destination.SETTINGS->TvSettingsScreen(vm,null,onOpenMenu);Destination.FAVOURITES,Destination.RECENT->TvActivityList(destination.label,vm.contents.collectAsLazyPagingItems(),{vm.navigate(Destination.TV)},onOpenMenu,vm::open);else->TouchGridRoute(vm,onOpenMenu)}
}
/**
 * Shows the three recents lists with the selected source's safe label, or null when the selected
 * id matches no source. The add-source dialog closes only through the callback passed to
 * addSource, or on dismiss.
 */
@Composable private fun TouchHomeRoute(vm: LigaViewModel, onOpenMenu: () -> Unit) {
  val sources by vm.sources.collectAsStateWithLifecycle()
  val selection by vm.selection.collectAsStateWithLifecycle()
  val recents by vm.homeRecents.collectAsStateWithLifecycle()
  var add by rememberSaveable { mutableStateOf(false) }
  TvHomeScreen(recents.channels, recents.movies, recents.series, sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) }, sources.isNotEmpty(), vm::open, onOpenMenu, { add = true }, vm::artworkRowState)
  if (add) {
    SourceDialog(
      onDismiss = { add = false },
      onSave = { n, c -> vm.addSource(n, c) { add = false } },
    )
  }
}

@Composable private fun TouchGridRoute(vm: LigaViewModel, onOpenMenu: () -> Unit) {
  val sources by vm.sources.collectAsStateWithLifecycle()
  val selection by vm.selection.collectAsStateWithLifecycle()
  val feeds by vm.feeds.collectAsStateWithLifecycle()
  val nowRows by vm.nowPlayingRows.collectAsStateWithLifecycle()
  val nextRows by vm.upNextRows.collectAsStateWithLifecycle()
  // Taken from the first feed whose module is "EPG", or empty when there is none. Together with
  // the source, a change here tells the view model through onEpgFeedChanged that guide data may
  // have changed.
  val epgGeneration = feeds.firstOrNull { it.module == "EPG" }?.generation.orEmpty()
  LaunchedEffect(selection.source, epgGeneration) { vm.onEpgFeedChanged(selection.source, epgGeneration) }
  val requested by vm.requestedSources.collectAsStateWithLifecycle()
  val syncing by vm.syncStatus.collectAsStateWithLifecycle()
  val switching by vm.switching.collectAsStateWithLifecycle()
  val listInUse by vm.listInUse.collectAsStateWithLifecycle()
  val categories = vm.categories.collectAsLazyPagingItems()
  val contents = vm.contents.collectAsLazyPagingItems()
  var add by rememberSaveable { mutableStateOf(false) }
  // Once the category refresh has finished with at least one item, the first category is ensured.
  // peek reads it without triggering a page load. The keys rerun this on a new source or when the
  // count changes.
  LaunchedEffect(categories.itemCount, categories.loadState.refresh, selection.source) { if (categories.loadState.refresh is LoadState.NotLoading && categories.itemCount > 0) categories.peek(0)?.let { vm.ensureCategory(it.generation, it.id) } }
  // Ends the switching state as soon as the contents refresh is no longer Loading, whether it
  // finished or failed. The check runs again whenever the refresh state or the source changes.
  LaunchedEffect(contents.loadState.refresh, selection.source) { if (switching && contents.loadState.refresh !is LoadState.Loading) vm.finishSwitching() }
  // key drops all of the grid's remembered state when the source changes. The syncing flag is true
  // if the source is queued in requestedSources or if the current sync targets it. Now and next
  // rows are looked up lazily by row id.
  key(selection.source) { TvChannelGrid(contents, categories, selection.category, vm::selectCategory, selection.source in requested || syncing?.source == selection.source, sources.isNotEmpty(), null, vm::refresh, { add = true }, vm::open, vm::artworkRowState, sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) }, onOpenMenu, { nowRows[it.id] }, { nextRows[it.id] }, vm::observeNowPlaying, epgGeneration, switching, listInUse, true) }
  if (add) SourceDialog(onDismiss = { add = false }, onSave = { n, c -> vm.addSource(n, c) { add = false } })
}

/**
 * Movies and series share one poster grid with the global contents and categories flows. Back goes
 * to TV, and the syncing flag follows the same rule as the channel grid.
 */
@Composable private fun TvPosterRouteShared(vm: LigaViewModel, destination: Destination, onOpenMenu: () -> Unit) {
  val selection by vm.selection.collectAsStateWithLifecycle()
  val sources by vm.sources.collectAsStateWithLifecycle()
  val requested by vm.requestedSources.collectAsStateWithLifecycle()
  val syncing by vm.syncStatus.collectAsStateWithLifecycle()
  TvPosterGrid(destination.label, vm.contents.collectAsLazyPagingItems(), vm.categories.collectAsLazyPagingItems(), selection.category, vm::selectCategory, null, { vm.navigate(Destination.TV) }, vm::open, onOpenMenu, vm::artworkRowState, listName = sources.firstOrNull { it.id == selection.source }?.let { safeSourceLabel(it.name, it.protocol) }, syncing = selection.source in requested || syncing?.source == selection.source)
}

@Composable
fun TouchBottomBar(current: Destination,onNavigate:(Destination)->Unit){
  // Only these four destinations get tabs. Any other destination leaves no tab highlighted.
  val entries=listOf(Destination.TV,Destination.GUIDE,Destination.MOVIES,Destination.SERIES)
  val configuration=LocalConfiguration.current
  val sizing=TouchChannelSizingPolicy.resolve(configuration.screenWidthDp,configuration.screenHeightDp,configuration.orientation==Configuration.ORIENTATION_LANDSCAPE)
  Row(
    Modifier.fillMaxWidth().background(LigaPalette.navigation).height(sizing.bottomBarDp.dp).testTag("touch-bottom-bar"),
    Arrangement.SpaceEvenly,
    Alignment.CenterVertically,
  ){entries.forEach{destination->
    val selected=destination==current
    // Focus is tracked per tab so that keyboard or remote focus gets the same accent border and
    // text colour as the selected tab.
    val focused=remember(destination){mutableStateOf(false)}
    Box(
      Modifier.weight(1f).fillMaxHeight().onFocusChanged{state->focused.value=state.isFocused}.semantics{this.selected=selected}.clickable(role=Role.Tab){ if(!selected) onNavigate(destination) },
      contentAlignment=Alignment.Center,
    ){
      Box(
        Modifier
          .fillMaxWidth()
          .padding(horizontal=4.dp)
          .height(if(sizing.bottomBarDp>48) 36.dp else 32.dp)
          .testTag("touch-nav-visual-${destination.name}")
          .clip(RoundedCornerShape(10.dp))
          .background(if(selected)LigaPalette.accent.copy(alpha=0.12f)else Color.Transparent)
          .border(
            if(selected||focused.value) 1.dp else 0.dp,
            if(selected||focused.value) LigaPalette.accent.copy(alpha=0.7f) else Color.Transparent,
            RoundedCornerShape(10.dp),
          ),
        contentAlignment=Alignment.Center,
      ){
        // The TV tab always reads "TV" rather than its label. Only the guide label may wrap to two
        // lines, and the others are ellipsized on one.
        Text(
          if(destination==Destination.TV)"TV"else destination.label,
          color=if(selected||focused.value)LigaPalette.accent else LigaDesign.text,
          textAlign=TextAlign.Center,
          overflow=TextOverflow.Ellipsis,
          maxLines=if(destination==Destination.GUIDE)2 else 1,
          style=LigaDesign.caption,
        )
      }
    }
  }}
}
