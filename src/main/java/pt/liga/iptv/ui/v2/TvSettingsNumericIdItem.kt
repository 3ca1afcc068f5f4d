/*
 * Returns a lazy-list item with one settings button whose click only sets the shared
 * numericPairingOpen flag to true.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The click lambda is remembered without keys, so it keeps the first numericPairingOpen passed in.
 */
internal fun TvSettingsNumericIdItem(
    portalNumericEnabled: Boolean,
    compact: Boolean,
    numericPairingOpen: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    LigaAction(
        if (portalNumericEnabled) "O meu ID LIGA" else "Gerir ID e emparelhamento",
        remember { { numericPairingOpen.value = true } },
        if (compact) Modifier.fillMaxWidth() else Modifier,
        primary = true,
    )
}
