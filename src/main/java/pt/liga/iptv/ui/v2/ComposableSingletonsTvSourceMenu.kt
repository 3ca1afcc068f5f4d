/*
 * Keeps two composable lambdas as single shared values, each drawing an outlined icon centred in a
 * Box.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.liga.iptv.ui.LigaPalette

internal object ComposableSingletonsTvSourceMenu {

    /**
     * The BoxScope receiver supplies Modifier.align, so this lambda can only run inside a Box; the
     * icon is drawn at 20 dp.
     */
    val menuIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Outlined.Menu, "Abrir fontes", Modifier.align(Alignment.Center).size(20.dp), LigaDesign.text)
    }

    /**
     * Drawn at 21 dp with the muted palette tint, unlike the menu icon.
     */
    val closeIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Outlined.Close, "Fechar menu", Modifier.align(Alignment.Center).size(21.dp), LigaPalette.mutedText)
    }
}
