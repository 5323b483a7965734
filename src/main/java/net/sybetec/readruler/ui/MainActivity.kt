/*
 * Shows the settings screen for the reading ruler overlay and passes each setting change on to the
 * preferences repository. The screen reads preferences as a flow, starting from defaults. Each
 * callback launches a coroutine that writes one setting. Overlay permission is kept in Compose
 * state and is rechecked on create, on resume and after the system permission screen returns, so
 * the screen recomposes when it changes.
 */
package net.sybetec.readruler.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.sybetec.readruler.ReadRulerApplication
import net.sybetec.readruler.data.RulerPreferences
import net.sybetec.readruler.overlay.ReadRulerOverlayService
import net.sybetec.readruler.ui.theme.ReadRulerTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it from checkPermission recomposes the screen.
     */
    private var hasOverlayPermission by mutableStateOf(false)

    /**
     * Registered as a field initializer so that registration happens before the activity starts.
     * The result code is ignored and the permission is read again instead.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkPermission() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPermission()
        setContent {
            ReadRulerTheme {
                val repo = (application as ReadRulerApplication).preferencesRepository
                // RulerPreferences() is shown until the flow emits its first stored value.
                val preferences by repo.preferencesFlow.collectAsStateWithLifecycle(RulerPreferences())
                val scope = rememberCoroutineScope()

                MainActivityScreen(
                    preferences = preferences,
                    hasOverlayPermission = hasOverlayPermission,
                    onRequestOverlayPermission = { requestOverlayPermission() },
                    onToggleEnabled = {
                        if (!hasOverlayPermission) {
                            // Without permission, the toggle opens the permission page and leaves
                            // the stored flag unchanged.
                            requestOverlayPermission()
                        } else {
                            // Negates the value from the latest recomposition, so a tap flips what
                            // the screen currently shows.
                            val newEnabled = !preferences.isEnabled
                            scope.launch {
                                repo.setEnabled(newEnabled)
                                // The service starts or stops only after the new flag has been
                                // saved, in the same coroutine.
                                if (newEnabled) ReadRulerOverlayService.start(this@MainActivity)
                                else ReadRulerOverlayService.stop(this@MainActivity)
                            }
                        }
                    },
                    onRulerHeightChange = { h -> scope.launch { repo.setRulerHeightDp(h) } },
                    onTintColorChange = { c -> scope.launch { repo.setTintColor(c) } },
                    onTintOpacityChange = { o -> scope.launch { repo.setTintOpacity(o) } },
                    onRulerModeChange = { m -> scope.launch { repo.setRulerMode(m) } },
                    onHandleSideChange = { s -> scope.launch { repo.setHandleSide(s) } },
                    onShowGuideLinesChange = { g -> scope.launch { repo.setShowGuideLines(g) } },
                    onSlotTintEnabledChange = { t -> scope.launch { repo.setSlotTintEnabled(t) } },
                )
            }
        }
    }

    /**
     * The user may grant permission from system settings while the activity is in the background.
     */
    override fun onResume() { super.onResume(); checkPermission() }
    private fun checkPermission() { hasOverlayPermission = Settings.canDrawOverlays(this) }
    private fun requestOverlayPermission() {
        // The package URI opens the overlay permission page for this app.
        overlayPermissionLauncher.launch(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        )
    }
}
