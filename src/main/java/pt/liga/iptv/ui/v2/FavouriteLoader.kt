package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Carrega o estado de "favorito" para um conteúdo de série/episódio e sincroniza-o
 * com o ícone de estrela.
 */
suspend fun loadFavourite(
    model: LigaViewModel,
    entity: ContentEntity,
    state: MutableState<Boolean>
) {
    val isFav = model.isFavourite(entity)
    // Set only after the lookup returns; if the lookup throws, the star keeps its previous value.
    state.value = isFav
}
