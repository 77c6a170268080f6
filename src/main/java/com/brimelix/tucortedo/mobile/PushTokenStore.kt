/*
 * Persists a single push token in private SharedPreferences. The value is trimmed on both write
 * and read, so callers never get surrounding whitespace or a blank token.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.content.SharedPreferences

object PushTokenStore {
    private const val PREFS_NAME = "tucortedo_push_notifications"
    private const val KEY_PUSH_TOKEN = "push_token"

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun currentToken(context: Context): String? {
        return preferences(context)
            .getString(KEY_PUSH_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    fun save(context: Context, token: String) {
        val normalized = token.trim()
        // A blank token clears the stored value instead of being saved, so currentToken then
        // returns null.
        if (normalized.isBlank()) {
            clear(context)
            return
        }
        preferences(context).edit().putString(KEY_PUSH_TOKEN, normalized).apply()
    }

    fun clear(context: Context) {
        preferences(context).edit().remove(KEY_PUSH_TOKEN).apply()
    }
}
