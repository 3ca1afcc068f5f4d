/*
 * Holds the v2 design tokens and the building blocks that use them. LigaDesign renames LigaPalette
 * colours and holds spacing, shape, motion and the type scale. LigaV2Theme feeds those tokens into
 * a dark Material 3 colour scheme and typography. LigaFocusSurface is the shared focusable card:
 * it animates its scale and fill from its own focus state. LigaAction builds a one-line button on
 * top of it, and LigaPowerMark draws a small glyph on a Canvas. All of them read LigaDesign or
 * LigaPalette directly, so changing a token restyles every surface at once.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.ui.LigaPalette

object LigaDesign {
    val ink = LigaPalette.background
    val panel = LigaPalette.surface
    val raised = LigaPalette.focusedSurface
    /**
     * Several names alias one palette entry: mint, accent and teal are all LigaPalette.accent, and
     * ink and background are both LigaPalette.background, so they cannot differ without editing
     * here.
     */
    val mint = LigaPalette.accent
    val text = LigaPalette.text
    val muted = LigaPalette.mutedText
    val line = LigaPalette.divider
    val error = LigaPalette.error
    val accent = LigaPalette.accent
    val background = LigaPalette.background
    /** The accent at the tint a selected surface takes. */
    val accentSoft = LigaPalette.accent.copy(alpha = 0.11f)
    val gold = LigaPalette.warning
    val teal = LigaPalette.accent
    val portalBlue = Color(0xFF5AA7F2)
    val space = 8.dp
    val gutter = 28.dp
    val cardShape = RoundedCornerShape(16.dp)
    /**
     * Duration in milliseconds shared by LigaFocusSurface's scale and colour tweens, so both
     * finish together.
     */
    const val motionMs = 140

    val display = TextStyle(
        fontSize = 38.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-1).sp,
        lineHeight = 41.sp,
    )
    val heading = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.3).sp,
        lineHeight = 28.sp,
    )
    val body = TextStyle(
        fontSize = 15.sp,
        lineHeight = 21.sp,
    )
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.15.sp,
        lineHeight = 17.sp,
    )
    // The same scale under the names of Material's typography slots (see LigaV2Theme), for
    // dialog titles and action labels.
    val headline = display
    val title = heading
    /**
     * Copies heading and changes only the size, so it keeps SemiBold weight, -0.3sp spacing and
     * the 28sp line height.
     */
    val h2 = heading.copy(fontSize = 18.sp)
    val cta = caption
    val micro = caption
}

@Composable
fun LigaV2Theme(content: @Composable () -> Unit) {
    // Only five typography slots are set, with bodyLarge and bodyMedium both getting body; every
    // other slot keeps the Typography constructor's Material defaults.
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
    highlighted: Boolean = false,
    onFocus: () -> Unit = {},
    backdropAlpha: Float = 1f,
    enabled: Boolean = true,
    onVisible: () -> Unit = {},
    shape: Shape = LigaDesign.cardShape,
    horizontalPadding: Dp = 0.dp,
    verticalPadding: Dp = 0.dp,
    selectedColor: Color = LigaDesign.accentSoft,
    focusedSelected: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // Set only by onFocusChanged below, and read by the scale, fill and border calculations.
    var focused by remember { mutableStateOf(false) }
    // Runs once each time the surface enters the composition, as a lazy list brings it into view.
    LaunchedEffect(Unit) { onVisible() }
    // A focused surface grows 1.8 percent over motionMs; graphicsLayer scales the drawn layer
    // only, so border and content grow with it without changing layout size.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.018f else 1f,
        animationSpec = tween(durationMillis = LigaDesign.motionMs),
        label = "focus-scale",
    )
    // Focus outranks selected and highlighted, so a focused item looks the same whether or not it
    // is selected, unless focusedSelected keeps a selected item's tint while it has focus.
    val surfaceColor = when {
        // Example: with focused, selected and focusedSelected all true this branch is skipped and
        // the fill is selectedColor; with focusedSelected false the same item gets raised.
        focused && !(focusedSelected && selected) -> LigaDesign.raised
        highlighted || selected -> selectedColor
        else -> LigaDesign.panel
    }
    val background by animateColorAsState(
        targetValue = surfaceColor,
        animationSpec = tween(durationMillis = LigaDesign.motionMs),
        label = "focus-surface",
    )
    // The border is not animated, so its width and colour switch at once while fill and scale ease
    // in; unlike the fill, focus always wins here, even with focusedSelected.
    val borderWidth = if (focused) 2.5.dp else 1.dp
    val borderColor = when {
        focused -> LigaPalette.accent
        selected || highlighted -> LigaPalette.accent.copy(alpha = 0.52f)
        else -> LigaDesign.line.copy(alpha = 0.52f)
    }

    // Order matters: clip precedes background so the fill follows the shape, and padding comes
    // last so it insets only the content. backdropAlpha is clamped to 0..1 and multiplied into the
    // animated colour's alpha, e.g. panel at alpha 1 with backdropAlpha 0.6 draws at 0.6, while
    // the border stays unfaded.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged {
                focused = it.isFocused
                // onFocus fires on each gain of focus, never on loss.
                if (it.isFocused) {
                    onFocus()
                }
            }
            .clip(shape)
            .background(background.copy(alpha = background.alpha * backdropAlpha.coerceIn(0f, 1f)))
            .border(borderWidth, borderColor, shape)
            .semantics { this.selected = selected }
            .focusProperties { canFocus = true }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

@Composable
fun LigaAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    focused: Boolean = false,
) {
    // focused asks for focus once, when the action first appears.
    val focusRequester = remember { FocusRequester() }
    // The effect exists only while focused is true, so turning focused off and on again relaunches
    // it and requests focus again.
    if (focused) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // primary maps to highlighted, so a primary action gets the selected tint and accent border
    // even when not selected; heightIn keeps it at least 44dp tall.
    LigaFocusSurface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp).focusRequester(focusRequester),
        selected = selected,
        highlighted = primary,
        enabled = enabled,
    ) {
        // Disabled wins over primary: a disabled primary action shows muted text, though its
        // surface keeps the highlighted tint.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            style = LigaDesign.caption,
            color = if (!enabled) LigaDesign.muted else if (primary) LigaPalette.accent else LigaDesign.text,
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
        // Stroke width is 7.5 percent of the smaller side, about 1.95dp on a 26dp canvas.
        val stroke = size.minDimension * 0.075f
        // Compose angles run clockwise from three o'clock, so starting at -48 and sweeping 276
        // ends at 228, leaving an 84-degree gap centred on twelve o'clock, inside a square inset
        // 16 percent from each edge.
        drawArc(
            color = color,
            startAngle = -48f,
            sweepAngle = 276f,
            useCenter = false,
            topLeft = Offset(size.width * 0.16f, size.height * 0.16f),
            size = Size(size.width * 0.68f, size.height * 0.68f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The vertical stroke runs down the centre from 6 to 43 percent of the height, passing
        // through the arc's top gap, which starts at 16 percent.
        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, size.height * 0.06f),
            end = Offset(size.width * 0.5f, size.height * 0.43f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
