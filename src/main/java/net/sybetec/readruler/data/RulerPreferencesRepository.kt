/*
 * Stores and reads the ruler's settings through the preferences DataStore reached from the given
 * context. Reads go through one flow that maps each stored snapshot into a RulerPreferences value,
 * filling in defaults for missing keys and clamping numbers into range. Each setter is a suspend
 * call that writes one key in its own edit transaction, and the flow then emits the updated
 * snapshot.
 */
package net.sybetec.readruler.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RulerPreferencesRepository(private val context: Context) {

    /**
     * These string names are the keys stored on disk, so renaming one makes earlier saved values
     * unreadable.
     */
    private object Keys {
        val IS_ENABLED = booleanPreferencesKey("is_enabled")
        val RULER_HEIGHT_DP = intPreferencesKey("ruler_height_dp")
        val TINT_COLOR_ID = stringPreferencesKey("tint_color_id")
        val TINT_OPACITY = floatPreferencesKey("tint_opacity")
        val RULER_MODE = stringPreferencesKey("ruler_mode")
        val RULER_Y_PERCENT = floatPreferencesKey("ruler_y_percent")
        val HANDLE_SIDE = stringPreferencesKey("handle_side")
        val SHOW_GUIDELINES = booleanPreferencesKey("show_guidelines")
        val GUIDELINE_THICKNESS = floatPreferencesKey("guideline_thickness")
        val SLOT_TINT_ENABLED = booleanPreferencesKey("slot_tint_enabled")
    }

    /**
     * Clamping here also covers values stored outside the range, so a stored height of 300 comes
     * out as 200, and a missing opacity comes out as 0.35.
     */
    val preferencesFlow: Flow<RulerPreferences> = context.dataStore.data.map { prefs ->
        RulerPreferences(
            isEnabled = prefs[Keys.IS_ENABLED] ?: false,
            rulerHeightDp = (prefs[Keys.RULER_HEIGHT_DP] ?: 60).coerceIn(24, 200),
            tintColor = TintColor.fromId(prefs[Keys.TINT_COLOR_ID]),
            tintOpacity = (prefs[Keys.TINT_OPACITY] ?: 0.35f).coerceIn(0.1f, 0.85f),
            mode = RulerMode.fromId(prefs[Keys.RULER_MODE]),
            rulerYPercent = (prefs[Keys.RULER_Y_PERCENT] ?: 0.35f).coerceIn(0.05f, 0.95f),
            handleSide = HandleSide.fromId(prefs[Keys.HANDLE_SIDE]),
            showGuideLines = prefs[Keys.SHOW_GUIDELINES] ?: true,
            guideLineThicknessDp = (prefs[Keys.GUIDELINE_THICKNESS] ?: 2.0f).coerceIn(1.0f, 5.0f),
            slotTintEnabled = prefs[Keys.SLOT_TINT_ENABLED] ?: false,
        )
    }

    suspend fun setEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.IS_ENABLED] = enabled }
    }

    suspend fun setRulerHeightDp(heightDp: Int) {
        // The write uses the same range as the read, so 10 is saved as 24.
        context.dataStore.edit { it[Keys.RULER_HEIGHT_DP] = heightDp.coerceIn(24, 200) }
    }

    suspend fun setTintColor(color: TintColor) {
        context.dataStore.edit { it[Keys.TINT_COLOR_ID] = color.id }
    }

    suspend fun setTintOpacity(opacity: Float) {
        context.dataStore.edit { it[Keys.TINT_OPACITY] = opacity.coerceIn(0.1f, 0.85f) }
    }

    suspend fun setRulerMode(mode: RulerMode) {
        context.dataStore.edit { it[Keys.RULER_MODE] = mode.id }
    }

    suspend fun setRulerYPercent(yPercent: Float) {
        context.dataStore.edit { it[Keys.RULER_Y_PERCENT] = yPercent.coerceIn(0.05f, 0.95f) }
    }

    suspend fun setHandleSide(side: HandleSide) {
        context.dataStore.edit { it[Keys.HANDLE_SIDE] = side.id }
    }

    suspend fun setShowGuideLines(show: Boolean) {
        context.dataStore.edit { it[Keys.SHOW_GUIDELINES] = show }
    }

    suspend fun setSlotTintEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.SLOT_TINT_ENABLED] = enabled }
    }

    suspend fun resetDefaults() {
        // Clearing removes every key, so the flow's next emission falls back to each default, such
        // as a height of 60 and guidelines shown.
        context.dataStore.edit { it.clear() }
    }
}
