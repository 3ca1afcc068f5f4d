package pt.liga.iptv.ui.v2

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pt.liga.iptv.ui.LigaPalette

@Composable
fun LigaV2Theme(content: @Composable () -> Unit) {
    // bodyLarge and bodyMedium share one style. Typography slots not set here keep the Material
    // defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = LigaDesign.mint,
            onPrimary = LigaPalette.onAccent,
            background = LigaDesign.ink,
            onBackground = LigaDesign.text,
            surface = LigaDesign.panel,
            onSurface = LigaDesign.text,
            surfaceVariant = LigaDesign.raised,
            onSurfaceVariant = LigaDesign.muted,
            error = LigaDesign.error,
            outline = LigaDesign.line,
        ),
        typography = Typography(
            headlineLarge = LigaDesign.display,
            titleLarge = LigaDesign.heading,
            bodyLarge = LigaDesign.body,
            bodyMedium = LigaDesign.body,
            labelMedium = LigaDesign.caption,
        ),
        content = content,
    )
}

@Composable
fun LigaFocusSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    emphasis: Boolean = false,
    onFocus: () -> Unit = {},
    surfaceAlpha: Float = 1f,
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The scale is drawn in a graphics layer, so growing to 1.018 over 140 ms never changes layout
    // or moves neighbours. It shares the colour tween's duration so both animations finish
    // together.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.018f else 1f,
        animationSpec = tween(durationMillis = 140),
        label = "focus-scale",
    )
    // Focus outranks selected and emphasis, so a focused item looks the same whether or not it is
    // selected.
    val surfaceColor = when {
        focused -> LigaDesign.raised
        emphasis || selected -> LigaPalette.accent.copy(alpha = 0.11f)
        else -> LigaDesign.panel
    }
    val background by animateColorAsState(
        targetValue = surfaceColor,
        animationSpec = tween(durationMillis = 140),
        label = "focus-surface",
    )
    // Focus is shown by border width as well as colour: 2.5 dp versus 1 dp.
    val borderWidth = if (focused) 2.5.dp else 1.dp
    val borderColor = when {
        focused -> LigaPalette.accent
        selected || emphasis -> LigaPalette.accent.copy(alpha = 0.52f)
        else -> LigaDesign.line.copy(alpha = 0.52f)
    }

    // Order matters: graphicsLayer comes first so the focus scale also enlarges the clip,
    // background and border. onFocusChanged sits before clickable so it sees the focus of the
    // focus target clickable adds.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged {
                focused = it.isFocused
                // isFocused is false when focus leaves or only a child holds it, so onFocus runs
                // only when this surface itself gains focus.
                if (it.isFocused) {
                    onFocus()
                }
            }
            .clip(LigaDesign.cardShape)
            .background(background.copy(alpha = background.alpha * surfaceAlpha.coerceIn(0f, 1f)))
            .border(borderWidth, borderColor, LigaDesign.cardShape)
            .semantics { this.selected = selected }
            .focusProperties { canFocus = true }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

@Composable
fun LigaAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasis: Boolean = false,
) {
    // The 44 dp minimum keeps a single-line action a consistent height.
    LigaFocusSurface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        emphasis = emphasis,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            style = LigaDesign.caption,
            color = if (emphasis) LigaPalette.accent else LigaDesign.text,
            maxLines = 1,
        )
    }
}

@Composable
fun LigaPowerMark(
    modifier: Modifier = Modifier,
    color: Color = LigaDesign.mint,
) {
    Canvas(modifier = modifier.size(26.dp)) {
        // The stroke is 7.5% of the shorter side, about 1.95 dp at 26 dp.
        val stroke = size.minDimension * 0.075f
        // The arc spans -48° to 228°, leaving an 84° gap centred at the top, where the vertical
        // line passes.
        drawArc(
            color = color,
            startAngle = -48f,
            sweepAngle = 276f,
            useCenter = false,
            topLeft = Offset(size.width * 0.16f, size.height * 0.16f),
            size = Size(size.width * 0.68f, size.height * 0.68f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, size.height * 0.06f),
            end = Offset(size.width * 0.5f, size.height * 0.43f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
