package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.liga.iptv.ui.LigaPalette

/**
 * Indicador de favorito para episódios/conteúdos.
 *
 * @param favourite Estado mutável que indica se o conteúdo é favorito.
 */
class EpisodeFavouriteIcon(private val favourite: MutableState<Boolean>) {

    /**
     * Desenha o ícone de estrela ao centro da Box.
     *
     * @param scope Âmbito de layout de uma Box, herdado do composable pai.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Reading favourite.value during composition means a write to this state, such as
        // loadFavourite's, redraws the star.
        val icon = if (favourite.value) {
            Icons.Outlined.Star
        } else {
            Icons.Outlined.StarOutline
        }

        // Phrased as the action that flips the current state, so true gives the removal text.
        val description = if (favourite.value) {
            "Remover dos favoritos"
        } else {
            "Adicionar aos favoritos"
        }

        val tint = if (favourite.value) {
            LigaPalette.accent
        } else {
            LigaDesign.muted
        }

        // align is reachable only through BoxScope, so this must be invoked from inside a Box.
        scope.apply {
            Icon(icon, description, Modifier.align(Alignment.Center).size(20.dp), tint = tint)
        }
    }
}
