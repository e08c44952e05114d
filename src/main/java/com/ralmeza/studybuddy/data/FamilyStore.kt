package com.ralmeza.studybuddy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The Preferences DataStore of the app, made once per file and shared by every [FamilyStore] of
 * the process (a second DataStore on the same file is not allowed).
 */
private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

private val Context.dataStore: DataStore<Preferences>
    get() {
        val file = applicationContext.preferencesDataStoreFile("family")
        return stores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }

/**
 * DataStore (Preferences) backed store for [FamilyState], kept as a JSON
 * string. A missing or unreadable value falls back to a default [FamilyState].
 */
class FamilyStore(private val context: Context) {

    /**
     * Unknown JSON fields are skipped, so stored data with extra keys still decodes instead of
     * falling back to the default.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val key = stringPreferencesKey("family_state")

    val state: Flow<FamilyState> = context.dataStore.data.map { prefs ->
        prefs[key]?.let { runCatching { json.decodeFromString(FamilyState.serializer(), it) }.getOrNull() }
            ?: FamilyState()
    }

    suspend fun update(transform: (FamilyState) -> FamilyState) {
        context.dataStore.edit { prefs ->
            val cur = prefs[key]?.let {
                runCatching { json.decodeFromString(FamilyState.serializer(), it) }.getOrNull()
            } ?: FamilyState()
            prefs[key] = json.encodeToString(transform(cur))
        }
    }
}
