package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.isGuideArchiveCandidate

/**
 * Renders one row of a day's programme list, picking the programme by lazy-list index.
 */
private class GuideDayScheduleItem(
    private val programmes: List<ProgrammeEntity>,
    private val canReplay: Boolean,
    private val highlighted: ProgrammeEntity,
    private val compact: Boolean,
    private val replayOnly: Boolean,
    private val onPlay: (ProgrammeEntity) -> Unit,
    private val onSelect: (ProgrammeEntity) -> Unit,
) : @Composable LazyItemScope.(Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            val programme = programmes[index]
            // Read the clock once so ended, live and canPlay all judge the same instant.
            val now = System.currentTimeMillis()
            // A programme ending exactly now counts as ended, not live, so ended and live never
            // both hold.
            val ended = programme.endsAt <= now
            val live = programme.startsAt <= now && programme.endsAt > now
            val canPlay = isGuideArchiveCandidate(programme, now, canReplay)
            val selected = programme == highlighted
            LigaFocusSurface(
                onClick = remember(replayOnly, programme, now, canReplay, onPlay, onSelect) {
                    {
                        // Plays only when replay is allowed at this instant; otherwise it falls
                        // back to selecting, as focus does.
                        if (guideReplayClickAllowed(replayOnly, programme, now, canReplay)) onPlay(programme) else onSelect(programme)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (compact) 62.dp else 76.dp),
                selected = selected,
                onFocus = remember(onSelect, programme) { { onSelect(programme) } },
            ) {
                GuideDayScheduleContent(
                    programme = programme,
                    compact = compact,
                    selected = selected,
                    canPlay = canPlay,
                    replayOnly = replayOnly,
                    onPlay = onPlay,
                    live = live,
                    ended = ended,
                )
            }
    }
}
