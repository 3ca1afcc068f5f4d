/*
 * Shows a full-screen options overlay for the player, built as a Compose function with no state of
 * its own: every current setting comes in as a parameter and every choice goes back out through a
 * callback. The caller must therefore recompose with the updated values before a selection shows
 * as chosen. A dimmed backdrop and the close action both call onDismiss. Which sections appear
 * depends on whether the content is live and whether picture-in-picture is supported.
 */
package pt.liga.iptv.playback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.v2.LigaAction
import pt.liga.iptv.ui.v2.LigaDesign

@Composable
fun PlayerOptionsOverlay(
    isLive: Boolean,
    videoMode: String,
    subtitlesEnabled: Boolean,
    playbackSpeed: Float,
    autoPip: Boolean,
    pipSupported: Boolean,
    onVideoMode: (String) -> Unit,
    onAutoPip: (Boolean) -> Unit,
    onPip: () -> Unit,
    onSubtitlesEnabled: (Boolean) -> Unit,
    onPlaybackSpeed: (Float) -> Unit,
    onChannels: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions so the same requester stays attached to the close action below.
    val firstAction = remember { FocusRequester() }
    // Keyed on Unit, so focus moves to the close action only once, when the overlay first enters
    // composition, and not on later recompositions.
    LaunchedEffect(Unit) { firstAction.requestFocus() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Drawn before the panel so it sits underneath it; a tap anywhere outside the panel lands
        // here and dismisses the overlay.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = .60f))
                .clickable(onClick = onDismiss),
        )
        // Wide screens get a capped side panel, narrow ones the full width. For example, 800dp
        // gives 512dp, 900dp gives 576dp capped to 520dp, and 400dp stays 400dp.
        val panelWidth = if (maxWidth >= 700.dp) (maxWidth * .64f).coerceAtMost(520.dp) else maxWidth
        // The empty clickable absorbs taps on the panel so they never reach the backdrop and close
        // it. The background comes before the system-bar padding, so the surface also fills behind
        // those bars.
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .width(panelWidth)
                .fillMaxHeight()
                .background(LigaPalette.surface)
                .clickable(onClick = {})
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .testTag("player-options-panel"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Opções do player",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                )
                // Takes the focus requester, so the initial focus request lands on this action.
                LigaAction("Fechar", onDismiss, Modifier.focusRequester(firstAction))
            }

            // The channel grid shortcut is offered only for live content.
            if (isLive) {
                Text("Televisão", style = MaterialTheme.typography.titleMedium, color = LigaPalette.accent)
                LigaAction("Abrir grelha de canais", onChannels, Modifier.fillMaxWidth())
            }

            Text("Formato de imagem", color = Color.White)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each key is sent to onVideoMode unchanged. A button is selected only when
                // videoMode equals its key exactly, so an unknown value leaves all four
                // unselected.
                listOf(
                    "fit" to "Ajustar",
                    "fill" to "Preencher",
                    "stretch" to "Esticar",
                    "zoom" to "Zoom",
                ).forEach { (mode, label) ->
                    LigaAction(label, { onVideoMode(mode) }, selected = videoMode == mode)
                }
            }
            Text(
                "Ajustar mantém o vídeo completo; Preencher corta margens; Esticar pode deformar; Zoom amplia 15%.",
                style = MaterialTheme.typography.bodySmall,
                color = LigaDesign.muted,
            )

            if (pipSupported) {
                Text("Janela flutuante (PiP)", color = Color.White)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    LigaAction("Abrir PiP", onPip)
                    // Sends the opposite of the current flag, so the label and selection flip only
                    // after the caller passes back the new autoPip.
                    LigaAction(
                        if (autoPip) "Automático: ligado" else "Automático: desligado",
                        { onAutoPip(!autoPip) },
                        selected = autoPip,
                    )
                }
                Text(
                    "Em directo: anterior, pausa/reprodução e seguinte. Nos vídeos: pausa/reprodução.",
                    style = MaterialTheme.typography.bodySmall,
                    color = LigaDesign.muted,
                )
            }

            Text("Legendas", color = Color.White)
            // Both buttons read the same boolean, so exactly one of them is always shown as
            // selected.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LigaAction("Ligadas", { onSubtitlesEnabled(true) }, selected = subtitlesEnabled)
                LigaAction("Desligadas", { onSubtitlesEnabled(false) }, selected = !subtitlesEnabled)
            }
            Text(
                "As legendas dependem das faixas disponibilizadas pelo canal ou vídeo.",
                style = MaterialTheme.typography.bodySmall,
                color = LigaDesign.muted,
            )

            // The speed choices are hidden for live streams.
            if (!isLive) {
                Text("Velocidade de reprodução", color = Color.White)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection uses exact Float equality, so a speed such as 1.1f highlights none
                    // of them. The labels use Float's default formatting, giving "0.75×", "1.0×"
                    // and "2.0×".
                    listOf(.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                        LigaAction("${value}×", { onPlaybackSpeed(value) }, selected = playbackSpeed == value)
                    }
                }
            }

            Text(
                "Áudio, qualidade e faixas adicionais, quando disponíveis, continuam acessíveis nos controlos nativos Media3.",
                style = MaterialTheme.typography.bodySmall,
                color = LigaDesign.muted,
            )
        }
    }
}
