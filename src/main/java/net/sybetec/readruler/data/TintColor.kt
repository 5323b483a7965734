/*
 * Defines the selectable tint colors, each stored as an opaque ARGB hex value with an id for
 * storage and text for display. The helpers turn that value into a Compose Color, a packed color
 * int, or an int whose alpha is replaced by a chosen opacity; fromId maps ids back, defaulting to
 * CREAM.
 */
package net.sybetec.readruler.data

import androidx.compose.ui.graphics.Color

enum class TintColor(
    val id: String,
    val title: String,
    val colorHex: Long,
    val description: String
) {
    ROSE(
        id = "rose",
        title = "Rose",
        colorHex = 0xFFFFD1DC,
        description = "Warm peach-rose: alleviates visual glare and text swimming"
    ),
    MINT(
        id = "mint",
        title = "Mint",
        colorHex = 0xFFC8E6C9,
        description = "Calm soft green: reduces high-contrast sharpness and eye strain"
    ),
    CREAM(
        id = "cream",
        title = "Cream",
        colorHex = 0xFFFFF3CD,
        description = "Warm parchment: classic low-stress reading tone for paper feel"
    ),
    SKY_BLUE(
        id = "sky_blue",
        title = "Sky Blue",
        colorHex = 0xFFBBDEFB,
        description = "Cool tranquil blue: stabilizes perceived font movement & line skips"
    ),
    SOFT_AMBER(
        id = "soft_amber",
        title = "Soft Amber",
        colorHex = 0xFFFFE0B2,
        description = "Gentle warm amber: filters harsh blue wavelengths and improves focus"
    ),
    CHARCOAL_DIM(
        id = "charcoal_dim",
        title = "Dim Focus",
        colorHex = 0xFF334155,
        description = "Neutral slate mask: blocks out distractions around current line"
    );

    fun getComposeColor(): Color = Color(colorHex)
    
    /**
     * toInt keeps the low 32 bits, so 0xFFFFF3CD becomes a negative Int with the same ARGB bits.
     */
    fun getArgbInt(): Int = colorHex.toInt()

    fun withAlpha(opacity: Float): Int {
        // Opacity is clamped, then scaled and truncated: the default 0.35 gives 89 (0x59), so
        // CREAM becomes 0x59FFF3CD.
        val alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()
        val rgb = getArgbInt() and 0x00FFFFFF
        return (alpha shl 24) or rgb
    }

    companion object {
        fun fromId(id: String?): TintColor = values().find { it.id.equals(id, ignoreCase = true) } ?: CREAM
    }
}
