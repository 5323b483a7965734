/*
 * Launches MainActivity with ActivityScenario under an empty compose rule, with the overlay
 * permission faked and the preferences reset before each launch. It finds controls by their text,
 * then checks the stored preferences and the activities and services the screen starts or stops.
 * Writes and service calls happen asynchronously, so the checks wait on the compose rule instead
 * of asserting at once.
 */
package net.sybetec.readruler.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sybetec.readruler.ReadRulerApplication
import net.sybetec.readruler.data.HandleSide
import net.sybetec.readruler.data.RulerMode
import net.sybetec.readruler.data.RulerPreferences
import net.sybetec.readruler.data.TintColor
import net.sybetec.readruler.overlay.ReadRulerOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val repository get() = ReadRulerApplication.instance.preferencesRepository

    /**
     * Reads the current stored value once.
     */
    private fun stored() = runBlocking { repository.preferencesFlow.first() }

    /**
     * prefs runs after the reset and before the launch, so the first screen already shows it.
     */
    private fun launch(canDrawOverlays: Boolean, prefs: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays)
        runBlocking { repository.resetDefaults(); prefs() }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Takes the next started activity, and fails through !! if there is none.
     */
    private fun nextStartedActivity(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    /**
     * Polls through the compose rule until next returns an intent, because the service is started
     * only after an asynchronous write.
     */
    private fun waitFor(next: () -> Intent?): Intent {
        var intent: Intent? = null
        rule.waitUntil { next().also { intent = it } != null }
        return intent!!
    }

    @Test
    fun screenShowsTheTitlePreviewAndStoredSettings() {
        launch(canDrawOverlays = true) {
            repository.setRulerMode(RulerMode.FULL_TINT)
            repository.setRulerHeightDp(120)
        }
        // Waits until the stored mode shows as selected, so the later checks see the stored state.
        rule.waitUntilExactlyOneExists(hasText("Full Screen Tint") and isSelected())
        rule.onNodeWithText("ReadRuler").assertExists()
        rule.onNodeWithText("Live Interactive Preview").assertExists()
        rule.onNodeWithText("Ruler height: 120 dp").assertExists()
        rule.onNodeWithText("100% Offline & Private").assertExists()
        rule.onNodeWithText("Grant Overlay Permission").assertDoesNotExist()
    }

    @Test
    fun withoutPermissionGrantAndSwitchOpenTheOverlaySettings() {
        val scenario = launch(canDrawOverlays = false)
        rule.onNodeWithText("Grant Overlay Permission").performClick()
        val grant = nextStartedActivity(scenario)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:net.sybetec.readruler", grant.dataString)

        // Without permission the switch opens the same settings screen instead of storing the
        // flag.
        rule.onNodeWithText("Reading ruler").performClick()
        val toggle = nextStartedActivity(scenario)
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(grant.filterEquals(toggle))
        rule.waitForIdle()
        assertFalse(stored().isEnabled)

        // Granted in the settings screen: the returning result checks the permission again.
        ShadowSettings.setCanDrawOverlays(true)
        // The activity checks the permission again whatever result code comes back.
        scenario.onActivity { shadowOf(it).receiveResult(toggle, Activity.RESULT_CANCELED, null) }
        rule.onNodeWithText("Grant Overlay Permission").assertDoesNotExist()
    }

    @Test
    fun switchStoresTheFlagAndStartsThenStopsTheOverlay() {
        launch(canDrawOverlays = true)
        rule.onNodeWithText("Reading ruler").performClick()
        // The service is started or stopped only after the flag is stored.
        assertEquals(ReadRulerOverlayService::class.java.name, waitFor { shadowOf(app).nextStartedService }.component!!.className)
        assertTrue(stored().isEnabled)

        // Waits for the switch to show on, so the second click turns the ruler off.
        rule.waitUntilExactlyOneExists(hasText("Reading ruler") and isOn())
        rule.onNodeWithText("Reading ruler").performClick()
        assertEquals(ReadRulerOverlayService::class.java.name, waitFor { shadowOf(app).nextStoppedService }.component!!.className)
        assertFalse(stored().isEnabled)
    }

    @Test
    fun choosingSettingsOnTheScreenStoresThem() {
        launch(canDrawOverlays = true)
        // The column scrolls, so each control is scrolled into view first. Guide lines starts on
        // and Slot tint starts off, so the clicks give false and true.
        for (control in listOf("Highlighter Strip", "Mint", "Left Edge", "Guide lines", "Slot tint")) {
            rule.onNodeWithText(control).performScrollTo().performClick()
        }
        // The sliders in composition order, opacity first and then height, with values in their
        // own units.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        val expected = RulerPreferences(
            mode = RulerMode.HIGHLIGHTER_STRIP, tintColor = TintColor.MINT, handleSide = HandleSide.LEFT,
            showGuideLines = false, slotTintEnabled = true, tintOpacity = 0.5f, rulerHeightDp = 150,
        )
        // Waits because each change is stored asynchronously.
        rule.waitUntil { stored() == expected }
    }
}
