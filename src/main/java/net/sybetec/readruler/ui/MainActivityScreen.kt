/*
 * Draws the settings screen from a RulerPreferences value and hands each user change to a
 * callback; no state is kept or stored here. The permission notice and grant button appear only
 * while the overlay permission is missing. Rows are built from the enum constants, and a row is
 * selected when its constant equals the stored value. SettingSwitch and Choice make each whole row
 * one clickable control with a role, and their inner Switch and RadioButton only show the state.
 */
package net.sybetec.readruler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.sybetec.readruler.data.HandleSide
import net.sybetec.readruler.data.RulerMode
import net.sybetec.readruler.data.RulerPreferences
import net.sybetec.readruler.data.TintColor
import net.sybetec.readruler.ui.components.RulerPreview
import kotlin.math.roundToInt

/**
 * Each callback receives the newly chosen value, and the caller decides what to store.
 * onToggleEnabled takes no value, so the caller decides what the switch does.
 */
@Composable
fun MainActivityScreen(
    preferences: RulerPreferences,
    hasOverlayPermission: Boolean,
    onRequestOverlayPermission: () -> Unit,
    onToggleEnabled: () -> Unit,
    onRulerHeightChange: (Int) -> Unit,
    onTintColorChange: (TintColor) -> Unit,
    onTintOpacityChange: (Float) -> Unit,
    onRulerModeChange: (RulerMode) -> Unit,
    onHandleSideChange: (HandleSide) -> Unit,
    onShowGuideLinesChange: (Boolean) -> Unit,
    onSlotTintEnabledChange: (Boolean) -> Unit,
) {
    // The Scaffold padding is applied before the scroll, keeping content out from under the top
    // bar. The 16 dp padding after the scroll applies inside the scrolled content.
    Scaffold(topBar = mainTopBar) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!hasOverlayPermission) {
                Text(
                    "ReadRuler draws its ruler over other apps, so it needs permission to display over them.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = onRequestOverlayPermission, content = grantOverlayButtonContent)
            }
            // The Boolean from the switch is dropped; onToggleEnabled works from the caller's own
            // state, for example when it must ask for permission instead of turning the ruler on.
            SettingSwitch("Reading ruler", preferences.isEnabled) { onToggleEnabled() }
            // The preview reads the same preferences as the controls, so each change shows at
            // once.
            RulerPreview(preferences)

            SectionTitle("Ruler mode")
            // One row per constant, in declaration order; adding a constant adds a row with its
            // title and description.
            RulerMode.values().forEach { mode ->
                Choice(mode == preferences.mode, mode.title, mode.description) { onRulerModeChange(mode) }
            }

            SectionTitle("Tint colour")
            TintColor.values().forEach { color ->
                Choice(color == preferences.tintColor, color.title, color.description, color.getComposeColor()) { onTintColorChange(color) }
            }

            // Example: 0.5 shows as 50%.
            Text("Tint opacity: ${(preferences.tintOpacity * 100).roundToInt()}%", style = MaterialTheme.typography.titleMedium)
            // Every step of a drag calls the callback. The range 0.1 to 0.85 matches the range the
            // repository clamps to.
            Slider(value = preferences.tintOpacity, onValueChange = onTintOpacityChange, valueRange = 0.1f..0.85f)
            Text("Ruler height: ${preferences.rulerHeightDp} dp", style = MaterialTheme.typography.titleMedium)
            Slider(
                value = preferences.rulerHeightDp.toFloat(),
                onValueChange = { onRulerHeightChange(it.roundToInt()) },
                valueRange = 24f..200f,
            )

            SectionTitle("Handle side")
            // Handle sides show a title only, with no description.
            HandleSide.values().forEach { side ->
                Choice(side == preferences.handleSide, side.title) { onHandleSideChange(side) }
            }

            // These switches pass the new Boolean straight through, unlike the ruler switch above.
            SettingSwitch("Guide lines", preferences.showGuideLines, onShowGuideLinesChange)
            SettingSwitch("Slot tint", preferences.slotTintEnabled, onSlotTintEnabledChange)
            Card(content = privacyCardContent)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Section titles use the theme's primary colour.
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch form one control for screen readers.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // With a null onCheckedChange the Switch is not a separate click target; toggleable on the
        // row passes the inverted value to onCheckedChange.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun Choice(selected: Boolean, title: String, description: String? = null, swatch: Color? = null, onClick: () -> Unit) {
    // selectable calls onClick even when the row is already selected, so the same value can be
    // sent again.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Display only; the row's selectable handles the click.
        RadioButton(selected = selected, onClick = null)
        if (swatch != null) {
            Box(
                Modifier
                    .padding(start = 8.dp)
                    .size(24.dp)
                    .background(swatch, CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            )
        }
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // Rows without a description show the title alone.
            if (description != null) {
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
