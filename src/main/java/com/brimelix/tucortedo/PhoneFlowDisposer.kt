/*
 * Cancels the phone verification flow when its Compose effect is disposed.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.DisposableEffectResult

internal class PhoneFlowDisposer(
    private val phoneFlow: PhoneVerificationFlow
) : DisposableEffectResult {
    override fun dispose() {
        phoneFlow.cancel()
    }
}
