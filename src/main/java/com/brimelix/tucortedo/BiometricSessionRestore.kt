/*
 * Resumes a kept session after a biometric unlock. It first asks the client to restore the
 * protected session; if that fails, it turns biometric login off in both store and state and sets
 * a fixed error. Otherwise it fetches the user with me() and either applies that session and shows
 * a localized snackbar, or turns biometric login off, stops keeping the session open and shows the
 * server's error or a fallback.
 */
package com.brimelix.tucortedo

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

internal suspend fun restoreBiometricSession(
    apiClient: MobileApiClient,
    biometricStore: BiometricCredentialsStore,
    snackbar: SnackbarHostState,
    isBiometricLoginInProgress: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    hasBiometricCredentials: MutableState<Boolean>,
    loginError: MutableState<String?>,
    uiPreferences: SharedPreferences,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    user: MutableState<MobileUser?>,
    isAcceptingCompliance: MutableState<Boolean>,
    isCompletingOnboarding: MutableState<Boolean>,
    guestLanguagePreference: MutableState<String>
) {
    if (!apiClient.restoreProtectedSession()) {
        isBiometricLoginInProgress.value = false
        biometricEnabled.value = false
        hasBiometricCredentials.value = false
        biometricStore.setBiometricLoginEnabled(false)
        loginError.value = "La sesion protegida ya no esta disponible. Inicia sesion nuevamente."
        return
    }

    val restoredSession = apiClient.me()
    // Cleared as soon as me() returns and before either branch, so the UI stops waiting whether or
    // not a user came back.
    isBiometricLoginInProgress.value = false
    val restoredUser = restoredSession.data
    if (restoredSession.ok && restoredUser != null) {
        applyUserSession(
            uiPreferences,
            savedLanguagePreference,
            themePreviewPreference,
            user,
            isAcceptingCompliance,
            isCompletingOnboarding,
            restoredUser
        )
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after that.
        snackbar.showSnackbar(
            localizeFeedback(user, guestLanguagePreference, savedLanguagePreference, "Sesion iniciada con biometria.")
        )
    } else {
        biometricEnabled.value = false
        hasBiometricCredentials.value = false
        biometricStore.setBiometricLoginEnabled(false)
        // Unlike the early failure path, this branch also stops keeping the session open.
        apiClient.setKeepSessionOpen(false)
        loginError.value = restoredSession.error ?: "No fue posible reanudar la sesion protegida."
    }
}
