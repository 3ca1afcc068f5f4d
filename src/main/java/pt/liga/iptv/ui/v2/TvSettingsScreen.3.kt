package pt.liga.iptv.ui.v2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = LigaDesign.text,
            style = LigaDesign.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Converte o texto de estado do servidor (pelo seu prefixo) no rótulo e na
 * cor do distintivo mostrado no cartão da fonte.
 */
fun sourceServerBadge(serverState: String?): Pair<String, Color> =
    when {
        // Matching is by case-sensitive prefix, so any text after these phrases is ignored. Null
        // or any unrecognised text falls through to "Não verificado".
        serverState?.startsWith("Servidor disponível") == true -> "Online" to LigaDesign.mint
        serverState?.startsWith("Servidor indisponível") == true -> "Offline" to LigaDesign.error
        serverState?.startsWith("A verificar servidor") == true -> "A verificar" to LigaDesign.muted
        else -> "Não verificado" to LigaDesign.muted
    }

/**
 * Codes match case-sensitively; any unknown code is shown as-is rather than hidden.
 */
private fun sourceModuleLabel(module: String): String =
    when (module) {
        "MOVIES" -> "Filmes"
        "SERIES" -> "Séries"
        "EPG" -> "EPG"
        "LIVE" -> "TV ao vivo"
        else -> module
    }

@Composable
private fun SourceCardAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (destructive) LigaDesign.error else LigaDesign.text,
            disabledContentColor = LigaDesign.muted,
        ),
        border = BorderStroke(1.dp, LigaDesign.line.copy(alpha = 0.7f)),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
    ) {
        Text(
            label,
            style = LigaDesign.caption.copy(fontSize = 11.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
