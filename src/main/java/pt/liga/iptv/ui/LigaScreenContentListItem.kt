/*
 * Renders one row of a paged content list, with a loading placeholder while the item at the index
 * is not yet loaded. For a loaded item it keeps focus and favourite state keyed by the item's
 * sourceId and id. A launched effect runs ContentListEffect, whose onResolvedFavourite callback
 * sets the favourite flag. The row then draws the number, name, a detail line and a favourite
 * toggle. Clicking the row passes the item to vm.open.
 */
package pt.liga.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import pt.liga.iptv.persistence.ContentEntity
import kotlin.text.padStart

/**
 * Linha da lista: moldura e fundo ao receber foco, número, nome, detalhe e botão de favorito.
 */
internal class LigaScreenContentListItem(
    private val contents: LazyPagingItems<ContentEntity>,
    private val vm: LigaViewModel,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexing LazyPagingItems yields null for a position whose page has not loaded yet, and
        // the access itself lets paging know which item is wanted.
        val c = contents[index]
        if (c == null) {
            Text(
                "A carregar…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(12.dp),
            )
            // The early return means a placeholder row never remembers focus or favourite state.
            return
        }
        // Keying on sourceId and id resets both flags to false when the lazy slot is reused for
        // another item, so one row's highlight or favourite never carries over. Until the effect
        // reports back, the icon shows unfavourited.
        var focused by remember(c.sourceId, c.id) { mutableStateOf(false) }
        var fav by remember(c.sourceId, c.id) {
            mutableStateOf(false)
        }

        // Sincroniza o estado de favorito da linha ao mudar de item.
        LaunchedEffect(c.sourceId, c.id) {
            // When the keys change, the previous effect's coroutine is cancelled and a new one
            // starts, so a late result for an old item cannot overwrite fav.
            ContentListEffect(vm, c, onResolvedFavourite = { fav = it })
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.hasFocus }
                .border(
                    if (focused) 2.dp else 0.dp,
                    if (focused) LigaMint else Color.Transparent,
                    MaterialTheme.shapes.small,
                )
                .background(
                    if (focused) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                    MaterialTheme.shapes.small,
                )
                .clickable { vm.open(c) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ordinal is zero-based and shown one-based with at least two digits: ordinal 4 gives
            // "05", while ordinal 120 gives "121" unchanged.
            Text(
                "${c.ordinal + 1}".padStart(2, '0'),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.width(44.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    c.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the exact kind "EPISODE" gets the season and episode line. Any other kind
                // shows its description, and only when that is non-empty.
                if (c.kind == "EPISODE") {
                    // Season 3 gives "Temporada 3". Season 0 with a non-blank stalkerOrigin is
                    // labelled as specials. A negative season, or 0 with a blank origin, is shown
                    // as not indicated.
                    val seasonLabel = when {
                        c.season > 0 -> "Temporada ${c.season}"
                        c.season == 0 && c.stalkerOrigin.isNotBlank() -> "Especiais (temporada 0)"
                        else -> "Temporada não indicada"
                    }
                    val epPart = when {
                        c.episode > 0 -> "Episódio ${c.episode}"
                        // With a non-blank stalkerOrigin, episode 0 is shown as "Episódio 0"
                        // rather than as unnumbered.
                        c.episode == 0 && c.stalkerOrigin.isNotBlank() -> "Episódio ${c.episode}"
                        else -> "Episódio não numerado"
                    }
                    Text(
                        "$seasonLabel · $epPart",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (c.description.isNotEmpty()) {
                    Text(
                        c.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The local flag flips before vm.favourite is called, so the icon changes at once
            // without waiting for any result.
            IconButton(onClick = {
                fav = !fav
                vm.favourite(c)
            }) {
                ContentListFavouriteIcon(fav)
            }
        }
    }
}
