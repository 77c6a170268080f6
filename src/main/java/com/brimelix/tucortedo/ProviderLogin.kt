/*
 * Sign-in with Google or Apple. Natively, Firebase Auth signs in with the provider and its ID token
 * is exchanged with the backend; without Firebase or an activity, Google runs in the browser
 * instead: the backend issues a ticket for a PKCE challenge, the browser completes the sign-in on
 * the web site and the app polls the ticket with the verifier until the session is ready. An
 * account that does not exist yet (409 REGISTRATION_REQUIRED) opens the register form prefilled
 * from the provider. The running sign-in is kept in providerLoginJob, so it can be cancelled.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileApiResult
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private const val BROWSER_POLL_INTERVAL_MS = 2_000L

internal fun startProviderLogin(
    activity: FragmentActivity?,
    authProviders: List<AuthProviderConfig>,
    firebaseAuth: FirebaseAuth?,
    apiClient: MobileApiClient,
    scope: CoroutineScope,
    user: MutableState<MobileUser?>,
    isLoggingIn: MutableState<Boolean>,
    isProviderLoginInProgress: MutableState<Boolean>,
    isBiometricLoginInProgress: MutableState<Boolean>,
    loginError: MutableState<String?>,
    activeProviderLoginKey: MutableState<String?>,
    googleBrowserAvailable: MutableState<Boolean>,
    context: Context,
    googleBrowserPending: MutableState<Boolean>,
    nativeGoogleFields: MutableState<Map<String, String>>,
    nativeAccountMode: MutableState<String>,
    uiPreferences: SharedPreferences,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    isAcceptingCompliance: MutableState<Boolean>,
    isCompletingOnboarding: MutableState<Boolean>,
    providerLoginJob: MutableState<Job?>,
    providerKey: String,
    useBrowser: Boolean = false,
) {
    if (isLoggingIn.value || isProviderLoginInProgress.value || isBiometricLoginInProgress.value) return
    val native = !useBrowser && firebaseAuth != null && activity != null
    val browser = !native && providerKey == "google" && googleBrowserAvailable.value
    val provider = authProviders.firstOrNull { it.backendKey == providerKey }
    if (!browser && (!native || provider == null)) {
        loginError.value = "Google y Apple no estan disponibles en este dispositivo."
        return
    }
    loginError.value = null
    isProviderLoginInProgress.value = true
    activeProviderLoginKey.value = providerKey
    providerLoginJob.value = scope.launch {
        try {
            val result = if (browser) {
                browserGoogleLogin(apiClient, context, googleBrowserPending)
            } else {
                val idToken = firebaseIdToken(firebaseAuth!!, activity!!, provider!!) ?: run {
                    loginError.value = "No fue posible iniciar sesion con ${provider.label}."
                    return@launch
                }
                apiClient.loginWithProvider(idToken, providerKey)
            }
            val signedIn = result.data
            val grant = result.registrationGrant
            when {
                result.ok && signedIn != null -> applyUserSession(
                    uiPreferences = uiPreferences,
                    savedLanguagePreference = savedLanguagePreference,
                    themePreviewPreference = themePreviewPreference,
                    user = user,
                    isAcceptingCompliance = isAcceptingCompliance,
                    isCompletingOnboarding = isCompletingOnboarding,
                    sessionUser = signedIn,
                )
                result.errorCode == "REGISTRATION_REQUIRED" && grant != null -> {
                    val prefill = apiClient.nativeGoogleRegistration(grant)
                    val fields = prefill.data?.optJSONObject("fields")
                    if (prefill.ok && fields != null) {
                        nativeGoogleFields.value = fields.keys().asSequence().associateWith { fields.optString(it) }
                        nativeAccountMode.value = "register"
                    } else {
                        loginError.value = prefill.error ?: "No fue posible preparar el registro."
                    }
                }
                else -> loginError.value = result.error ?: "No fue posible iniciar sesion."
            }
        } finally {
            // The backend session stands on its own; the provider sign-in is not kept.
            firebaseAuth?.signOut()
            googleBrowserPending.value = false
            isProviderLoginInProgress.value = false
            activeProviderLoginKey.value = null
        }
    }
}

// Null when the user backs out of the provider or it gives no token.
private suspend fun firebaseIdToken(auth: FirebaseAuth, activity: FragmentActivity, provider: AuthProviderConfig): String? =
    try {
        val oauth = OAuthProvider.newBuilder(provider.providerId).setScopes(provider.scopes).build()
        val signedIn = auth.startActivityForSignInWithProvider(activity, oauth).await().user
        signedIn?.getIdToken(true)?.await()?.token?.takeIf { it.isNotBlank() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }

private suspend fun browserGoogleLogin(
    apiClient: MobileApiClient,
    context: Context,
    googleBrowserPending: MutableState<Boolean>,
): MobileApiResult<MobileUser> {
    val verifierBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    val verifier = Base64.encodeToString(verifierBytes, flags)
    val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), flags)
    val started = apiClient.startBrowserGoogleLogin(challenge)
    val ticket = started.data
    if (!started.ok || ticket == null) return MobileApiResult(ok = false, error = started.error)
    val page = NativeAppConfig.WEB_URL.toHttpUrlOrNull()?.newBuilder()
        ?.addQueryParameter("route", "auth/google/browser")
        ?.addQueryParameter("ticket", ticket)
        ?.build()
    if (page == null || !openExternalUrl(context, page.toString())) {
        return MobileApiResult(ok = false, error = "No fue posible abrir el navegador.")
    }
    googleBrowserPending.value = true
    while (true) {
        val polled = apiClient.pollBrowserGoogleLogin(ticket, verifier)
        // ok without a user: the browser sign-in has not finished yet.
        if (!polled.ok || polled.data != null) return polled
        delay(BROWSER_POLL_INTERVAL_MS)
    }
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener(Runnable::run) { task ->
        val error = task.exception
        if (error == null) continuation.resume(task.result) else continuation.resumeWithException(error)
    }
}
