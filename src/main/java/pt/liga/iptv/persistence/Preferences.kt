package pt.liga.iptv.persistence

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pt.liga.iptv.backup.BackupPreferencesV1

/** The one DataStore of the app's preferences, a single instance per process. */
val Context.ligaPreferences by preferencesDataStore(name = "liga_preferences")

/**
 * Small user preferences via Jetpack DataStore Preferences.
 */
class Preferences(context: Context) {

    private val store = context.ligaPreferences

    val lastSource: Flow<String> = store.data.map { it[LAST_SOURCE] ?: "" }
    val hideAdult: Flow<Boolean> = store.data.map { it[HIDE_ADULT] ?: false }
    /**
     * Resume is on until first set, unlike hideAdult.
     */
    val resumePlayback: Flow<Boolean> = store.data.map { it[RESUME] ?: true }
    /**
     * User-defined default EPG URL. Empty = none configured.
     */
    val defaultEpgUrl: Flow<String> = store.data.map { it[DEFAULT_EPG_URL] ?: "" }

    suspend fun selectSource(id: String) {
        store.edit { it[LAST_SOURCE] = id }
    }

    suspend fun setHideAdult(value: Boolean) {
        store.edit { it[HIDE_ADULT] = value }
    }

    suspend fun setResume(value: Boolean) {
        store.edit { it[RESUME] = value }
    }

    /** Sets the default EPG URL, trimmed. A blank value clears it. */
    suspend fun setDefaultEpgUrl(value: String) {
        // A whitespace-only value is stored as empty, which reads back as no EPG URL.
        store.edit { it[DEFAULT_EPG_URL] = value.trim() }
    }

    /**
     * Restores the backed-up preferences in a single DataStore transaction, after checking that the
     * stored strings stay within bounded lengths.
     */
    suspend fun applyRestoredBackup(prefs: BackupPreferencesV1) {
        // Throws IllegalArgumentException before the edit starts, so an oversized backup changes
        // no stored preference.
        require(prefs.lastSource.length <= 256 && prefs.defaultEpgUrl.length <= 65_536)
        // One edit writes all four keys together, so readers never see old and restored values
        // mixed.
        store.edit {
            it[LAST_SOURCE] = prefs.lastSource
            it[HIDE_ADULT] = prefs.hideAdult
            it[RESUME] = prefs.resumePlayback
            it[DEFAULT_EPG_URL] = prefs.defaultEpgUrl
        }
    }

    private companion object {
        /**
         * Renaming a key loses its saved value.
         */
        val LAST_SOURCE = stringPreferencesKey("last_source")
        val HIDE_ADULT = booleanPreferencesKey("hide_adult")
        val RESUME = booleanPreferencesKey("resume_playback")
        val DEFAULT_EPG_URL = stringPreferencesKey("default_epg_url")
    }
}
