/*
 * Shows the live-TV section of the TV home screen for one source. It reads the loaded rows of a
 * paging list and caps the number of rows with TvHomePolicy.previewCount. When that count is zero
 * it shows a status panel; otherwise it shows a scrollable channel list beside a detail panel.
 * Focusing a row stores its TvHomePolicy.itemKey in `focused`, and the detail panel shows the
 * channel that key resolves to. Opening a channel, the full catalogue, a refresh and a paging
 * retry all go through the callbacks or `channels`.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import pt.liga.iptv.persistence.ContentEntity

@Composable
fun TvLiveBrowser(
    channels: LazyPagingItems<ContentEntity>,
    sourceId: String,
    refreshing: Boolean,
    onOpen: (ContentEntity) -> Unit,
    onCatalogue: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The snapshot holds only loaded rows, and unloaded positions are null, so the code below
    // reads rows with getOrNull and null checks.
    val snapshot = channels.itemSnapshotList
    // Only this capped count of rows is laid out, and a count of zero selects the status panel
    // instead of the list.
    val previewCount = TvHomePolicy.previewCount(snapshot.size)
    // The state is remembered with sourceId as its key, so switching source drops the focused key
    // from the previous source.
    var focused by remember(sourceId) { mutableStateOf<String?>(null) }
    // Looks for the focused channel of this source and falls back to the first loaded channel of
    // this source. For example, if the focused key no longer matches any loaded row, the first row
    // is shown instead; `selected` is null only when no row of this source is loaded.
    val selected = snapshot.items.firstOrNull { it.sourceId == sourceId && TvHomePolicy.itemKey(it) == focused }
        ?: snapshot.items.firstOrNull { it.sourceId == sourceId }
    val state = rememberLazyListState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.LiveTv, null, Modifier.size(21.dp), LigaDesign.mint)
            Text("TV em directo", Modifier.padding(start = 10.dp).weight(1f), LigaDesign.text, style = LigaDesign.heading)
            // The external refresh flag only adds this caption here; the channel list stays on
            // screen while it is set.
            if (refreshing) Text("A actualizar", Modifier.padding(end = 16.dp), LigaDesign.muted, style = LigaDesign.caption)
            LigaAction("Todos os canais", onCatalogue)
        }
        if (previewCount == 0) {
            Row(
                Modifier.fillMaxWidth().background(LigaDesign.panel, LigaDesign.cardShape).padding(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when {
                        // The error case is checked first, so a failed load shows its message even
                        // while a refresh or reload is running.
                        channels.loadState.refresh is LoadState.Error -> "Não foi possível consultar os canais guardados."
                        channels.loadState.refresh is LoadState.Loading || refreshing -> "A carregar canais…"
                        else -> "Não há canais nesta fonte."
                    },
                    Modifier.weight(1f),
                    LigaDesign.muted,
                    style = LigaDesign.body,
                )
                // On a paging error the button retries the pager itself rather than calling
                // onRefresh.
                LigaAction(
                    label = if (channels.loadState.refresh is LoadState.Error) "Tentar novamente" else "Actualizar",
                    onClick = if (channels.loadState.refresh is LoadState.Error) channels::retry else onRefresh,
                )
            }
            // Ends the Column content early, so the two-pane layout below is never built for an
            // empty source.
            return@Column
        }
        Row(Modifier.fillMaxWidth().height(310.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.width(375.dp).fillMaxHeight().background(LigaDesign.panel, LigaDesign.cardShape).padding(7.dp)) {
                LazyColumn(Modifier, state, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // A loaded row uses its item key, and an unloaded row gets a placeholder key
                    // built from its index, such as "src:pending:3", so every key in the list
                    // stays distinct.
                    items(previewCount, key = { index -> snapshot.getOrNull(index)?.let(TvHomePolicy::itemKey) ?: "$sourceId:pending:$index" }) { itemIndex ->
                        val channel = snapshot.getOrNull(itemIndex)
                        // Rows that are unloaded or belong to another source are drawn as
                        // placeholders, which keeps a snapshot left over from a source switch from
                        // being clickable.
                        if (channel != null && channel.sourceId == sourceId) {
                            LigaFocusSurface(
                                onClick = { onOpen(channel) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 45.dp),
                                selected = focused == TvHomePolicy.itemKey(channel),
                                onFocus = { focused = TvHomePolicy.itemKey(channel) },
                            ) {
                                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The ordinal is shown one-based, so ordinal 0 displays as
                                    // "1".
                                    Text((channel.ordinal + 1).toString(), Modifier.width(38.dp), LigaDesign.muted, style = LigaDesign.caption)
                                    Text(channel.name, Modifier.weight(1f), LigaDesign.text, style = LigaDesign.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        } else {
                            Box(Modifier.fillMaxWidth().height(45.dp), contentAlignment = Alignment.CenterStart) {
                                Text("A carregar…", Modifier.padding(start = 12.dp), LigaDesign.muted, style = LigaDesign.caption)
                            }
                        }
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight().background(LigaDesign.panel, LigaDesign.cardShape).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("CANAL", color = LigaDesign.muted, style = LigaDesign.caption.copy(letterSpacing = 1.sp))
                if (selected != null) {
                    Text(selected.name, color = LigaDesign.text, style = LigaDesign.heading, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (selected.description.isNotBlank()) {
                        Text(selected.description, color = LigaDesign.muted, style = LigaDesign.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    // The weighted spacer takes the leftover height, which keeps the play action
                    // at the bottom of the 310dp panel.
                    Spacer(Modifier.weight(1f))
                    LigaAction("Reproduzir", { onOpen(selected) }, primary = true)
                } else {
                    // This branch runs only when no loaded channel belongs to the current source.
                    Text("Seleccione um canal da fonte", color = LigaDesign.muted, style = LigaDesign.body)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "OK para reproduzir · Todos os canais para ver a lista completa de canais",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
