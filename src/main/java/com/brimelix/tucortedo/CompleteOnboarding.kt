/*
 * Asks the server to finish onboarding and reports the outcome through a snackbar. A busy flag is
 * raised around the network call. A failed or empty result shows the server's error, or a Spanish
 * fallback when it has none. A success hands the returned user to applyUserSession before showing
 * a confirmation.
 */
package com.brimelix.tucortedo

import android.content.SharedPreferences

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

suspend fun completeOnboarding(
    apiClient: MobileApiClient,
    snackbar: SnackbarHostState,
    isCompletingOnboarding: MutableState<Boolean>,
    uiPreferences: SharedPreferences,
    savedLanguagePreference: MutableState<String>,
    themePreviewPreference: MutableState<String>,
    user: MutableState<MobileUser?>,
    isAcceptingCompliance: MutableState<Boolean>,
    guestLanguagePreference: MutableState<String>,
) {
    isCompletingOnboarding.value = true
    val result = apiClient.completeOnboarding()
    // The flag is cleared as soon as the call returns, before either branch, so the failure path
    // also leaves it false.
    isCompletingOnboarding.value = false

    // A response with ok true but null data is treated as a failure too.
    if (!result.ok || result.data == null) {
        snackbar.showSnackbar(
            localizeFeedback(
                user,
                guestLanguagePreference,
                savedLanguagePreference,
                result.error ?: "No fue posible completar el onboarding.",
            ),
        )
        return
    }

    // result.data is non-null below because the check above has already returned on missing data.
    applyUserSession(
        uiPreferences = uiPreferences,
        savedLanguagePreference = savedLanguagePreference,
        themePreviewPreference = themePreviewPreference,
        user = user,
        isAcceptingCompliance = isAcceptingCompliance,
        isCompletingOnboarding = isCompletingOnboarding,
        sessionUser = result.data,
    )
    // This runs after applyUserSession, so localizeFeedback receives the user state as just
    // updated.
    snackbar.showSnackbar(
        localizeFeedback(
            user,
            guestLanguagePreference,
            savedLanguagePreference,
            "Onboarding completado.",
        ),
    )
}
