package pt.liga.iptv.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pt.liga.iptv.domain.safeSourceLabel
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SourceEntity

/**
 * Conteúdo do cartão de origem: coluna com nome da fonte, status do servidor
 * (bolinha colorida + texto), contagens TV/Filmes/Séries/EPG, e aviso de erro.
 */
private class SourceCardContent(
    private val source: SourceEntity,
    private val sourceFeeds: List<FeedEntity>,
    private val moduleFeeds: Map<String, FeedEntity>,
    private val warning: FeedEntity?,
    private val warningCount: Int,
    private val serverBadge: Pair<String, Color>,
    private val subtitle: String,
) {
    /**
     * As a BoxScope extension, this column can only be placed inside a Box. The warning text adds
     * "Mais N aviso(s)" only when warningCount > 1, where N = warningCount - 1 because the warning
     * shown is one of them. For example, warningCount 3 gives "Mais 2 aviso(s)".
     */
    @Composable
    fun BoxScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Nome da fonte
            androidx.compose.material3.Text(
                text = safeSourceLabel(source.name, source.protocol),
                style = LigaDesign.body,
                color = LigaDesign.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Status do servidor: bolinha colorida + rótulo + "· subtitle"
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The dot uses the badge label as its content description, so screen readers
                // announce the status instead of an unlabeled shape. Tags end with source.id so
                // each card's nodes stay distinct.
                Box(Modifier
                    .size(10.dp)
                    .background(serverBadge.second, CircleShape)
                    .semantics { contentDescription = serverBadge.first }
                    .testTag("settings-source-online-dot-${source.id}"))
                // This uses the same colour as the dot, so the status reads from both the colour
                // and the text.
                androidx.compose.material3.Text(
                    text = serverBadge.first,
                    modifier = Modifier.testTag("settings-source-online-${source.id}"),
                    style = LigaDesign.caption,
                    color = serverBadge.second,
                )
                androidx.compose.material3.Text(
                    text = "· $subtitle",
                    modifier = Modifier.testTag("settings-source-sync-state"),
                    style = LigaDesign.caption,
                    color = LigaDesign.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Contagens (duas linhas: TV/Filmes e Séries/EPG)
            if (sourceFeeds.isEmpty()) {
                // This is shown only when sourceFeeds is empty, and moduleFeeds is not read in
                // this branch.
                androidx.compose.material3.Text(
                    text = "Ainda sem cache sincronizada",
                    style = LigaDesign.caption,
                    color = LigaDesign.muted,
                )
            } else {
                // A module missing from moduleFeeds shows 0, so a source with only LIVE synced
                // reads "TV n · Filmes 0". Keys must match the module names "LIVE", "MOVIES",
                // "SERIES" and "EPG" exactly.
                androidx.compose.material3.Text(
                    text = "TV ${moduleFeeds["LIVE"]?.itemCount ?: 0} · Filmes ${moduleFeeds["MOVIES"]?.itemCount ?: 0}",
                    modifier = Modifier.testTag("settings-source-counts-${source.id}"),
                    style = LigaDesign.caption,
                    color = LigaDesign.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // SERIES and EPG fall back to 0 the same way. One line with an ellipsis truncates
                // instead of wrapping.
                androidx.compose.material3.Text(
                    text = "Séries ${moduleFeeds["SERIES"]?.itemCount ?: 0} · EPG ${moduleFeeds["EPG"]?.itemCount ?: 0}",
                    style = LigaDesign.caption,
                    color = LigaDesign.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Aviso de erro: "$module: $error" + "Mais N aviso(s)"
            warning?.let { feed ->
                androidx.compose.material3.Text(
                    text = "${sourceModuleLabel(feed.module)}: ${feed.error}" +
                        if (warningCount > 1) " · Mais ${warningCount - 1} aviso(s)" else "",
                    modifier = Modifier.testTag("settings-source-warning-${source.id}"),
                    style = LigaDesign.caption,
                    color = LigaDesign.error,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
