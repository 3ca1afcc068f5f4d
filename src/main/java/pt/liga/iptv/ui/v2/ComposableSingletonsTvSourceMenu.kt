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

/**
 * Each lambda is created once and shared, so every caller passes the same instance.
 */
internal object ComposableSingletonsTvSourceMenu {

    /**
     * Must be invoked inside a Box, since align comes from BoxScope; the description is announced
     * by screen readers.
     */
    val lambda_201740891: @Composable BoxScope.() -> Unit = {
        val menu = Icons.Outlined.Menu
        val text = LigaDesign.text
        val modifier = Modifier.align(Alignment.Center)
        Icon(menu, "Abrir fontes", modifier.size(20.dp), text)
    }

    /**
     * Uses the muted colour and is 1dp larger than the menu icon.
     */
    val lambda_102435982: @Composable BoxScope.() -> Unit = {
        val close = Icons.Outlined.Close
        val mutedText = LigaPalette.mutedText
        val modifier = Modifier.align(Alignment.Center)
        Icon(close, "Fechar menu", modifier.size(21.dp), mutedText)
    }
}
