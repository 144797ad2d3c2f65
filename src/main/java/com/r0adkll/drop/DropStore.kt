/*
 * Keeps two independent records in one private SharedPreferences file: a JSON-encoded SavedUpdate
 * under one key, and a session stored as two plain strings. Writes use apply, so they reach disk
 * asynchronously while later reads see the new values at once.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Persists the session token and the in-flight [SavedUpdate] across launches
 * as small JSON blobs behind a private SharedPreferences file.
 */
internal class DropStore(context: Context) {
    private val preferences = context.getSharedPreferences("com.r0adkll.drop", Context.MODE_PRIVATE)

    fun load(): SavedUpdate? {
        val raw = preferences.getString(KEY, null) ?: return null
        // A blob that no longer decodes is treated as absent rather than throwing, so a bad entry
        // only costs the saved update.
        return runCatching { JSON.decodeFromString(SavedUpdate.serializer(), raw) }.getOrNull()
    }

    fun save(saved: SavedUpdate) {
        preferences.edit().putString(KEY, JSON.encodeToString(SavedUpdate.serializer(), saved)).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    fun loadSession(): SavedSession? {
        val token = preferences.getString(SESSION_TOKEN, null) ?: return null
        // If either half is missing, no session is returned, so a lone token is never used without
        // its login.
        val login = preferences.getString(SESSION_LOGIN, null) ?: return null
        return SavedSession(token, login)
    }

    fun saveSession(session: SavedSession) {
        preferences.edit()
            .putString(SESSION_TOKEN, session.token)
            .putString(SESSION_LOGIN, session.login)
            .apply()
    }

    fun clearSession() {
        preferences.edit()
            .remove(SESSION_TOKEN)
            .remove(SESSION_LOGIN)
            .apply()
    }

    private companion object {
        const val KEY = "saved_update"
        const val SESSION_TOKEN = "session_token"
        const val SESSION_LOGIN = "session_login"
        // Tolerate stored fields this build doesn't know about.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
