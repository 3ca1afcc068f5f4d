/*
 * Draws one channel row for the touch layout: a fixed-size logo tile with the channel number under
 * it on the left, and the channel name with the current and next programme titles on the right.
 * TouchChannelCard passes its arguments to the private compact variant. The row's minimum height
 * and the logo width and height come from the TouchChannelSizing argument, while spacing, corner
 * radius and font sizes are fixed here. The caller supplies the decoded logo bitmap and the now
 * and next programmes, and the card neither loads nor remembers anything itself.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette

@Composable
internal fun TouchChannelCard(
    channel: ContentEntity,
    logo: Bitmap?,
    now: ProgrammeEntity?,
    next: ProgrammeEntity?,
    sizing: TouchChannelSizing,
) {
    // All five arguments pass through unchanged, so what the row shows depends only on these
    // inputs.
    CompactTouchChannelCard(channel, logo, now, next, sizing)
}

@Composable
private fun CompactTouchChannelCard(
    channel: ContentEntity,
    logo: Bitmap?,
    now: ProgrammeEntity?,
    next: ProgrammeEntity?,
    sizing: TouchChannelSizing,
) {
    // One shape instance serves both the clip and the border, so the outline follows the same 9dp
    // corners as the clipped fill.
    val logoShape = RoundedCornerShape(9.dp)
    // Padding comes after heightIn, so the 6dp top and bottom padding counts inside
    // channelMinHeightDp rather than being added to it. The row grows past that minimum only when
    // its content is taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sizing.channelMinHeightDp.dp)
            .testTag("touch-channel-card")
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo and channel number (left)
        Column(
            modifier = Modifier.width(sizing.logoWidthDp.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The clip comes before the background, so the raised fill is rounded too. The tile
            // keeps its sizing dimensions whether or not a logo is present.
            Box(
                modifier = Modifier
                    .size(sizing.logoWidthDp.dp, sizing.logoHeightDp.dp)
                    .clip(logoShape)
                    .testTag("touch-channel-logo")
                    .background(LigaDesign.raised)
                    .border(1.dp, LigaDesign.line, logoShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null bitmap gets a generic TV icon tinted with the accent colour at 75% alpha,
                // so rows without logos keep the same layout.
                if (logo != null) {
                    // Fit keeps the logo's aspect ratio inside the tile less 4dp on each side. A
                    // wide logo is therefore letterboxed rather than cropped.
                    Image(
                        bitmap = logo.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(4.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.LiveTv,
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = LigaPalette.accent.copy(alpha = 0.75f),
                    )
                }
            }
            // The ordinal is shown one higher, so ordinal 0 is labelled "1".
            Text(
                text = (channel.ordinal + 1).toString(),
                color = LigaDesign.muted,
                style = LigaDesign.caption.copy(fontSize = 10.sp, lineHeight = 12.sp),
                maxLines = 1,
            )
        }
        // The text column that follows takes weight 1, so it gets all the width left after the
        // logo column and this 8dp gap.
        Spacer(modifier = Modifier.width(8.dp))
        // Text block (right)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Names are limited to one line and end in an ellipsis, which keeps every row at the
            // same text height.
            Text(
                text = channel.name,
                color = LigaDesign.text,
                style = LigaDesign.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The next programme is only considered when a current one exists. If now is null, the
            // placeholder line is shown even when next is not null.
            if (now != null) {
                Text(
                    text = "Agora · ${now.title}",
                    color = LigaDesign.text,
                    style = LigaDesign.body.copy(fontSize = 12.sp, lineHeight = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (next != null) {
                    Text(
                        text = "A seguir · ${next.title}",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption.copy(fontSize = 12.sp, lineHeight = 16.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text(
                    text = "Sem EPG disponível",
                    color = LigaDesign.muted,
                    style = LigaDesign.caption.copy(fontSize = 12.sp, lineHeight = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
