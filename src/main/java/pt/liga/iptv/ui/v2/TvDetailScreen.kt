/*
 * Shows the full-screen detail view for one content entry. When a poster bitmap is given, it is
 * drawn behind the content and darkened with a scrim. On top sits one vertically scrolling column
 * with a header row, a title with a type icon, optional metadata and synopsis text, a primary
 * action, and an optional horizontal row of related entries. The caller supplies every bitmap and
 * callback, so this composable keeps no state of its own beyond the scroll position.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.persistence.ContentEntity

/** Ecrã de detalhe — cartaz em hero + ações. */
@Composable
fun TvDetailScreen(
    row: ContentEntity,
    poster: Bitmap?,
    metadataLine: String,
    synopsis: String = row.description,
    synopsisLoading: Boolean = false,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    onOpenRelated: (ContentEntity) -> Unit,
    related: List<ContentEntity> = emptyList(),
    relatedArtwork: ((ContentEntity) -> Bitmap?)? = null,
    onOpenMenu: (() -> Unit)? = null
) {
    // Box children are drawn in order, so the poster comes first, the scrim second and the content
    // column last, on top of both.
    Box(Modifier.fillMaxSize().background(LigaDesign.ink)) {
        if (poster != null) {
            // Crop fills the whole screen at the cost of cutting the poster's edges, so it never
            // leaves letterbox bars.
            Image(
                poster.asImageBitmap(), null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The scrim runs from 25% ink opacity at the top to 92% at the bottom, so the lower
            // part of the poster is darkest. With no poster, the plain ink background shows
            // instead.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(LigaDesign.ink.copy(0.25f), LigaDesign.ink.copy(0.92f)))
                )
            )
        }
        // The column scrolls as one unit, header row included, so the back action scrolls out of
        // view with the rest of the content.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = LigaDesign.gutter, vertical = 28.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                LigaAction("Voltar", onBack)
                // The weighted spacer takes all free width, pushing the optional menu button to
                // the far right edge.
                Spacer(Modifier.weight(1f))
                if (onOpenMenu != null) {
                    LigaHeaderMenuButton(onOpenMenu)
                }
            }
            Spacer(Modifier.height(36.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only "LIVE" and "SERIES" get their own icons. "MOVIE", and any other or unknown
                // kind string, falls through to the movie icon.
                val typeIcon = when (row.kind) {
                    "LIVE" -> Icons.Outlined.LiveTv
                    "SERIES" -> Icons.Outlined.VideoLibrary
                    else -> Icons.Outlined.Movie
                }
                Icon(
                    typeIcon,
                    null,
                    Modifier.size(26.dp),
                    tint = pt.liga.iptv.ui.LigaPalette.accent
                )
                // weight(1f, fill = false) lets a long title shrink and ellipsize beside the icon,
                // while a short title keeps its natural width instead of stretching.
                Text(
                    row.name,
                    Modifier
                        .padding(start = 12.dp)
                        .weight(1f, fill = false),
                    color = LigaDesign.text,
                    style = LigaDesign.display,
                    softWrap = false,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A blank metadata line takes up no space at all, so the synopsis moves up under the
            // title.
            if (metadataLine.isNotBlank()) {
                Text(
                    metadataLine,
                    Modifier.padding(top = 10.dp),
                    color = LigaDesign.muted,
                    style = LigaDesign.body.copy(fontSize = 15.sp)
                )
            }
            // The synopsis defaults to the row's description. Its width is capped at 640dp so
            // lines stay readable on wide screens.
            if (synopsis.isNotBlank()) {
                Text(
                    synopsis,
                    Modifier
                        .padding(top = 14.dp)
                        .widthIn(max = 640.dp),
                    color = LigaDesign.text.copy(0.85f),
                    style = LigaDesign.body
                )
            } else if (row.kind == "MOVIE") {
                // The placeholder appears only for kind "MOVIE". A live or series entry with a
                // blank synopsis shows nothing here. synopsisLoading picks between the "fetching"
                // and the "not provided" message.
                Text(
                    text = if (synopsisLoading) "A obter sinopse do fornecedor…"
                    else "Sinopse não disponibilizada pela fonte.",
                    Modifier.padding(top = 14.dp),
                    color = LigaDesign.muted,
                    style = LigaDesign.caption
                )
            }
            Spacer(Modifier.height(18.dp))
            // For a series, the primary action leads to an episode list, which is why the label
            // changes. The same onPlay callback is invoked in either case.
            val primaryLabel = if (row.kind == "SERIES") "Ver episódios" else "Reproduzir"
            LigaAction(primaryLabel, onPlay, primary = true)
            // An empty related list removes the heading and the row entirely, not just the cards.
            if (related.isNotEmpty()) {
                Spacer(Modifier.height(26.dp))
                Text(
                    "Relacionado",
                    Modifier.padding(bottom = 8.dp),
                    color = LigaDesign.muted,
                    style = LigaDesign.caption
                )
                androidx.compose.foundation.lazy.LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each key combines sourceId and id, so the list must not hold two entries
                    // sharing both values, because the lazy row requires unique keys. A null
                    // contentType puts every card in one reuse pool.
                    items(
                        related,
                        key = { "related:${it.sourceId}:${it.id}" },
                        contentType = { null }
                    ) { item ->
                        val cover = relatedArtwork?.invoke(item)
                        // The artwork lambda is called during composition, once for each card that
                        // is composed. When relatedArtwork is null, cover is null for every card
                        // and each one falls back to the panel fill.
                        pt.liga.iptv.ui.v2.LigaFocusSurface(
                            onClick = { onOpenRelated(item) },
                            modifier = Modifier.width(148.dp).height(192.dp)
                        ) {
                            if (cover != null) {
                                Image(
                                    cover.asImageBitmap(),
                                    null,
                                    Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Box(Modifier.fillMaxSize().background(LigaDesign.panel))
                            }
                            // The card gradient starts transparent and ends at 90% ink, darkening
                            // only the bottom, where the name is placed.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(
                                                Color.Transparent,
                                                LigaDesign.ink.copy(0.9f)
                                            )
                                        )
                                    )
                            )
                            // align(Alignment.BottomStart) takes a two-dimensional alignment, so
                            // the surface's content is laid out as a box, and the name sits over
                            // the image in the bottom-left corner.
                            Text(
                                item.name,
                                Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(10.dp),
                                color = LigaDesign.text,
                                softWrap = false,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = LigaDesign.caption
                            )
                        }
                    }
                }
            }
        }
    }
}
