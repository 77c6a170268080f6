/*
 * Registers and unregisters this device's push token with the backend through MobileApiClient,
 * keeping a local copy in PushTokenStore. Registration uses a fresh Firebase token when one is
 * available and otherwise the stored one. Unregistration tries the stored token first, and the
 * local copy is cleared only after the server accepts the request or when no token exists.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PushRegistrationManager(
    context: Context,
    private val apiClient: MobileApiClient
) {
    private val appContext = context.applicationContext

    suspend fun registerCurrentDevice(): MobileApiResult<Unit> {
        // A blank value means the Firebase fetch and the stored fallback both gave nothing, so no
        // request is sent.
        val token = resolveToken().trim()
        if (token.isBlank()) {
            return MobileApiResult(ok = false, data = null, error = "No fue posible obtener el token push.")
        }
        // The token is saved before the network call, so a later resolveToken can fall back to it
        // even if registration fails.
        PushTokenStore.save(appContext, token)
        val result = apiClient.registerPushDevice(
            token = token,
            platform = "android",
            deviceName = buildDeviceName(),
            appVersion = "1.2.7"
        )
        if (result.ok) {
            PushTokenStore.save(appContext, token)
        }
        return result
    }

    suspend fun unregisterCurrentDevice(): MobileApiResult<Unit> {
        // The stored token is used first, and a failed Firebase fetch becomes an empty string.
        // With no token at all, the store is cleared and success is returned without contacting
        // the server.
        val token = PushTokenStore.currentToken(appContext)
            ?: runCatching { fetchFirebaseToken() }.getOrDefault("")
        if (token.isBlank()) {
            PushTokenStore.clear(appContext)
            return MobileApiResult(ok = true, data = Unit)
        }
        val result = apiClient.unregisterPushDevice(token)
        if (result.ok) {
            PushTokenStore.clear(appContext)
        }
        return result
    }

    // Prefers a fresh Firebase token and falls back to the stored one.
    private suspend fun resolveToken(): String {
        return runCatching { fetchFirebaseToken() }
            .getOrDefault("")
            .trim()
            .ifBlank { PushTokenStore.currentToken(appContext).orEmpty() }
    }

    private suspend fun fetchFirebaseToken(): String = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!continuation.isActive) {
                        return@addOnCompleteListener
                    }
                    if (task.isSuccessful) {
                        // A null result resumes with an empty string instead of failing.
                        continuation.resume(task.result?.trim().orEmpty())
                    } else {
                        continuation.resumeWithException(task.exception ?: IllegalStateException("No fue posible obtener el token push."))
                    }
                }
        } catch (throwable: Throwable) {
            // Covers exceptions thrown while requesting the token itself, before any listener is
            // attached.
            if (continuation.isActive) {
                continuation.resumeWithException(throwable)
            }
        }
    }

    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.trim()
        val model = Build.MODEL.trim()
        // Blank parts are dropped. For example, a blank manufacturer with model X1 gives X1, and
        // if both are blank the result is Android.
        val composed = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
        return composed.ifBlank { "Android" }
    }
}
