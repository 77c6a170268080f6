/*
 * Holds the state of one SMS verification attempt, mostly as Compose mutableStateOf holders so the
 * UI recomposes when they change. The retained FirebaseAuth and the resume callback are plain
 * fields. cancel is the single place that returns everything to its starting values.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential

// Estado del flujo de verificación por SMS. cancel reinicia todo el estado,
// invalida la generación en curso y cierra la sesión de Firebase retenida.
internal class PhoneVerificationFlow {
    var resumeCallbacks: (() -> Unit)? = null
    var retainForLock: Boolean = false
    var auth: FirebaseAuth? = null
    val busy = mutableStateOf(false)
    val sent = mutableStateOf(false)
    val verified = mutableStateOf(false)
    val phone = mutableStateOf("")
    val code = mutableStateOf("")
    val verificationId = mutableStateOf("")
    val automatic = mutableStateOf<PhoneAuthCredential?>(null)
    val status = mutableStateOf("")
    val generation = mutableStateOf(0)
    val backendRetry = mutableStateOf(false)
    /**
     * Epoch-style Long values where 0L is both the initial value and what cancel restores.
     */
    val deadline = mutableStateOf(0L)
    val cooldownUntil = mutableStateOf(0L)
    val codeExpires = mutableStateOf(0L)
    val confirmedUntil = mutableStateOf(0L)

    fun cancel() {
        // Incremented rather than reset, so the value after cancel always differs from every
        // earlier one.
        generation.value += 1
        busy.value = false
        sent.value = false
        verified.value = false
        phone.value = ""
        code.value = ""
        verificationId.value = ""
        automatic.value = null
        status.value = ""
        backendRetry.value = false
        deadline.value = 0L
        cooldownUntil.value = 0L
        codeExpires.value = 0L
        confirmedUntil.value = 0L
        retainForLock = false
        resumeCallbacks = null
        // Sign-out must run before auth is cleared, or the retained instance would be dropped
        // without being signed out.
        if (auth != null) auth?.signOut()
        auth = null
    }
}

// The root's flow (the one MobileAppRootLifecycleObserver keeps across a lock), handed to SecurityTab;
// null where no root provides one.
internal val LocalPhoneVerificationFlow = staticCompositionLocalOf<PhoneVerificationFlow?> { null }
