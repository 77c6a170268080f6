/*
 * Keeps the session snapshot (cookies, CSRF token, realtime token and URL) in the app's private
 * preferences. update merges the given keys, a null value removing its key; every write is
 * committed at once and reports whether it was stored.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context

class SecureSessionStorage(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): Map<String, String?> = preferences.all.mapValues { it.value as? String }

    fun update(snapshot: Map<String, String?>): Boolean {
        val editor = preferences.edit()
        snapshot.forEach { (key, value) -> if (value != null) editor.putString(key, value) else editor.remove(key) }
        return editor.commit()
    }

    fun clear(): Boolean = preferences.edit().clear().commit()

    /**
     * A snapshot exists once the session's cookie list has been stored.
     */
    fun hasSnapshot(): Boolean = preferences.contains(KEY_COOKIES)

    private companion object {
        const val PREFS_NAME = "tucortedo_secure_session"
        const val KEY_COOKIES = "cookies"
    }
}
