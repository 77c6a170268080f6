/*
 * Starts and ends the signed-in session in the shared root state. applyUserSession is where every
 * sign-in, consent, onboarding and profile step lands: it takes over the user's language and theme
 * and sets the user, which moves the root to its next screen. logoutCurrentSession unregisters push,
 * signs out on the server (the client drops the local session whatever the answer) and returns to
 * the guest screens.
 */
package com.brimelix.tucortedo

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun applyUserSession(
    uiPreferences: SharedPreferences,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    user: MutableState<MobileUser?>,
    isAcceptingCompliance: MutableState<Boolean>,
    isCompletingOnboarding: MutableState<Boolean>,
    sessionUser: MobileUser,
    persistPreferences: Boolean = true,
) {
    savedLanguagePreference.value = normalizeLanguageCode(sessionUser.uiLanguage)
    if (sessionUser.themePreference == "dark" || sessionUser.themePreference == "light") {
        themePreviewPreference.value = sessionUser.themePreference
    }
    if (persistPreferences) {
        uiPreferences.edit()
            .putString("ui_language", savedLanguagePreference.value)
            .putString("theme_preference", themePreviewPreference.value)
            .apply()
    }
    isAcceptingCompliance.value = false
    isCompletingOnboarding.value = false
    user.value = sessionUser
}

internal fun logoutCurrentSession(
    apiClient: MobileApiClient,
    scope: CoroutineScope,
    signingOut: MutableState<Boolean>,
    pushRegistrationManager: PushRegistrationManager,
    refreshBiometricState: () -> Unit,
    snackbar: SnackbarHostState,
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    loginError: MutableState<String?>,
    isAcceptingCompliance: MutableState<Boolean>,
    isCompletingOnboarding: MutableState<Boolean>,
) {
    if (signingOut.value) return
    signingOut.value = true
    scope.launch {
        try {
            // The device is unregistered while the session that registered it still exists.
            pushRegistrationManager.unregisterCurrentDevice()
            val result = apiClient.logout()
            user.value = null
            loginError.value = null
            isAcceptingCompliance.value = false
            isCompletingOnboarding.value = false
            refreshBiometricState()
            if (!result.ok) {
                showLogoutFeedback(snackbar, result, user, guestLanguagePreference, savedLanguagePreference)
            }
        } finally {
            signingOut.value = false
        }
    }
}
