package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette

private class ReplayProgrammeRowContent(
    private val programme: ProgrammeEntity,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // startsAt and endsAt are epoch milliseconds shown as 24-hour times in the default
                // time zone, for example "20:45 – 22:30".
                Text(
                    "${SimpleDateFormat("HH:mm", ptReplay).format(Date(programme.startsAt))} – ${SimpleDateFormat("HH:mm", ptReplay).format(Date(programme.endsAt))}",
                    color = LigaPalette.accent,
                    style = LigaDesign.caption,
                )
                // The weighted spacer takes the leftover width, pushing the label to the row's
                // end.
                Spacer(Modifier.weight(1f))
                Text("VER REPLAY", color = LigaPalette.accent, style = LigaDesign.caption)
            }
            // The title and the description are each capped at two ellipsized lines.
            Text(programme.title, color = LigaDesign.text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2, style = LigaDesign.body)
            // A blank description is skipped entirely, so no empty line or extra 5dp gap is added.
            if (programme.description.isNotBlank()) {
                Text(programme.description, color = LigaDesign.muted, overflow = TextOverflow.Ellipsis, maxLines = 2, style = LigaDesign.caption)
            }
        }
    }
}
