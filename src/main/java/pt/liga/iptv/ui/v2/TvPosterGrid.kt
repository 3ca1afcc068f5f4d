/*
 * Renders two paged catalogue screens in Compose: a poster grid with a header, an optional row of
 * category chips and a body, and a simpler activity grid. Both read LazyPagingItems supplied by
 * the caller and only report clicks and navigation back through callbacks. The caller owns the
 * category selection: it passes selectedCategory in and receives the chosen id through
 * onSelectCategory. Each body checks the refresh load state and item count in a fixed order,
 * showing a centred message and falling back to the grid only when items exist. Unloaded paging
 * slots are drawn as skeleton pills in the chip row and left empty in the grids.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity

/** Poster grid for one catalogue section, with a row of category chips above it. */
@Composable
fun TvPosterGrid(
  title: String,
  contents: LazyPagingItems<ContentEntity>,
  categories: LazyPagingItems<CategoryEntity>,
  selectedCategory: String,
  onSelectCategory: (String) -> Unit,
  onOpenRail: (() -> Unit)?,
  onBack: () -> Unit,
  onItemSelected: (ContentEntity) -> Unit,
  onOpenMenu: (() -> Unit)? = null,
  artworkFor: ((ContentEntity) -> StateFlow<Bitmap?>)? = null,
  cacheAt: String? = null,
  listName: String? = null,
  syncing: Boolean = false,
) {
  // Created before the state-dependent body, so the grid keeps its scroll position when a message
  // briefly replaces it and the grid then returns.
  val gridState = rememberLazyGridState()
  // Reading the configuration recomposes on rotation or resize. For example, 800×400 dp counts as
  // mobile through the landscape clause, while 1280×720 dp does not.
  val metrics = LocalConfiguration.current
  // Narrow screens and short landscape screens get the compact layout.
  val mobile = metrics.screenWidthDp < 600 ||
      (metrics.screenWidthDp > metrics.screenHeightDp && metrics.screenHeightDp < 500)
  val outerGutter = if (mobile) 12.dp else LigaDesign.gutter
  Column(
    modifier = Modifier.fillMaxSize().background(LigaDesign.ink).padding(horizontal = outerGutter),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().height(if (mobile) 48.dp else 52.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Compact screens get an icon-only 44 dp back button; larger screens get the labelled
      // "Voltar" action.
      if (mobile) {
        LigaFocusSurface(
          onBack,
          Modifier.size(44.dp),
        ) {
          Box(contentAlignment = Alignment.Center) { LigaIconBack(tint = LigaDesign.text) }
        }
      } else {
        LigaAction("Voltar", onBack)
      }
      Text(
        title,
        modifier = Modifier.padding(start = if (mobile) 8.dp else 14.dp),
        color = LigaDesign.text,
        style = if (mobile) LigaDesign.heading.copy(fontSize = 20.sp) else LigaDesign.heading,
      )
      // The list caption and the Spacer both take weight(1f), so the rail and menu buttons stay at
      // the end of the row either way. The caption ellipsizes on one line instead of pushing them
      // off.
      if (listName != null) Text(
        "LIGA · $listName",
        modifier = Modifier.padding(start = if (mobile) 8.dp else 14.dp).weight(1f),
        color = LigaDesign.muted,
        style = LigaDesign.caption,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
      ) else Spacer(Modifier.weight(1f))
      // The rail button appears only when a handler is supplied; passing null removes it.
      if (onOpenRail != null) {
        LigaFocusSurface(
          onOpenRail,
          Modifier.heightIn(min = 40.dp).widthIn(min = 44.dp),
        ) { Box(contentAlignment = Alignment.Center) { Text("<", color = LigaDesign.text, style = LigaDesign.cta) } }
      }
      if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
    }
    // While the category list has no items, including before its first page arrives, the whole
    // chip row is left out.
    if (categories.itemCount > 0) {
      LazyRow(
        modifier = Modifier.fillMaxWidth().height(if (mobile) 48.dp else 46.dp),
        contentPadding = PaddingValues(0.dp),
        horizontalArrangement = Arrangement.spacedBy(if (mobile) 6.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // peek reads a slot without triggering a page load. Unloaded slots get an index-based key
        // such as "category:pending:3", which cannot collide with a loaded "category:<id>" key.
        items(
          count = categories.itemCount,
          key = { index -> categories.peek(index)?.let { "category:${it.id}" } ?: "category:pending:$index" },
        ) { index ->
          val category = categories[index]
          if (category == null) {
            // The pill renders at full opacity only during a refresh; a slot still missing at any
            // other time, such as during an append, is drawn dimmed.
            LigaSkeletonPill(loading = categories.loadState.refresh is LoadState.Loading)
            return@items
          }
          // A chip is highlighted when its id equals selectedCategory. If no id matches, no chip
          // is highlighted.
          val selected = selectedCategory == category.id
          LigaFocusSurface(
            onClick = { onSelectCategory(category.id) },
            modifier = if (mobile) Modifier.height(40.dp) else Modifier,
            horizontalPadding = if (mobile) 18.dp else 14.dp,
            verticalPadding = if (mobile) 0.dp else 12.dp,
            selected = selected,
            selectedColor = LigaDesign.accentSoft,
          ) {
            // On mobile the chip has a fixed 40 dp height and no vertical padding, so the Box
            // centres the label vertically. Unselected labels are also muted instead of full text
            // colour.
            if (mobile) Box(contentAlignment = Alignment.Center) {
              Text(
                category.name.uppercase(),
                color = if (selected) LigaDesign.accent else LigaDesign.muted,
                style = LigaDesign.caption,
                maxLines = 1,
              )
            } else Text(
              category.name.uppercase(),
              color = if (selected) LigaDesign.accent else LigaDesign.text,
              style = LigaDesign.cta,
              maxLines = 1,
            )
          }
        }
      }
    }
    when {
      // The checks run top to bottom: an error wins even when items are already shown. The loading
      // message needs an empty list, so refreshing over existing items keeps the grid. An empty
      // result is explained by the cache date first, then by syncing, then as unsupported.
      contents.loadState.refresh is LoadState.Error -> CenteredHonest("Não foi possível consultar os conteúdos guardados.")
      contents.itemCount == 0 && contents.loadState.refresh is LoadState.Loading -> CenteredHonest("A carregar ${title.lowercase()}…")
      contents.itemCount == 0 && cacheAt != null ->
        CenteredHonest("Catálogo de $cacheAt. Actualize a fonte para renovar.")
      // The wording is picked by exact match on the section title; any other title gets the
      // generic message.
      contents.itemCount == 0 && syncing -> CenteredHonest(
        when (title) {
          "Séries" -> "A sincronizar — as séries aparecem quando a fonte terminar."
          "Filmes" -> "A sincronizar — os filmes aparecem quando a fonte terminar."
          else -> "A sincronizar — os conteúdos aparecem quando a fonte terminar."
        },
      )
      contents.itemCount == 0 -> CenteredHonest("Esta fonte não disponibiliza ${title.lowercase()}.")
      else -> LazyVerticalGrid(
        columns = GridCells.Adaptive(if (mobile) 148.dp else 188.dp),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The key joins source, generation, id and ordinal, so the same id from another source or
        // generation gets its own slot. Null slots fall back to the paging library's placeholder
        // key.
        items(
          count = contents.itemCount,
          key = contents.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" },
        ) { index ->
          val item = contents[index] ?: return@items
          // Without an artworkFor provider there is no flow, so artwork stays null and the card
          // gets no bitmap.
          val artworkFlow = artworkFor?.invoke(item)
          // No artwork source means the card is shown without preloaded art.
          val artwork = artworkFlow?.collectAsState()?.value
          // Keyed on the callback and the item, so the card receives the same lambda across
          // recompositions until either one changes.
          val onClick = remember(onItemSelected, item) { { onItemSelected(item) } }
          // Focus has no effect here; the no-op is remembered once for the life of the slot.
          val onFocus = remember { { } }
          LigaContentCard(
            row = item,
            onClick = onClick,
            onFocus = onFocus,
            modifier = Modifier.fillMaxWidth(),
            bitmap = artwork,
          )
        }
      }
    }
  }
}

/**
 * Fills the remaining space and centres one muted message; both screens use it for their error,
 * loading and empty states.
 */
@Composable
private fun CenteredHonest(message: String) {
  Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
    Text(message, color = LigaDesign.muted, style = LigaDesign.body)
  }
}

