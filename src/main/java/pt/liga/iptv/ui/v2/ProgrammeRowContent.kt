package pt.liga.iptv.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette

/** Content of a programme row in the day schedule; details and actions only show when selected. */
internal class ProgrammeRowContent(
    private val compact: Boolean,
    private val programme: ProgrammeEntity,
    private val isSelected: Boolean,
    private val archived: Boolean,
    private val replayOnly: Boolean,
    private val onPlay: (ProgrammeEntity) -> Unit,
    private val current: Boolean,
    private val past: Boolean,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // compact cuts vertical padding from 11 to 7 dp and spacing from 6 to 4 dp.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = if (compact) 7.dp else 11.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The colour follows the badge rule, current or archived, so both stand out
                // together.
                Text(
                    "${hour(programme.startsAt)} – ${hour(programme.endsAt)}",
                    color = if (current || archived) LigaPalette.accent else LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                Spacer(Modifier.weight(1f))
                // The label order means current beats archived and archived beats past, so a past
                // archived programme reads REPLAY. Upcoming is what is left when none of the three
                // flags is set.
                Text(
                    if (current) "EM DIRECTO" else if (archived) "REPLAY" else if (past) "TERMINADO" else "A SEGUIR",
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (current || archived) LigaPalette.accent.copy(alpha = .14f) else LigaDesign.raised)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = if (current || archived) LigaPalette.accent else LigaDesign.muted,
                    style = LigaDesign.caption,
                )
            }
            Text(
                programme.title,
                color = LigaDesign.text,
                style = LigaDesign.body.copy(fontSize = 16.sp),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Unselected rows stop at the title. A selected upcoming programme gets a description
            // but no action.
            if (isSelected) {
                // A blank description adds no child, so spacedBy leaves no empty gap.
                if (programme.description.isNotBlank()) Text(
                    programme.description,
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The order sets the action: archived wins over current, and replayOnly swaps the
                // button for a hint. remember keeps the same click lambda until onPlay or
                // programme changes.
                if (archived && !replayOnly) LigaAction("Ver replay", remember(onPlay, programme) { { onPlay(programme) } },
                    primary = true)
                else if (archived && replayOnly) Text("Toque para reproduzir", color = LigaPalette.accent, style = LigaDesign.caption)
                else if (current) LigaAction("Ver em directo", remember(onPlay, programme) { { onPlay(programme) } }, primary = true)
                else if (past) Text("Arquivo não confirmado para este programa.", color = LigaDesign.muted, style = LigaDesign.caption)
            }
        }
    }
}
