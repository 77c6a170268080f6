/*
 * Decides whether biometric login can be switched on for the signed-in user, returning a localized
 * error text or null on success. It checks the preconditions, asks the device to confirm identity,
 * then asks the server through me() whether the session still belongs to that same user id. Only
 * then does it persist the flag and update both Compose states.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

internal suspend fun checkBiometricLogin(
    activity: FragmentActivity?,
    canUseBiometric: Boolean,
    effectiveUiLanguage: String,
    apiClient: MobileApiClient,
    biometricStore: BiometricCredentialsStore,
    userState: MutableState<MobileUser?>,
    biometricEnabledState: MutableState<Boolean>,
    hasBiometricCredentialsState: MutableState<Boolean>
): String? {
    val expectedUserId = userState.value?.id
    if (expectedUserId == null || activity == null || !canUseBiometric) {
        return deviceSecurityText(effectiveUiLanguage, "unavailable")
    }
    if (!confirmDeviceIdentity(activity)) {
        return deviceSecurityText(effectiveUiLanguage, "unavailable")
    }
    // The signed-in user may have changed while the prompt was shown.
    if (userState.value?.id != expectedUserId) {
        return deviceSecurityText(effectiveUiLanguage, "unavailable")
    }
    val activeSession = apiClient.me()
    // A failed call, or a session for a different id, is reported as expired rather than
    // unavailable.
    if (!activeSession.ok || activeSession.data?.id != expectedUserId) {
        return deviceSecurityText(effectiveUiLanguage, "expired")
    }
    // Checked again because the user may also change while me() is suspended.
    if (userState.value?.id != expectedUserId) {
        return deviceSecurityText(effectiveUiLanguage, "expired")
    }
    // The store and states change only after every check passed; null tells the caller it worked.
    biometricStore.setBiometricLoginEnabled(true)
    biometricEnabledState.value = true
    hasBiometricCredentialsState.value = true
    return null
}