/**
 * Same header-and-grid structure as the poster grid, but with a fixed desktop-sized header, no
 * mobile branch, no category row and wider 210 dp cells.
 */
@Composable
fun TvActivityList(
  title: String,
  contents: LazyPagingItems<ContentEntity>,
  onBack: () -> Unit,
  onOpenMenu: (() -> Unit)? = null,
  onOpenItem: (ContentEntity) -> Unit,
) {
  Column(
    Modifier.fillMaxSize().background(LigaDesign.ink).padding(horizontal = LigaDesign.gutter),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
      LigaAction("Voltar", onBack)
      Text(title, modifier = Modifier.padding(start = 14.dp), style = LigaDesign.heading, color = LigaDesign.text)
      Spacer(Modifier.weight(1f))
      if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
    }
    // Same order as the poster grid: an error takes precedence, then loading while empty, then a
    // plain empty message.
    if (contents.loadState.refresh is LoadState.Error) CenteredHonest("Não foi possível consultar ${title.lowercase()}.")
    else if (contents.itemCount == 0 && contents.loadState.refresh is LoadState.Loading) CenteredHonest("A carregar ${title.lowercase()}…")
    else if (contents.itemCount == 0) CenteredHonest("Sem ${title.lowercase()} nesta fonte.")
    else LazyVerticalGrid(
      columns = GridCells.Adaptive(210.dp),
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Uses the same four-part key as the poster grid; slots that are not loaded yet render
      // nothing.
      items(
        count = contents.itemCount,
        key = contents.itemKey { "${it.sourceId}:${it.generation}:${it.id}:${it.ordinal}" },
      ) { index ->
        val item = contents[index] ?: return@items
        // No artwork flow is passed here, so cards show their placeholder.
        LigaContentCard(row = item, onClick = { onOpenItem(item) }, onFocus = {}, modifier = Modifier.fillMaxWidth(), bitmap = null)
      }
    }
  }
}

/**
 * Stand-in for a category whose page hasn't loaded; dimmer once no refresh is running.
 */
@Composable
private fun LigaSkeletonPill(loading: Boolean) {
  // Fixed 96×36 dp rounded pill, half transparent when the category list is not refreshing.
  Box(
    Modifier.size(width = 96.dp, height = 36.dp)
      .background(LigaDesign.panel.copy(alpha = if (loading) 1f else 0.5f), RoundedCornerShape(18.dp)),
  )
}

@Composable
private fun LigaIconBack(tint: Color) {
  // The auto-mirrored arrow flips direction in right-to-left layouts.
  Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Voltar", tint = tint)
}
