/*
 * Links lifecycle start and stop events to the Compose state that controls the device lock and the
 * retained phone verification flow.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brimelix.tucortedo.mobile.MobileUser

/**
 * Al iniciar, ejecuta los callbacks pendientes del flujo de verificación telefónica.
 * Al detenerse, si hay sesión y biometría, conserva el flujo si está ocupado o enviado
 * y marca el bloqueo de dispositivo incrementando su época.
 */
internal class MobileAppRootLifecycleObserver(
    private val phoneFlow: PhoneVerificationFlow,
    private val userState: MutableState<MobileUser?>,
    private val biometricEnabledState: MutableState<Boolean>,
    private val deviceLockEpochState: MutableState<Int>,
    private val deviceLockedState: MutableState<Boolean>
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // Skipped when resumeCallbacks is null, so a start with nothing pending does nothing.
        phoneFlow.resumeCallbacks?.invoke()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Without a signed-in user, or with biometrics turned off, a stop changes nothing.
        if (userState.value != null && biometricEnabledState.value) {
            // Read before the lock is set, this records whether the flow was busy or had already
            // sent a code at the moment the app was stopped.
            phoneFlow.retainForLock = phoneFlow.busy.value || phoneFlow.sent.value
            // Incrementing gives every stop its own value, for example 3 becomes 4. Observers
            // keyed on the epoch therefore react even when deviceLockedState is already true.
            deviceLockEpochState.value = deviceLockEpochState.value + 1
            deviceLockedState.value = true
        }
    }
}
