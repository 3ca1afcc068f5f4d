package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaViewModel

private class ArtworkRowStateRefTwo(
    private val viewModel: LigaViewModel,
) : (ContentEntity) -> StateFlow<Bitmap?> {
    /**
     * Same pass-through of a row to the view model's artwork flow.
     */
    override fun invoke(row: ContentEntity): StateFlow<Bitmap?> = viewModel.artworkRowState(row)
}
