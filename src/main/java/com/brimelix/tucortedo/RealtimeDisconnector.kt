/*
 * Disconnects the realtime WebSocket client when its Compose effect is disposed; a null client is
 * skipped.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.DisposableEffectResult
import com.brimelix.tucortedo.mobile.RealtimeWebSocketClient

class RealtimeDisconnector(
    private val client: RealtimeWebSocketClient?
) : DisposableEffectResult {
    override fun dispose() {
        client?.disconnect()
    }
}
