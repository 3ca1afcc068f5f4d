package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel

// One full-width episode card: an 89x61 artwork frame, the title, the meta
// line from episodeMetaLabel, an optional description and a favourite toggle.
@Composable
internal fun EpisodeCardRow(
    row: ContentEntity,
    artwork: State<Bitmap?>,
    favourite: MutableState<Boolean>,
    vm: LigaViewModel,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(89.dp, 61.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(LigaDesign.panel),
        ) {
            // While the artwork state is null, the frame shows a muted placeholder icon on the
            // panel colour.
            val bitmap = artwork.value
            if (bitmap != null) {
                // Crop fills the whole 89x61 frame and trims the image edges rather than
                // letterboxing.
                Image(
                    bitmap.asImageBitmap(),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Outlined.VideoLibrary,
                    null,
                    Modifier.align(Alignment.Center).size(25.dp),
                    tint = LigaDesign.muted,
                )
            }
        }

        // The weight gives the text column whatever width the fixed-size frame and toggle leave,
        // so long titles ellipsize instead of pushing the toggle out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                row.name,
                color = LigaDesign.text,
                style = LigaDesign.body,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Without an overflow setting, a long meta line is clipped with no ellipsis.
            Text(
                episodeMetaLabel(row),
                color = LigaPalette.accent,
                style = LigaDesign.caption,
                maxLines = 1,
            )
            // An empty or whitespace-only description adds no line and no 3dp gap.
            if (row.description.isNotBlank()) {
                Text(
                    row.description,
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The local flag is flipped before vm.favourite(row) runs, and the icon and label below
        // read only this flag, so the card switches between "saved" and "watch later" on the next
        // recomposition. vm.favourite receives the row, not the new flag value.
        LigaFocusSurface(
            onClick = {
                favourite.value = !favourite.value
                vm.favourite(row)
            },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) {
            Row(
                Modifier.height(33.dp).padding(horizontal = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (favourite.value) {
                        Icons.Filled.Favorite
                    } else {
                        Icons.Outlined.FavoriteBorder
                    },
                    null,
                    Modifier.size(22.dp),
                )
                Text(
                    if (favourite.value) "saved" else "watch later",
                    style = LigaDesign.caption,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
