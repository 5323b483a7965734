/*
 * Builds reusable pieces of the main screen as composable values: a centered two-line title inside
 * a top app bar, the text label for the overlay permission button, and a card row about privacy.
 * Private composables do the drawing, and internal lambda values wrap them with RowScope or
 * ColumnScope receivers, so they fit slot parameters of those shapes.
 */
package net.sybetec.readruler.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sybetec.readruler.ui.theme.dyslexiaTypography

/**
 * Stacks the app name over a smaller subtitle, both centered horizontally, using
 * dyslexiaTypography instead of MaterialTheme.typography.
 */
@Composable
private fun TopBarTitle() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("ReadRuler", style = dyslexiaTypography.headlineMedium)
        // The subtitle is tinted onSurfaceVariant so it reads as secondary to the name above it.
        Text("TintGlide Dyslexia Guide", style = dyslexiaTypography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Top app bar of the main screen, drawn on the surface color.
internal val mainTopBar: @Composable () -> Unit = {
    CenterAlignedTopAppBar(
        title = { TopBarTitle() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}

// Label of the button that asks for the overlay permission.
internal val grantOverlayButtonContent: @Composable RowScope.() -> Unit = {
    Text("Grant Overlay Permission")
}

/**
 * Lays out a shield icon beside a two-line text block, all inside 14 dp of padding.
 */
@Composable
private fun PrivacyCard() {
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes accessibility services skip the icon, and the title text
        // carries its meaning.
        Icon(Icons.Outlined.Security, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        // The 10 dp gap keeps the 22 dp icon from touching the text.
        Spacer(Modifier.width(10.dp))
        // Start alignment keeps both text lines flush left against the icon.
        Column(horizontalAlignment = Alignment.Start) {
            Text("100% Offline & Private", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
            Text("No internet permission. Zero telemetry. No battery drain when idle. Your reading remains entirely private on your device.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Content of the privacy card.
internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
    PrivacyCard()
}
