/*
 * Draws a ruler preview in a Robolectric activity and finds the clear slot by reading tint down
 * one pixel column of the drawn window. It then checks that a downward drag keeps the slot's
 * height and moves its top by most of the drag distance. The empty compose rule only waits and
 * finds nodes, so the activity's setContent must run before slotRows or the node lookup.
 */
package net.sybetec.readruler.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import net.sybetec.readruler.data.RulerPreferences
import net.sybetec.readruler.data.TintColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulerPreviewTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** The clear rows between the two tinted parts at the screen's left edge, inside the preview's border. */
    private fun slotRows(): IntRange {
        rule.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Marks a row as tinted when the red channel at x = 4 is below 0x90.
        val tinted = (0 until view.height).map { Color.red(bitmap.getPixel(4, it)) < 0x90 }
        // Cuts at the last tinted row and finds the last clear row before it; one past that is
        // where the bottom tinted run starts. For rows TTFFTT, lastIndexOf(true) is 5, so the last
        // false in TTFFT is 3 and bottomMask is 4.
        val bottomMask = tinted.subList(0, tinted.lastIndexOf(true)).lastIndexOf(false) + 1
        // In the rows above bottomMask, the slot starts one past the last tinted row; for TTFFTT
        // this gives 2 until 4.
        return tinted.subList(0, bottomMask).lastIndexOf(true) + 1 until bottomMask
    }

    @Test
    fun masksAroundTheSlotAndDraggingMovesIt() {
        activity.setContent {
            RulerPreview(RulerPreferences(tintColor = TintColor.CHARCOAL_DIM, tintOpacity = 0.85f, rulerHeightDp = 40, showGuideLines = false))
        }
        val before = slotRows()
        // With guide lines off, the slot is exactly 40 rows tall.
        assertEquals(40, before.count())

        rule.onNodeWithText("Dyslexia Reading Guide & Visual Stress Filter").performTouchInput {
            down(center)
            // Ten 6 px steps drag 60 px downward in all.
            repeat(10) { moveBy(Offset(0f, 6f)) }
            up()
        }
        val after = slotRows()
        assertEquals(40, after.count())
        // The touch slop takes part of the 60 px.
        assertTrue("slot moved by ${after.first - before.first}", after.first - before.first in 40..60)
    }
}
