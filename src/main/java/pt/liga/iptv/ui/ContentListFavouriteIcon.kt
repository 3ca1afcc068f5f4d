/*
 * Draws a star icon from the shared favourite flag: filled and mint-tinted when set, outlined with
 * the theme's muted colour otherwise.
 */
package pt.liga.iptv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ContentListFavouriteIcon(private val favourite: MutableState<Boolean>)
{
    @Composable
    fun Content()
    {
        // Reading favourite.value during composition redraws the icon whenever that state changes,
        // such as after ContentListFavourite.load.
        Icon(
            if (favourite.value) Icons.Outlined.Star else Icons.Outlined.StarOutline,
            contentDescription = if (favourite.value) "Remover dos favoritos" else "Adicionar aos favoritos",
            tint = if (favourite.value) LigaMint else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
