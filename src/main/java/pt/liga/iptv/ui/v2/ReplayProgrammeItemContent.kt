/*
 * Draws one clickable programme row with a time range beside a title clipped to two lines. Below
 * them it shows a description of up to three lines, but only when that description has text. A
 * click hands the given channel and programme back through the caller's onPlay callback, so the
 * row itself starts no playback.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity

/*
 * Linha de um programa do dia escolhido: horário + título (+ descrição).
 * Ao clicar, pede a reprodução em replay desse programa no canal indicado.
 */
@Composable
internal fun ReplayProgrammeItem(
    p: ProgrammeEntity,
    channel: ContentEntity,
    onPlay: (ContentEntity, ProgrammeEntity) -> Unit,
) {
    // The lambda captures channel and p, so each row reports its own pair without the caller
    // tracking which row was clicked.
    val onClick = { onPlay(channel, p) }
    LigaFocusSurface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 90.dp),
        content = {
            Column(
                modifier = Modifier.padding(12.dp)
            ) {
                Row {
                    Text(
                        text = programTimeRange(p),
                        style = LigaUi.typography.label,
                        color = LigaUi.colors.accent,
                    )
                    // The 12dp spacer keeps the time apart from the title, and only the title is
                    // limited to two lines with an ellipsis.
                    Spacer(Modifier.size(12.dp))
                    Text(
                        text = p.title,
                        style = LigaUi.typography.body,
                        color = LigaUi.colors.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A null, empty or whitespace-only description draws nothing, which leaves only
                // the time and title row, still at least 90dp tall.
                if (!p.description.isNullOrBlank()) {
                    Text(
                        text = p.description,
                        style = LigaUi.typography.label,
                        color = LigaUi.colors.textSecondary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    )
}
