package pt.liga.iptv.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.ui.LigaPalette

/**
 * Renders one paged category as a selectable chip. Selection is matched by exact category id, not
 * by name, and onSelect receives that id.
 */
internal class CategoryRailItem(
    private val categories: LazyPagingItems<CategoryEntity>,
    private val compactTouch: Boolean,
    private val selected: String,
    private val onSelect: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Indexing LazyPagingItems can trigger a page load. A null means the item is still a
        // placeholder, so this slot draws nothing until it arrives.
        val category = categories[index] ?: return
        val visibleName = category.name
        if (compactTouch) {
            val active = selected == category.id
            // The outer box owns the click and keeps the touch target at least 48dp, so the
            // smaller visible chip inside stays easy to hit.
            Box(
                modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                    .clickable(role = Role.Button) { onSelect(category.id) }
                    .padding(horizontal = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                // maxLines = 1 clips a long name to one line instead of letting the chip grow
                // taller.
                Text(
                    visibleName,
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (active) LigaPalette.accent.copy(alpha = .14f) else LigaDesign.panel)
                        .border(
                            1.dp,
                            if (active) LigaPalette.accent.copy(alpha = .65f) else LigaDesign.line.copy(alpha = .45f),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (active) LigaPalette.accent else LigaDesign.text,
                    maxLines = 1,
                    style = LigaDesign.caption.copy(fontSize = 11.sp)
                )
            }
        } else {
            LigaAction(visibleName, { onSelect(category.id) }, selected = selected == category.id)
        }
    }
}
