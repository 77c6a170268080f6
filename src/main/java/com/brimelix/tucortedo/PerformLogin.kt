/*
 * Signs in with email and password through MobileApiClient and, on success, records whether a
 * restorable session exists, applies the returned user to the shared UI state and shows a
 * localized confirmation, or otherwise puts an error message in loginError.
 */
package com.brimelix.tucortedo

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

internal suspend fun performLogin(
    client: MobileApiClient,
    email: String,
    password: String,
    snackbar: SnackbarHostState,
    isLoggingIn: MutableState<Boolean>,
    loginError: MutableState<String?>,
    hasBiometricCredentials: MutableState<Boolean>,
    uiPreferences: SharedPreferences,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    user: MutableState<MobileUser?>,
    isAcceptingCompliance: MutableState<Boolean>,
    isCompletingOnboarding: MutableState<Boolean>,
    guestLanguagePreference: MutableState<String>,
) {
    // The loading flag is set and any earlier error cleared before the suspending call, so the UI
    // shows progress and no old message.
    isLoggingIn.value = true
    loginError.value = null
    val result = client.login(email, password)
    // The loading flag is cleared on both the success and failure paths, before the result is
    // checked.
    isLoggingIn.value = false
    // Success needs both ok and non-null data, and an ok result with null data goes to the error
    // branch.
    if (result.ok && result.data != null) {
        hasBiometricCredentials.value = client.hasRestorableSession()
        applyUserSession(
            uiPreferences = uiPreferences,
            savedLanguagePreference = savedLanguagePreference,
            themePreviewPreference = themePreviewPreference,
            user = user,
            isAcceptingCompliance = isAcceptingCompliance,
            isCompletingOnboarding = isCompletingOnboarding,
            sessionUser = result.data,
        )
        // applyUserSession runs first, so localizeFeedback sees the new user and saved language
        // when it picks the message language.
        snackbar.showSnackbar(
            localizeFeedback(user, guestLanguagePreference, savedLanguagePreference, "Sesion iniciada."),
        )
    } else {
        // If the client gives no error text, a fixed Spanish fallback message is used.
        loginError.value = result.error ?: "No fue posible iniciar sesion."
    }
}
