/*
 * Returns a lazy-list item showing a muted caption about the 8-digit LIGA ID, using the Portal
 * wording when portalNumericEnabled is true and the experimental wording otherwise.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun TvSettingsPortalIdTextItem(
    portalNumericEnabled: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (portalNumericEnabled) {
            "Cada aparelho tem um ID fixo de 8 números. O Portal entrega listas cifradas, mesmo com o destinatário desligado."
        } else {
            "Identidade experimental LIGA de 8 números."
        },
        color = LigaDesign.muted,
        style = LigaDesign.caption,
    )
}
