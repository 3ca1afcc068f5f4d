package pt.liga.iptv.ui.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pt.liga.iptv.ui.LigaViewModel

private class TouchLigaRouteContent(
    private val vm: LigaViewModel,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The menu-click lambda is remembered per menuOpen state, so recompositions reuse the same
        // instance.
        TouchRoute(
            vm = vm,
            onMenuClick = remember(menuOpen) { { menuOpen.value = true } },
        )
    }
}
