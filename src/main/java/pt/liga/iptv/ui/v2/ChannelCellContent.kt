package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity

/**
 * The cell content drawn inside each [TvChannelGrid] cell. With touch sizing the channel card
 * is shown; otherwise a compact list row.
 */
internal fun ChannelCellContent(
    logoFor: ((ContentEntity) -> StateFlow<Bitmap?>)?,
    channel: ContentEntity,
    touchSizing: TouchChannelSizing?,
    nowPlaying: ((ContentEntity) -> ProgrammeEntity?)?,
    upNext: ((ContentEntity) -> ProgrammeEntity?)?,
): @Composable BoxScope.() -> Unit = {
    val logo = logoFor?.invoke(channel)?.collectAsState()?.value
    val sizing = touchSizing
    if (sizing != null) {
        // The card gets the same logo and programme lookups; absent lookups reach it as null.
        TouchChannelCard(
            channel = channel,
            logo = logo,
            now = nowPlaying?.invoke(channel),
            next = upNext?.invoke(channel),
            sizing = sizing,
        )
    } else {
        // The ordinal is zero-based but the row shows a one-based number, so ordinal 0 is
        // displayed as "1".
        val index = channel.ordinal + 1
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val lg = logo
            if (lg != null) {
                Image(
                    bitmap = lg.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(width = 54.dp, height = 34.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The placeholder takes the same 54×34 dp slot and end padding as the logo, so the
                // number and name columns line up whether or not a logo has loaded.
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(width = 54.dp, height = 34.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.LiveTv, null,
                        modifier = Modifier.size(20.dp),
                        tint = LigaDesign.muted.copy(alpha = 0.35f))
                }
            }
            // A fixed 30 dp width keeps names aligned across rows as the number grows from one
            // digit to three.
            Text(
                text = index.toString(),
                color = LigaDesign.muted,
                style = LigaDesign.caption,
                modifier = Modifier.width(30.dp),
            )
            // Weight 1 gives the text column only the width left after the logo and number, so
            // long names ellipsize instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    channel.name,
                    color = LigaDesign.text,
                    style = LigaDesign.body.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The programme line is omitted both when no lookup is supplied and when the
                // lookup returns null, so a row can be one, two or three lines tall.
                val now = nowPlaying?.invoke(channel)
                if (now != null) {
                    Text(
                        now.title,
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                val next = upNext?.invoke(channel)
                if (next != null) {
                    Text(
                        "A seguir: ${next.title}",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
