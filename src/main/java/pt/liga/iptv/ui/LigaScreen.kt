package pt.liga.iptv.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import pt.liga.iptv.ui.v2.LigaInteraction
import pt.liga.iptv.ui.v2.LigaLayoutPolicy
import pt.liga.iptv.ui.v2.TouchLigaScreen
import pt.liga.iptv.ui.v2.TvLigaScreen

/**
 * Ecrã principal: TvLigaScreen numa televisão (comando), TouchLigaScreen nos restantes aparelhos.
 */
@Composable
fun LigaScreen(vm: LigaViewModel) {
    val configuration = LocalConfiguration.current
    val isTelevision = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    when (LigaLayoutPolicy.resolve(isTelevision, configuration.screenWidthDp).interaction) {
        LigaInteraction.REMOTE -> TvLigaScreen(vm)
        LigaInteraction.TOUCH -> TouchLigaScreen(vm)
    }
}
