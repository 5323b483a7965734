/*
 * Runs RulerPreferencesRepository against the real DataStore on the Robolectric application
 * context. It checks that values persist, that values out of range are clamped both on write and
 * on read, that resetDefaults restores the defaults, the fromId fallbacks and the withAlpha colour
 * packing.
 */
package net.sybetec.readruler.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulerPreferencesRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = RulerPreferencesRepository(context)

    @Test
    fun everySetterIsReadBackByANewRepository() = runBlocking {
        // Reset first so that no earlier write changes the outcome.
        repository.resetDefaults()
        repository.setEnabled(true)
        repository.setRulerHeightDp(120)
        repository.setTintColor(TintColor.SKY_BLUE)
        repository.setTintOpacity(0.6f)
        repository.setRulerMode(RulerMode.HIGHLIGHTER_STRIP)
        repository.setRulerYPercent(0.5f)
        repository.setHandleSide(HandleSide.LEFT)
        repository.setShowGuideLines(false)
        repository.setSlotTintEnabled(true)
        val expected = RulerPreferences(
            isEnabled = true, rulerHeightDp = 120, tintColor = TintColor.SKY_BLUE, tintOpacity = 0.6f,
            mode = RulerMode.HIGHLIGHTER_STRIP, rulerYPercent = 0.5f, handleSide = HandleSide.LEFT,
            showGuideLines = false, slotTintEnabled = true,
        )
        // A second repository on the same context reads the same store, so this proves the values
        // were written, not only cached.
        assertEquals(expected, RulerPreferencesRepository(context).preferencesFlow.first())
    }

    @Test
    fun valuesOutOfRangeAreClampedOnWriteAndOnRead() = runBlocking {
        // Below and above the ranges: 0.05 becomes 0.1, 10 becomes 24, and 1.5 becomes 0.95.
        repository.setTintOpacity(0.05f)
        repository.setRulerHeightDp(10)
        repository.setRulerYPercent(1.5f)
        val stored = context.dataStore.data.first()
        assertEquals(0.1f, stored[floatPreferencesKey("tint_opacity")])
        assertEquals(24, stored[intPreferencesKey("ruler_height_dp")])
        assertEquals(0.95f, stored[floatPreferencesKey("ruler_y_percent")])

        // Writes straight to the store under the repository's own keys, skipping its setters, so
        // the clamping on read can be checked: 300 gives 200, 2 gives 0.85, and a thickness of 0
        // gives 1.0.
        context.dataStore.edit {
            it[intPreferencesKey("ruler_height_dp")] = 300
            it[floatPreferencesKey("tint_opacity")] = 2f
            it[floatPreferencesKey("guideline_thickness")] = 0f
        }
        val read = repository.preferencesFlow.first()
        assertEquals(200, read.rulerHeightDp)
        assertEquals(0.85f, read.tintOpacity)
        assertEquals(1.0f, read.guideLineThicknessDp)
    }

    @Test
    fun resetDefaultsBringsBackTheDefaultsWithTheRulerOff() = runBlocking {
        repository.setEnabled(true)
        repository.setRulerMode(RulerMode.FULL_TINT)
        repository.resetDefaults()
        // The defaults include isEnabled false, which is how a reset also ends a running ruler.
        assertEquals(RulerPreferences(), repository.preferencesFlow.first())
    }

    @Test
    fun unknownIdsFallBackAndCaseIsIgnored() {
        // Unknown, null and empty ids fall back to each enum's default, and matching ignores case.
        assertEquals(TintColor.CREAM, TintColor.fromId("purple"))
        assertEquals(RulerMode.READING_MASK, RulerMode.fromId(null))
        assertEquals(HandleSide.RIGHT, HandleSide.fromId(""))
        assertEquals(TintColor.SOFT_AMBER, TintColor.fromId("Soft_Amber"))
        assertEquals(RulerMode.FULL_TINT, RulerMode.fromId("FULL_TINT"))
        assertEquals(HandleSide.LEFT, HandleSide.fromId("LEFT"))
    }

    @Test
    fun withAlphaReplacesTheAlphaAndClampsTheOpacity() {
        // The alpha byte is the opacity times 255: 0.35 gives 89, which is 0x59. 1.7 is clamped to
        // 1 (0xFF) and -0.2 to 0, and the RGB part stays the same.
        assertEquals(0x59FFF3CD, TintColor.CREAM.withAlpha(0.35f))
        assertEquals(0xFFC8E6C9.toInt(), TintColor.MINT.withAlpha(1.7f))
        assertEquals(0x00334155, TintColor.CHARCOAL_DIM.withAlpha(-0.2f))
    }
}
