package pt.liga.iptv.ui.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pt.liga.iptv.ui.LigaViewModel

private class TvLigaRouteContent(
    private val vm: LigaViewModel,
    private val railOpenState: MutableState<Boolean>,
    private val menuOpenState: MutableState<Boolean>,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
            // These callbacks only ever set the flags to true, and are remembered per state so
            // TvRoute keeps stable lambdas.
            TvRoute(
                vm = vm,
                onRail = remember(railOpenState) { { railOpenState.value = true } },
                onMenu = remember(menuOpenState) { { menuOpenState.value = true } },
            )
    }
}
