/*
 * Shows a side panel over the video for switching between live channels from the current one's
 * source, with search, category chips and a paged channel list. It reads paged lists and state
 * flows from the view model, and writes search and category changes back into that view model's
 * state. Each visible channel row starts a now-playing observation and reads its own logo state. A
 * tap on a row goes through playerCanSwitchChannel to choose between switching to that channel and
 * simply closing the panel.
 */
package pt.liga.iptv.playback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.v2.LigaAction
import pt.liga.iptv.ui.v2.LigaDesign
import pt.liga.iptv.ui.v2.LigaFocusSurface

/**
 * Só troca entre canais ao vivo da mesma fonte e quando o alvo não é o canal atual
 * (mesmo id e mesma geração).
 */
internal fun playerCanSwitchChannel(current: ContentEntity, target: ContentEntity): Boolean =
    current.kind == "LIVE" && target.kind == "LIVE" &&
        current.sourceId == target.sourceId &&
        (current.id != target.id || current.generation != target.generation)

/**
 * Picker de canais ao vivo mostrado durante o playback: painel lateral sobreposto ao vídeo,
 * com pesquisa, filtro por categoria e lista paginada dos canais da mesma fonte.
 * Tocar fora do painel fecha-o.
 */
@Composable
internal fun PlayerChannelPicker(
    vm: LigaViewModel,
    current: ContentEntity,
    onDismiss: () -> Unit,
    onSwitch: (ContentEntity) -> Unit,
) {
    // Both paged lists are collected as lazy paging items, so this composable recomposes as pages
    // load, fail or refresh.
    val channels = vm.playerChannels.collectAsLazyPagingItems()
    val categories = vm.playerChannelCategories.collectAsLazyPagingItems()
    val category by vm.playerChannelCategory.collectAsStateWithLifecycle()
    val query by vm.playerChannelQuery.collectAsStateWithLifecycle()
    val nowRows by vm.nowPlayingRows.collectAsStateWithLifecycle()
    val initialFocus = remember { FocusRequester() }
    // Runs once when the picker enters composition, after the requester is attached at the Close
    // button below, so D-pad focus starts inside the panel.
    LaunchedEffect(Unit) { initialFocus.requestFocus() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Drawn before the panel, so it sits behind it and only catches taps outside the panel's
        // area.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = .2f)).clickable(onClick = onDismiss),
        )
        val wide = maxWidth >= 700.dp
        // Example: at 1000dp the screen counts as wide, 1000 × 0.42 = 420dp fits within 308–480
        // and stays; at 2000dp, 840dp is capped to 480dp; on a 360dp phone, 360 × 0.83 ≈ 299dp
        // fits within 260–420.
        val panelWidth = if (wide) (maxWidth * .42f).coerceIn(308.dp, 480.dp) else (maxWidth * .83f).coerceIn(260.dp, 420.dp)
        // Background is applied before the inset padding, so the panel colour extends under the
        // status and navigation bars while the content stays clear of them.
        Column(
            Modifier.align(Alignment.CenterEnd)
                .width(panelWidth)
                .fillMaxHeight()
                .background(LigaPalette.surface.copy(alpha = .87f))
                .clickable(onClick = {}) // não deixa o scrim fechar ao tocar no painel
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = if (wide) 12.dp else 9.dp, vertical = 8.dp)
                .testTag("player-channel-picker"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Canais", Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleLarge)
                // The weighted title pushes this button to the row's end; it holds the focus
                // requester used by the launch effect.
                LigaAction("Fechar", onDismiss, Modifier.focusRequester(initialFocus))
            }
            // Every edit is cut to its first 80 characters before being stored, so longer pasted
            // text is truncated.
            OutlinedTextField(
                query, { vm.playerChannelQuery.value = it.take(80) },
                Modifier
                    .fillMaxWidth()
                    .testTag("player-channel-search"),
                label = { Text("Pesquisar") },
                placeholder = { Text("Nome do canal") },
                singleLine = true,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // This chip writes an empty category, and that same empty value is what marks it
                // selected.
                item { LigaAction("Todos", { vm.playerChannelCategory.value = "" }, selected = category.isEmpty()) }
                // peek reads an item without triggering a page load; unloaded slots get a
                // position-based key until their data arrives.
                items(categories.itemCount, key = { i -> categories.peek(i)?.let { "category:${it.id}" } ?: "category:loading:$i" }) { i ->
                    val entry = categories[i] ?: return@items
                    // A chip is selected when the stored category equals this entry's id.
                    LigaAction(entry.name, { vm.playerChannelCategory.value = entry.id }, selected = category == entry.id)
                }
            }
            when {
                // The refresh error is checked first, so a failed refresh replaces the list even
                // if earlier items are still held.
                channels.loadState.refresh is LoadState.Error -> Column {
                    Text("Não foi possível consultar os canais guardados.", color = Color.White)
                    LigaAction("Tentar novamente", { channels.retry() })
                }
                // The loading text shows only while nothing is loaded; during a later refresh the
                // existing list stays on screen.
                channels.itemCount == 0 && channels.loadState.refresh is LoadState.Loading -> Text("A consultar canais…", color = LigaDesign.muted)
                // Reached when loading has finished (or is appending) with zero items.
                channels.itemCount == 0 -> Text("Não foram encontrados canais nesta categoria ou pesquisa.", color = LigaDesign.muted)
                else -> LazyColumn(
                    Modifier.fillMaxSize().testTag("player-channel-list"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // The key includes generation, so the same channel id from two generations
                    // gets two distinct keys.
                    items(channels.itemCount, key = channels.itemKey { "${it.sourceId}:${it.generation}:${it.id}" }) { i ->
                        val row = channels[i] ?: return@items
                        // Rows from another source or of a non-live kind are skipped at render
                        // time and produce no content, though they still take an index.
                        if (row.sourceId != current.sourceId || row.kind != "LIVE") return@items
                        // Compares only id, whereas playerCanSwitchChannel also compares
                        // generation.
                        val active = row.id == current.id
                        // Keyed on the row identity, so it restarts when this slot shows a
                        // different channel and is cancelled when the row leaves composition.
                        LaunchedEffect(row.sourceId, row.generation, row.id) { vm.observeNowPlaying(row) }
                        // A null logo means no image is available yet, and the text fallback below
                        // is shown instead.
                        val logo by vm.artworkRowState(row).collectAsState()
                        LigaFocusSurface(
                            {
                                // Example: the current channel is id 5, generation 1; a row with
                                // id 5, generation 2 is highlighted yet still switchable, so it
                                // calls onSwitch; a row with id 5, generation 1 cannot switch but
                                // is active, so the panel closes.
                                if (playerCanSwitchChannel(current, row)) onSwitch(row)
                                else if (active) onDismiss()
                            },
                            Modifier.fillMaxWidth().heightIn(min = 58.dp),
                            selected = active,
                            focusedSelected = active,
                            backdropAlpha = .84f,
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 9.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                logo?.let {
                                    // The fallback text has a similar width, so channel names line
                                    // up whether or not a logo has loaded.
                                    Image(it.asImageBitmap(), null, Modifier.size(38.dp, 34.dp).padding(end = 5.dp), contentScale = ContentScale.Fit)
                                } ?: Text("TV", Modifier.width(33.dp), color = LigaDesign.muted)
                                Column(Modifier.weight(1f)) {
                                    // The ordinal is shown one-based, so ordinal 0 appears as "1 ·
                                    // name".
                                    Text(
                                        "${row.ordinal + 1} · ${row.name}",
                                        color = if (active) LigaPalette.accent else Color.White,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // Título do programa em curso, vindo do mapa partilhado
                                    // [LigaViewModel.nowPlayingRows].
                                    nowRows[row.id]?.let {
                                        // The lookup uses only row.id, so rows sharing an id
                                        // across generations would show the same programme title.
                                        Text(it.title, color = LigaDesign.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
