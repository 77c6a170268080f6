/*
 * Shows a lock screen for a signed-in user, with a button that starts a device unlock and another
 * that signs out. The class holds shared MutableState values and reads them while composing, so
 * the buttons and the error line update when the unlock or logout code changes those values.
 * Unlock goes through unlockDevice, which records the user id and lock epoch, sets the busy flag
 * and then hands off to unlockDeviceSession in a coroutine. Sign-out hands the same shared state
 * to logoutCurrentSession, and both buttons stay disabled while the busy flag is set.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable () -> Unit, so an instance can be passed wherever composable content is
 * expected, and every value the screen reads or changes comes in through the constructor.
 */
internal class MobileAppRootLockedContent(
    private val effectiveUiLanguage: String,
    private val activity: FragmentActivity?,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val deviceLocked: MutableState<Boolean>,
    private val pushRegistrationManager: PushRegistrationManager,
    private val guestLanguagePreference: MutableState<String>,
    private val savedLanguagePreference: MutableState<String>,
    private val themePreviewPreference: MutableState<String>,
    private val refreshBiometricState: () -> Unit,
    private val deviceUnlockBusy: MutableState<Boolean>,
    private val user: MutableState<MobileUser?>,
    private val deviceLockEpoch: MutableState<Int>,
    private val deviceUnlockError: MutableState<String?>,
    private val signingOut: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loginError: MutableState<String?>,
    private val isAcceptingCompliance: MutableState<Boolean>,
    private val isCompletingOnboarding: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The column fills the screen with 24dp padding, and its children are centred both ways
        // with 16dp gaps between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TuCorteDO", style = MaterialTheme.typography.headlineMedium)
            // The "locked" key picks the lock message in the effective UI language.
            Text(deviceSecurityText(effectiveUiLanguage, "locked"))
            // The button reads deviceUnlockBusy.value, so it is disabled from the next
            // recomposition after unlockDevice sets the flag and enabled again once some other
            // code clears it.
            Button(
                onClick = {
                    unlockDevice(
                        activity = activity,
                        scope = scope,
                        user = user,
                        deviceLockEpoch = deviceLockEpoch,
                        deviceUnlockBusy = deviceUnlockBusy,
                        deviceUnlockError = deviceUnlockError,
                        apiClient = apiClient,
                        effectiveUiLanguage = effectiveUiLanguage,
                        deviceLocked = deviceLocked,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deviceUnlockBusy.value,
            ) {
                ButtonLabel(effectiveUiLanguage)
            }
            // A blank string means no error, and unlockDevice resets this to "" at the start of
            // each attempt, so an old message goes away when the user retries.
            if (!deviceUnlockError.value.isNullOrBlank()) {
                Text(deviceUnlockError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
            // Sign-out is also disabled while an unlock is in progress, so a logout cannot begin
            // while the unlock coroutine may still write to user and lock state.
            OutlinedButton(
                onClick = {
                    logoutCurrentSession(
                        apiClient = apiClient,
                        scope = scope,
                        signingOut = signingOut,
                        pushRegistrationManager = pushRegistrationManager,
                        refreshBiometricState = refreshBiometricState,
                        snackbar = snackbar,
                        user = user,
                        guestLanguagePreference = guestLanguagePreference,
                        savedLanguagePreference = savedLanguagePreference,
                        themePreviewPreference = themePreviewPreference,
                        loginError = loginError,
                        isAcceptingCompliance = isAcceptingCompliance,
                        isCompletingOnboarding = isCompletingOnboarding,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deviceUnlockBusy.value,
            ) {
                OutlinedButtonLabel(effectiveUiLanguage)
            }
        }
    }
}

// Does nothing unless there is a host activity and a signed-in user.
private fun unlockDevice(
    activity: FragmentActivity?,
    scope: CoroutineScope,
    user: MutableState<MobileUser?>,
    deviceLockEpoch: MutableState<Int>,
    deviceUnlockBusy: MutableState<Boolean>,
    deviceUnlockError: MutableState<String?>,
    apiClient: MobileApiClient,
    effectiveUiLanguage: String,
    deviceLocked: MutableState<Boolean>,
) {
    // Both early returns happen before any state is changed, so a missing activity or user never
    // leaves the busy flag set.
    val host = activity ?: return
    val expected = user.value?.id ?: return
    // The epoch is read when the user taps and is passed along with the live deviceLockEpoch
    // state, so the session code has both the value at the time of the tap and the current one.
    val epoch = deviceLockEpoch.value
    // Busy is set and the old error cleared before the coroutine starts, so the buttons turn off
    // without waiting for the suspending work.
    deviceUnlockBusy.value = true
    deviceUnlockError.value = ""
    // Nothing in this function resets deviceUnlockBusy, because that state is handed to
    // unlockDeviceSession along with the error state.
    scope.launch {
        unlockDeviceSession(
            host = host,
            expectedUserId = expected,
            apiClient = apiClient,
            deviceLockEpoch = epoch,
            effectiveUiLanguage = effectiveUiLanguage,
            user = user,
            deviceLockEpochState = deviceLockEpoch,
            deviceLocked = deviceLocked,
            deviceUnlockError = deviceUnlockError,
            deviceUnlockBusy = deviceUnlockBusy,
        )
    }
}

@Composable
private fun ButtonLabel(lang: String) {
    Text(localizeFeedback(lang, "Desbloquear"))
}

@Composable
private fun OutlinedButtonLabel(lang: String) {
    Text(localizeFeedback(lang, "Cerrar sesion en este dispositivo"))
}
