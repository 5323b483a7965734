/*
 * Holds all ruler settings as one immutable value whose defaults give the starting state;
 * rulerYPercent is a fraction of screen height, so 0.35 sits about a third of the way down.
 */
package net.sybetec.readruler.data

data class RulerPreferences(
    val isEnabled: Boolean = false,
    val rulerHeightDp: Int = 60,
    val tintColor: TintColor = TintColor.CREAM,
    val tintOpacity: Float = 0.35f,
    val mode: RulerMode = RulerMode.READING_MASK,
    val rulerYPercent: Float = 0.35f, // Reading line position on the screen height
    val handleSide: HandleSide = HandleSide.RIGHT,
    val showGuideLines: Boolean = true,
    val guideLineThicknessDp: Float = 2.0f,
    val slotTintEnabled: Boolean = false
)
