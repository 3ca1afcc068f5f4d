package pt.liga.iptv.ui.v2

import android.graphics.Bitmap

import kotlinx.coroutines.flow.StateFlow

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Same forwarding as ArtworkRowStateRef: each content goes straight to viewModel.artworkRowState.
 */
internal class ArtworkRowStateRef2(private val viewModel: LigaViewModel) : Function1<ContentEntity, StateFlow<Bitmap?>> {

    override fun invoke(content: ContentEntity): StateFlow<Bitmap?> {
        return viewModel.artworkRowState(content)
    }
}
