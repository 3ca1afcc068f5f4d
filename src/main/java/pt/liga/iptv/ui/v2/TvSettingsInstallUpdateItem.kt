package pt.liga.iptv.ui.v2

import android.app.Activity
import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.update.LigaUpdates

/**
 * Installs the downloaded update; a message returned by the updater is shown through the view model.
 */
internal fun TvSettingsInstallUpdateItem(
    updates: LigaUpdates,
    context: Context,
    vm: LigaViewModel,
): @Composable LazyItemScope.() -> Unit = {
    val installUpdate = remember(updates, context, vm) {
        {
            // A Context that is not an Activity is passed as null instead of failing the cast.
            val message = updates.install(context as? Activity)
            // Only a non-null result replaces the shown message; null leaves any earlier one in
            // place.
            if (message != null) {
                vm.message.value = message
            }
        }
    }
    LigaAction(
        "Instalar actualização",
        installUpdate,
        Modifier
            .fillMaxWidth()
            .testTag("settings-install-update"),
        primary = true,
    )
}
