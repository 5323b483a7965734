package net.sybetec.readruler.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences store; every repository made on the same context shares it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "ruler_preferences")
