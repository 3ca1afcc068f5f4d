package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import pt.liga.iptv.update.LigaUpdates

/**
 * Action that cancels the running update download.
 */
internal fun TvSettingsCancelUpdateItem(
    updates: LigaUpdates,
): @Composable LazyItemScope.() -> Unit = {
    val cancelUpdate = remember(updates) {
        { updates.cancelDownload() }
    }
    LigaAction(
        "Cancelar transferência",
        cancelUpdate,
        Modifier
            .fillMaxWidth()
            .testTag("settings-cancel-update"),
    )
}
