/*
 * Renders a self-contained preview of the reading ruler: a header row, then a 180 dp card of
 * sample text with tint layers painted on a Canvas according to the supplied RulerPreferences. The
 * only mutable state is the ruler's top offset in pixels, held locally. Vertical drags on the card
 * write that offset and the Canvas reads it, so each drag step redraws the overlay. Preferences
 * are only read; a new height, mode, colour or opacity arrives as a new preferences value and
 * reshapes the drawing on recomposition.
 */
package net.sybetec.readruler.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.sybetec.readruler.data.RulerMode
import net.sybetec.readruler.data.RulerPreferences

/**
 * Nothing is reported back to the caller, so dragging here never changes the stored preferences.
 */
@Composable
fun RulerPreview(
    preferences: RulerPreferences,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The offset is in pixels, not dp, and starts 60 px below the card's top; it lives only as
    // long as this composable stays in composition.
    var previewRulerY by remember { mutableFloatStateOf(60f) }

    // This is recomputed on every recomposition, so a changed rulerHeightDp immediately changes
    // both the drag limit and the drawn slot height.
    val heightPx = with(density) { preferences.rulerHeightDp.dp.toPx() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Visibility,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Live Interactive Preview",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The weighted spacer takes all leftover row width, pushing the drag hint to the far
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Drag bar to test",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                .background(Color(0xFFFCFDFD)) // Near-white page background
                .pointerInput(heightPx) {
                    // Only the vertical component of each drag is used; horizontal movement is
                    // ignored.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // 180f * density.density is the box's 180.dp in pixels, so this must
                        // change together with the height modifier above. At density 2.0 with a 40
                        // dp ruler, the slot top can move from 0 to 360 - 80 = 280 px; a ruler taller
                        // than the box stays at the top.
                        val newY = (previewRulerY + dragAmount.y).coerceIn(0f, ((180f * density.density) - heightPx).coerceAtLeast(0f))
                        previewRulerY = newY
                    }
                }
        ) {
            // Sample document text so the effect of the ruler on the letters is visible
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The sample paragraphs are fixed text with their own colours and line heights, so
                // the overlay can be judged against several lines of realistic body copy.
                Text(
                    text = "Dyslexia Reading Guide & Visual Stress Filter",
                    style = MaterialTheme.typography.titleMedium.copy(color = Color(0xFF0F172A), lineHeight = 22.sp),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Specialized pastel color overlays alleviate Meares-Irlen syndrome, visual crowding, and optical glare. The horizontal reading slot isolates one line at a time, preventing unintentional line skips and letter swimming.",
                    style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF334155), lineHeight = 22.sp, letterSpacing = 0.35.sp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Studies show 80% improvement in tracking speed and comfort with customized pastel tints.",
                    style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF475569), lineHeight = 20.sp),
                )
            }

            // The preference opacity replaces whatever alpha the colour carried, so every layer
            // below starts from the same translucency.
            val composeTint = preferences.tintColor.getComposeColor().copy(alpha = preferences.tintOpacity)
            
            // Being the later child of the Box and matching its size, the Canvas paints over the
            // sample text rather than under it.
            Canvas(modifier = Modifier.matchParentSize()) {
                val w = size.width
                val h = size.height
                // The offset is clamped again at draw time because the drag handler clamps only
                // while dragging. For example, in a 360 px card with the offset at 280 and the
                // ruler grown to 120 px, the slot is drawn at 240 while the stored offset stays
                // 280.
                val rY = previewRulerY.coerceIn(0f, (h - heightPx).coerceAtLeast(0f))
                val rYBottom = rY + heightPx

                when (preferences.mode) {
                    RulerMode.READING_MASK -> {
                        // Top tint region
                        if (rY > 0f) {
                            drawRect(
                                color = composeTint,
                                topLeft = Offset(0f, 0f),
                                size = androidx.compose.ui.geometry.Size(w, rY)
                            )
                        }
                        // Bottom tint region
                        if (rYBottom < h) {
                            drawRect(
                                color = composeTint,
                                topLeft = Offset(0f, rYBottom),
                                size = androidx.compose.ui.geometry.Size(w, h - rYBottom)
                            )
                        }
                        // Optional slot tint
                        if (preferences.slotTintEnabled) {
                            // The slot gets a quarter of the opacity, bounded to 0.05..0.25;
                            // opacity 0.4 gives 0.1, opacity 0.1 gives 0.025 raised to 0.05, and
                            // opacity 1.0 gives 0.25.
                            drawRect(
                                color = composeTint.copy(alpha = (preferences.tintOpacity * 0.25f).coerceIn(0.05f, 0.25f)),
                                topLeft = Offset(0f, rY),
                                size = androidx.compose.ui.geometry.Size(w, heightPx)
                            )
                        }
                        // Guide lines at the slot edges
                        if (preferences.showGuideLines) {
                            // Guide lines are 0.4 more opaque than the tint, capped at 0.95;
                            // opacity 0.3 gives 0.7, while 0.7 would give 1.1 and is capped.
                            val guideLineColor = composeTint.copy(alpha = (preferences.tintOpacity + 0.4f).coerceAtMost(0.95f))
                            // The 3 px stroke is centred on the slot edge, so half of it falls
                            // inside the slot and half outside.
                            drawLine(
                                color = guideLineColor,
                                start = Offset(0f, rY),
                                end = Offset(w, rY),
                                strokeWidth = 3f
                            )
                            drawLine(
                                color = guideLineColor,
                                start = Offset(0f, rYBottom),
                                end = Offset(w, rYBottom),
                                strokeWidth = 3f
                            )
                        }
                    }
                    // In this mode only the slot is tinted, leaving the text above and below it
                    // untouched.
                    RulerMode.HIGHLIGHTER_STRIP -> {
                        // Tinted strip over the reading slot
                        drawRect(
                            color = composeTint,
                            topLeft = Offset(0f, rY),
                            size = androidx.compose.ui.geometry.Size(w, heightPx)
                        )
                        if (preferences.showGuideLines) {
                            // Same alpha rule as in the mask mode, so guide lines look alike
                            // across the two modes.
                            val guideLineColor = composeTint.copy(alpha = (preferences.tintOpacity + 0.4f).coerceAtMost(0.95f))
                            drawLine(
                                color = guideLineColor,
                                start = Offset(0f, rY),
                                end = Offset(w, rY),
                                strokeWidth = 3f
                            )
                            drawLine(
                                color = guideLineColor,
                                start = Offset(0f, rYBottom),
                                end = Offset(w, rYBottom),
                                strokeWidth = 3f
                            )
                        }
                    }
                    // The slot rect is drawn on top of the full-card rect, so the slot shows both
                    // layers blended rather than replacing the first.
                    RulerMode.FULL_TINT -> {
                        // Tint over the whole preview
                        drawRect(
                            color = composeTint,
                            topLeft = Offset(0f, 0f),
                            size = androidx.compose.ui.geometry.Size(w, h)
                        )
                        // Stronger tint over the reading slot
                        drawRect(
                            color = composeTint.copy(alpha = (preferences.tintOpacity + 0.2f).coerceAtMost(0.9f)),
                            topLeft = Offset(0f, rY),
                            size = androidx.compose.ui.geometry.Size(w, heightPx)
                        )
                        if (preferences.showGuideLines) {
                            // Here the guide lines use a fixed translucent black instead of the
                            // tint, as the tinted slot would otherwise hide them against the
                            // tinted background.
                            drawLine(
                                color = Color(0x66000000),
                                start = Offset(0f, rY),
                                end = Offset(w, rY),
                                strokeWidth = 3f
                            )
                            drawLine(
                                color = Color(0x66000000),
                                start = Offset(0f, rYBottom),
                                end = Offset(w, rYBottom),
                                strokeWidth = 3f
                            )
                        }
                    }
                }
            }
        }
    }
}
