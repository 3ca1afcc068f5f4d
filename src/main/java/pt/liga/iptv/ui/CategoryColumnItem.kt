/*
 * Draws one chip for a paged category, highlighted when its id equals selected; clicking passes
 * that id to onSelect.
 */
package pt.liga.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.paging.compose.LazyPagingItems
import pt.liga.iptv.persistence.CategoryEntity

private class CategoryColumnItem(
    val categories: LazyPagingItems<CategoryEntity>,
    val selected: String?,
    val onSelect: (String?) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // A null slot (not yet loaded) draws nothing.
        categories[index]?.let { category ->
            FocusChip(
                label = category.name,
                selected = selected == category.id,
                onClick = { onSelect(category.id) }
            )
        }
    }
}
