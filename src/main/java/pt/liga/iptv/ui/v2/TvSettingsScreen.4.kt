package pt.liga.iptv.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.LigaViewModel

// The TvSearchScreen composable draws the search header with its back action
// and the search field with its hint.
@Composable
fun TvSearchScreen(
    vm: LigaViewModel,
    onOpenRail: () -> Unit = {},
    onOpenMenu: (() -> Unit)? = null,
) {
    val selection by vm.selection.collectAsStateWithLifecycle()
    // remember keeps one FocusRequester across recompositions, so the surface's request always
    // targets the requester attached to the field below.
    val focusRequester = remember { FocusRequester() }
    Column(
        Modifier
            .fillMaxSize()
            .background(LigaDesign.ink)
            .padding(horizontal = LigaDesign.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().height(52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back always goes to the TV destination, whichever screen opened search.
            LigaAction("Voltar", { vm.navigate(Destination.TV) })
            Text("Pesquisa", Modifier.padding(start = 14.dp), style = LigaDesign.heading, color = LigaDesign.text)
            // The weighted spacer pushes the optional menu button to the right edge.
            Spacer(Modifier.weight(1f))
            if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
        }
        // imePadding keeps the field and caption above the on-screen keyboard once focus opens it.
        Column(
            Modifier.fillMaxWidth().imePadding().padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Clicking the surface moves focus to the text field, which opens the keyboard.
            LigaFocusSurface(
                { focusRequester.requestFocus() },
                Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) {
                // A blank or whitespace-only query shows the hint; otherwise the query is cut to
                // one line so a long one cannot grow the surface.
                Text(
                    if (selection.query.isBlank()) "Pesquisar nesta fonte (OK para abrir o teclado)" else selection.query,
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    style = LigaDesign.body,
                    color = LigaDesign.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The field is bound to the focusRequester above; requesting focus before that binding
            // exists throws. Typing goes through vm.search, and the text shown is read back from
            // selection.query.
            OutlinedTextField(
                value = selection.query,
                onValueChange = { vm.search(it) },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text("Pesquisar") },
                singleLine = true,
            )
            Text(
                "Os resultados funcionais chegam no incremento D. A pesquisa consulta apenas a cache local.",
                color = LigaDesign.muted,
                style = LigaDesign.caption,
            )
        }
    }
}
