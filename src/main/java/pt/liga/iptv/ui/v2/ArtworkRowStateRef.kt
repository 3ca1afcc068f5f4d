package pt.liga.iptv.ui.v2

import android.graphics.Bitmap

import kotlinx.coroutines.flow.StateFlow

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Forwards each content to viewModel.artworkRowState, usable wherever a (ContentEntity) ->
 * StateFlow<Bitmap?> is expected.
 */
internal class ArtworkRowStateRef(private val viewModel: LigaViewModel) : Function1<ContentEntity, StateFlow<Bitmap?>> {

    override fun invoke(content: ContentEntity): StateFlow<Bitmap?> {
        return viewModel.artworkRowState(content)
    }
}
