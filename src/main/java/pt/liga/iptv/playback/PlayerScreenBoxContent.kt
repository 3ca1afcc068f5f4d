package pt.liga.iptv.playback

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import pt.liga.iptv.MainActivity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.PlaybackState

/**
 * Live-player overlay. The click handlers write to the MutableState flags held by the caller,
 * which decide whether the channel, guide and options panels are shown.
 */
internal class PlayerScreenBoxContent(
    private val nowProgramme: ProgrammeEntity?,
    private val currentProgress: Float,
    private val clock: SimpleDateFormat,
    private val guideNow: Long,
    private val next: ProgrammeEntity?,
    private val state: PlaybackState,
    private val vm: LigaViewModel,
    private val favourited: MutableState<Boolean>,
    private val liveInteraction: MutableIntState,
    private val mainActivity: MainActivity?,
    private val player: ExoPlayer,
    private val showChannels: MutableState<Boolean>,
    private val liveActionsFocus: FocusRequester,
    private val showGuide: MutableState<Boolean>,
    private val showOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        with(boxScope) {
            // The layout turns compact when either dimension is small. An 800×300 dp box is
            // compact because of its height alone. Compact mode tightens padding and spacing and
            // shortens the chip labels below.
            val compactEpg = maxWidth < 670.dp || maxHeight < 320.dp
            Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compactEpg) 14.dp else 26.dp)
            .padding(top = 28.dp, bottom = if (compactEpg) 9.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compactEpg) 5.dp else 9.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                state.row.name,
                style = if (compactEpg) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                "  ● DIRECTO",
                style = MaterialTheme.typography.labelSmall,
                color = LigaPalette.accent,
                modifier = Modifier.padding(end = 10.dp),
            )
            PlayerBarChip(
                if (favourited.value) "★" else "☆",
                active = favourited.value,
                contentDescription = if (favourited.value) {
                    "Remover dos favoritos"
                } else {
                    "Adicionar aos favoritos"
                },
                onClick = {
                    vm.favourite(state.row)
                    favourited.value = !favourited.value
                    liveInteraction.intValue++
                },
            )
            // Both checks are needed: without a request the PiP chip is hidden even on a device
            // that supports it. mainActivity is a val, so it smart-casts to non-null inside the
            // click lambda.
            if (mainActivity?.supportsPip() == true && state.request != null) {
                PlayerBarChip("PiP", onClick = { mainActivity.openPip() })
            }
            // The player's current position is passed in at the moment of the press, not when this
            // content is composed.
            PlayerBarChip("Sair", onClick = { vm.closePlayback(player.currentPosition) })
        }
        if (nowProgramme != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nowProgramme.title,
                    style = if (compactEpg) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // startsAt and endsAt are passed to Date, so they are epoch milliseconds, the same
                // unit as guideNow.
                Text(
                    "${clock.format(Date(nowProgramme.startsAt))} – ${clock.format(Date(nowProgramme.endsAt))}",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White.copy(0.82f),
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            // The progress is given as a lambda, so the bar reads currentProgress when it draws.
            LinearProgressIndicator(
                progress = { currentProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .testTag("player-live-epg-progress"),
                color = LigaPalette.accent,
                trackColor = Color.White.copy(0.22f),
            )
            // Remaining time is clamped at zero, so a programme whose end has already passed shows
            // "0 min" and never a negative value. Integer division then floors to whole minutes:
            // 150000 ms left is shown as 2 min.
            Text(
                "${clock.format(Date(guideNow))}  ·  ${(nowProgramme.endsAt - guideNow).coerceAtLeast(0) / 60000} min restantes",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(0.78f),
            )
        } else {
            Text(
                "Sem informação EPG para o programa actual.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(0.8f),
            )
        }
        // The next-programme line appears whether or not the current programme has EPG data.
        Text(
            if (next != null) {
                "A seguir: ${next.title} · ${clock.format(Date(next.startsAt))}"
            } else {
                "Próximo programa ainda não disponível no EPG."
            },
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(0.78f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Horizontal scroll keeps every chip reachable when the row is wider than a narrow screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("player-live-actions"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayerBarChip(
                if (compactEpg) "‹ Anterior" else "‹ Canal anterior",
                onClick = { vm.adjacent(false) },
            )
            PlayerBarChip(
                if (compactEpg) "Seguinte ›" else "Canal seguinte ›",
                onClick = { vm.adjacent(true) },
            )
            // Only this chip carries liveActionsFocus, so requesting that focus lands on "Canais".
            PlayerBarChip(
                "Canais",
                onClick = { showChannels.value = true },
                modifier = Modifier.focusRequester(liveActionsFocus),
            )
            PlayerBarChip("Guia", onClick = { showGuide.value = true })
            PlayerBarChip("Mais", onClick = { showOptions.value = true })
        }
    }
        }
    }
}
