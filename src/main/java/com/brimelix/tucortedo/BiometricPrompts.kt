/*
 * The device's own identity check (biometrics or the screen-lock credential) through androidx
 * BiometricPrompt, and the unlock of the lock screen built on it: the prompt must pass and the
 * server session must still belong to the same user before the lock opens.
 */
package com.brimelix.tucortedo

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private const val DEVICE_AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

// onFailure gets the reason to show, or "" when the user backed out of the prompt.
internal fun promptBiometricAuth(activity: FragmentActivity, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
    if (BiometricManager.from(activity).canAuthenticate(DEVICE_AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
        onFailure("La biometria no esta disponible en este dispositivo.")
        return
    }
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_CANCELED
            onFailure(if (cancelled) "" else errString.toString())
        }
    }
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("TuCorteDO")
            .setSubtitle("Confirma tu identidad para continuar.")
            .setAllowedAuthenticators(DEVICE_AUTHENTICATORS)
            .build(),
    )
}

internal suspend fun confirmDeviceIdentity(activity: FragmentActivity): Boolean =
    suspendCancellableCoroutine { continuation ->
        promptBiometricAuth(
            activity,
            { if (continuation.isActive) continuation.resume(true) },
        ) { if (continuation.isActive) continuation.resume(false) }
    }

internal suspend fun unlockDeviceSession(
    host: FragmentActivity,
    expectedUserId: Int,
    apiClient: MobileApiClient,
    deviceLockEpoch: Int,
    effectiveUiLanguage: String,
    user: MutableState<MobileUser?>,
    deviceLockEpochState: MutableState<Int>,
    deviceLocked: MutableState<Boolean>,
    deviceUnlockError: MutableState<String?>,
    deviceUnlockBusy: MutableState<Boolean>,
) {
    try {
        if (!confirmDeviceIdentity(host)) {
            deviceUnlockError.value = deviceSecurityText(effectiveUiLanguage, "unavailable")
            return
        }
        // Signed out, or locked again, while the prompt was up: this attempt no longer applies.
        if (user.value?.id != expectedUserId || deviceLockEpochState.value != deviceLockEpoch) return
        val session = apiClient.me()
        if (!session.ok || session.data?.id != expectedUserId) {
            deviceUnlockError.value = deviceSecurityText(effectiveUiLanguage, "expired")
            return
        }
        if (user.value?.id == expectedUserId && deviceLockEpochState.value == deviceLockEpoch) {
            deviceLocked.value = false
        }
    } finally {
        deviceUnlockBusy.value = false
    }
}
