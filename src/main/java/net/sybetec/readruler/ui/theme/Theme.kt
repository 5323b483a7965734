package net.sybetec.readruler.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import net.sybetec.readruler.R

/**
 * Takes the same colour resources as the manifest's Theme.ReadRuler; the typography stays the
 * Material default.
 */
@Composable
fun ReadRulerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.primary),
            primaryContainer = colorResource(R.color.primary_container),
            secondary = colorResource(R.color.secondary),
            background = colorResource(R.color.background),
            surface = colorResource(R.color.surface),
        ),
        content = content,
    )
}

// Plain sans-serif with wider letter spacing and line height than the Material defaults, for
// easier reading.
val dyslexiaTypography = Typography(
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 26.sp, lineHeight = 38.sp, letterSpacing = 0.6.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 20.sp, letterSpacing = 1.sp),
)
