/*
 * Models artwork display state as absent, loading, failed, or ready with a decoded bitmap.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.graphics.ImageBitmap

/** Presentation-only artwork state. */
sealed interface LigaArtwork {
    data object Absent : LigaArtwork
    data object Loading : LigaArtwork
    data object Failed : LigaArtwork
    data class Ready(val bitmap: ImageBitmap) : LigaArtwork
}
