/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging):
 * the real token comes from Google's servers, which can't be reached here. This one hands out one
 * random token per installation, kept in the app's private preferences. Like Firebase, which gets
 * the application from its init provider, it needs no set-up call: it takes the running
 * application from the framework.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = try {
            Tasks.forResult(installationToken())
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    @Synchronized
    private fun installationToken(): String {
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val preferences = application.getSharedPreferences("tucortedo_fcm_standin", Context.MODE_PRIVATE)
        return preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("token", it).commit()
        }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
