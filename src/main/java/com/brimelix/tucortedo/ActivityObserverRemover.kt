/*
 * Detaches a lifecycle observer from the activity when its Compose effect is disposed; with a null
 * activity, disposal does nothing.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.DisposableEffectResult
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver

class ActivityObserverRemover(
    private val activity: FragmentActivity?,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
    }
}
