/*
 * Asks the view model whether the row is a favourite and stores the answer in the shared state.
 */
package pt.liga.iptv.ui

import androidx.compose.runtime.MutableState
import pt.liga.iptv.persistence.ContentEntity

private class ContentListFavourite(private val vm: LigaViewModel, private val row: ContentEntity, private val favourite: MutableState<Boolean>  )
{
    suspend fun load() {
        favourite.value = vm.isFavourite(row)
    }
}
