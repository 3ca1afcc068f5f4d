/*
 * Renders one catalogue entry as a fixed-size focusable card inside LigaFocusSurface. The card
 * shows either cropped artwork under a darkening gradient, or a flat panel with a faint kind icon
 * whenever the artwork is anything other than Ready. Both public overloads, one taking a
 * LigaArtwork and one a nullable Bitmap, funnel into the private LigaContentArtwork, so sizing and
 * layout live in one place. The title is drawn last and pinned to the bottom, so it sits above
 * whichever background was chosen.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.persistence.ContentEntity

/**
 * Artwork defaults to Absent, so callers without an image get the icon placeholder.
 */
@Composable
fun LigaContentCard(
    row: ContentEntity,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    modifier: Modifier = Modifier,
    artwork: LigaArtwork = LigaArtwork.Absent,
) = LigaContentArtwork(row, onClick, onFocus, modifier, artwork)

/**
 * A null bitmap maps to Absent, and a non-null one is converted with asImageBitmap and wrapped as
 * Ready on every recomposition. Because bitmap has no default but follows the defaulted modifier,
 * callers that omit modifier must pass bitmap by name.
 */
@Composable
fun LigaContentCard(
    row: ContentEntity,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    modifier: Modifier = Modifier,
    bitmap: Bitmap?,
) = LigaContentArtwork(
    row = row,
    onClick = onClick,
    onFocus = onFocus,
    modifier = modifier,
    artwork = if (bitmap == null) LigaArtwork.Absent else LigaArtwork.Ready(bitmap.asImageBitmap()),
)

@Composable
private fun LigaContentArtwork(
    row: ContentEntity,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    modifier: Modifier = Modifier,
    artwork: LigaArtwork,
) {
    // Kinds are matched as exact strings, so any other value, including an unexpected case or
    // spelling, gets the movie icon and the portrait poster size.
    val live = row.kind == "LIVE"
    val fallbackIcon = when (row.kind) {
        "LIVE" -> Icons.Outlined.LiveTv
        "SERIES" -> Icons.Outlined.VideoLibrary
        else -> Icons.Outlined.Movie
    }
    // Live entries use a landscape 190 by 126 card, and every other kind uses a portrait 148 by
    // 192 poster.
    val cardWidth = if (live) 190.dp else 148.dp
    val cardHeight = if (live) 126.dp else 192.dp
    LigaFocusSurface(onClick, modifier.width(cardWidth).height(cardHeight), onFocus = onFocus) {
            if (artwork is LigaArtwork.Ready) {
                Image(
                    bitmap = artwork.bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The gradient stays clear over the top 46 percent, then darkens to nearly opaque
                // ink at the bottom so the title stays readable over bright artwork.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.46f to Color.Transparent,
                                0.77f to LigaDesign.ink.copy(alpha = 0.55f),
                                1f to LigaDesign.ink.copy(alpha = 0.98f),
                            ),
                        ),
                )
            } else {
                // The panel fills the card first and the centered icon is drawn over it.
                Box(Modifier.fillMaxSize().background(LigaDesign.panel))
                Icon(
                    fallbackIcon,
                    null,
                    Modifier.align(Alignment.Center).size(34.dp),
                    tint = LigaDesign.muted.copy(alpha = 0.35f),
                )
            }
            // Declared after the background so it paints on top; Arrangement.Bottom pushes the
            // title to the lower edge inside the 12 dp padding.
            Column(
                Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                // The title is capped at two lines with an ellipsis, and live cards use slightly
                // smaller type and line height to suit their shorter card.
                Text(
                    row.name,
                    color = LigaDesign.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = LigaDesign.body.copy(
                        fontSize = if (live) 15.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = if (live) 20.sp else 21.sp,
                    ),
                )
            }
    }
}
