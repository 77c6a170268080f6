/*
 * Keeps one authenticated realtime notification socket open and turns its JSON packets into chat,
 * support-case and session-end callbacks. connect() builds a URL from realtimeConfig, opens the
 * socket and sends the token as the first message once it opens. The listener reports each OkHttp
 * event back to the main-thread handler, so every field is read and written on that one thread.
 * Failed or abnormal closes lead to scheduleReconnect(), which retries with capped backoff. A
 * session-revoked or session-timeout signal, an auth failure, or disconnect() sets flags that stop
 * all later connects.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brimelix.tucortedo.BuildConfig
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Realtime WebSocket client for notifications.
 * Authenticates by sending the configured token in an auth packet once the socket is open.
 */
class RealtimeWebSocketClient(
    private val context: Context,
    private val realtimeConfig: Map<String, Any>,
    private val onSessionTimeout: (() -> Unit)? = null,
    private val onChatUpdated: ((Int, String) -> Unit)? = null,
    private val onSupportCaseUpdated: ((Int, String) -> Unit)? = null
) {
    
    /**
     * SESSION_REVOKED_CLOSE_CODE is in the 4000-4999 range that the WebSocket protocol leaves for
     * applications to define.
     */
    companion object {
        private const val RECONNECT_MIN_MS = 1000L
        private const val RECONNECT_MAX_MS = 15000L
        private const val PING_INTERVAL_MS = 25000L
        private const val SESSION_REVOKED_CLOSE_CODE = 4001
    }
    
    /**
     * All timers and listener callbacks run on this main-looper handler, so the mutable fields
     * below need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var httpClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    
    /**
     * Exponent for the reconnect delay. It is reset to 0 only when the server sends auth.ok.
     */
    private var reconnectAttempt = 0
    private var reconnectRunnable: Runnable? = null
    private var pingRunnable: Runnable? = null
    /**
     * True only between auth.ok and the next close, failure, auth error or session end. The ping
     * timer checks it before each send.
     */
    private var isConnected = false
    /**
     * Once true, connect() and scheduleReconnect() do nothing. Only a later auth.ok clears it, and
     * that can arrive only on a socket that is already open.
     */
    private var authenticationFailed = false
    /**
     * Latches permanently. After a session end or disconnect(), this instance never connects
     * again, so a new session needs a new client.
     */
    private var sessionTerminationHandled = false
    
    /**
     * Initialize and connect to the realtime service.
     */
    fun connect() {
        // A non-null webSocket means a connection is already open or opening, so repeated calls
        // cannot stack a second socket.
        if (webSocket != null || authenticationFailed || sessionTerminationHandled) return

        // Drops any pending backoff retry, so a manual connect() and a timer cannot both open a
        // socket.
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null

        val socketUrl = buildSocketUrl()
        // An unusable configuration is marked as an auth failure, so reconnect attempts are never
        // scheduled for it.
        if (socketUrl.isEmpty()) {
            authenticationFailed = true
            return
        }

        try {
            // One OkHttpClient is reused across reconnects. A read timeout of 0 keeps the idle
            // long-lived socket open, and pingInterval adds protocol-level pings alongside the
            // JSON ping timer.
            if (httpClient == null) {
                httpClient = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
                    .build()
            }

            val request = Request.Builder()
                .url(socketUrl)
                .header("Accept-Language", "es-ES")
                .build()
            // newWebSocket returns at once and connects in the background. The results come back
            // through RealtimeWebSocketListener.
            webSocket = httpClient?.newWebSocket(request, RealtimeWebSocketListener())
        } catch (e: Exception) {
            // Clearing webSocket is required here, because scheduleReconnect() refuses to run
            // while it is non-null.
            webSocket = null
            logDebugError("Unable to create realtime connection", e)
            scheduleReconnect()
        }
    }
    
    /**
     * Disconnect from the realtime service.
     */
    fun disconnect() {
        // Cancels both timers before closing, so neither can fire against the old socket.
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
        pingRunnable?.let { handler.removeCallbacks(it) }
        pingRunnable = null
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        isConnected = false
        // Setting both flags makes this shutdown final: later connect() calls and any delayed
        // listener callbacks are ignored.
        authenticationFailed = true
        sessionTerminationHandled = true
    }
    
    private fun buildSocketUrl(): String {
        // An explicit socket_url wins when it passes normalizeSocketUrl. Otherwise the URL is
        // assembled from port, path and host.
        val explicitUrl = normalizeSocketUrl((realtimeConfig["socket_url"] as? String)?.trim().orEmpty())
        if (explicitUrl.isNotEmpty()) return explicitUrl

        // The port defaults to 9101. A value outside 1..65535 makes the whole URL empty instead of
        // being clamped.
        val safePort = ((realtimeConfig["socket_port"] as? Number)?.toInt() ?: 9101).takeIf { it in 1..65535 } ?: return ""
        // The path gets a leading slash, and one containing CR or LF is rejected. For example,
        // "notifications" becomes "/notifications".
        val safePath = ((realtimeConfig["socket_path"] as? String)?.trim() ?: "/notifications")
            .let { if (it.startsWith("/")) it else "/$it" }
            .takeIf { !it.contains('\r') && !it.contains('\n') }
            ?: return ""
        val safeHost = resolvedHost().takeIf { it.isNotBlank() } ?: if (BuildConfig.DEBUG) {
            Log.w("RealtimeWebSocket", "No socket_host configured. Cannot connect.")
            return ""
        } else {
            return ""
        }
        // Plain ws is chosen only in debug builds for local or private hosts. Every other case
        // uses wss.
        val scheme = if (BuildConfig.DEBUG && isLikelyLocalHost(safeHost)) "ws" else "wss"
        return "$scheme://$safeHost:$safePort$safePath"
    }

    private fun scheduleReconnect() {
        // Each guard stops a duplicate or unwanted retry: a stopped session, a live socket, or a
        // retry already queued.
        if (authenticationFailed || sessionTerminationHandled || webSocket != null || reconnectRunnable != null) return
        // Exponential backoff, multiplied as a double so large attempt counts saturate instead of overflowing
        val delayMs = minOf(RECONNECT_MAX_MS, (2.0.pow(reconnectAttempt) * RECONNECT_MIN_MS).toLong())
        // The delay is computed before the increment, so attempts 0, 1, 2 and 3 wait 1000, 2000,
        // 4000 and 8000 ms. Attempt 4 would give 16000 ms, which is capped to 15000.
        reconnectAttempt++
        val runnable = Runnable {
            // The field is cleared before connect(), so a failing connect() can queue the next
            // retry.
            reconnectRunnable = null
            connect()
        }
        reconnectRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

    private fun handlePacket(packetJson: String) {
        try {
            val packet = JSONObject(packetJson)
            // Unknown or missing types fall through silently. Malformed JSON throws and is only
            // logged.
            when (packet.optString("type", "").trim()) {
                "auth.ok" -> {
                    // auth.ok is the only place that resets the backoff, so a socket that opens
                    // but never authenticates keeps growing its retry delay.
                    authenticationFailed = false
                    isConnected = true
                    reconnectAttempt = 0
                    startPingTimer()
                }
                "auth.error" -> {
                    // Setting the flag before closing means the resulting onClosed or onFailure
                    // will not schedule a reconnect.
                    authenticationFailed = true
                    isConnected = false
                    webSocket?.close(1000, "Auth failed")
                }
                "chat.appointment.updated" -> handleChatUpdate(packet)
                "support.case.updated" -> handleSupportCaseUpdate(packet)
                "session.revoked" -> handleSessionTermination(packet, revoked = true)
                "session.timeout" -> handleSessionTermination(packet, revoked = false)
                "pong" -> Unit
            }
        } catch (e: Exception) {
            logDebugError("Unable to process realtime packet", e)
        }
    }

    private fun handleSessionTermination(packet: JSONObject, revoked: Boolean) {
        // This guard makes the handler run once, even though a revoke can arrive both as a packet
        // and as close code 4001 in onClosing and onClosed.
        if (sessionTerminationHandled) return
        sessionTerminationHandled = true
        authenticationFailed = true
        isConnected = false
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
        pingRunnable?.let { handler.removeCallbacks(it) }
        pingRunnable = null
        webSocket?.close(1000, if (revoked) "Session revoked" else "Session timeout")
        webSocket = null
        // The callback is invoked for both revoke and timeout. The packet argument is not read.
        onSessionTimeout?.invoke()
    }

    private fun handleChatUpdate(packet: JSONObject) {
        val data = packet.optJSONObject("data") ?: return
        // The packet-level id is preferred when it parses above 0, then data.appointment_id, then
        // data.appointmentId. For example, packet id "0" with data appointment_id "42" gives 42.
        val appointmentId = parseInt(
            packet.opt("appointment_id")
                .takeIf { parseInt(it) > 0 }
                ?: data.opt("appointment_id")
                    .takeIf { parseInt(it) > 0 }
                ?: data.opt("appointmentId")
        )
        // The reason defaults to "update" and is cut to 120 characters before it reaches the
        // callback.
        val reason = data.optString("reason", "update").take(120)
        if (appointmentId > 0) {
            onChatUpdated?.invoke(appointmentId, reason)
        }
    }

    private fun handleSupportCaseUpdate(packet: JSONObject) {
        val data = packet.optJSONObject("data") ?: return
        // Four candidate keys are tried in order, and each must parse above 0 before the next one
        // is skipped. A final id of 0 or less suppresses the callback.
        val caseId = parseInt(
            packet.opt("case_id")
                .takeIf { parseInt(it) > 0 }
                ?: data.opt("case_id")
                    .takeIf { parseInt(it) > 0 }
                ?: data.opt("support_case_id")
                    .takeIf { parseInt(it) > 0 }
                ?: data.opt("caseId")
        )
        val reason = data.optString("reason", "update").take(120)
        if (caseId > 0) {
            onSupportCaseUpdated?.invoke(caseId, reason)
        }
    }

    private fun startPingTimer() {
        // Any earlier ping is cancelled, so only one ping chain runs at a time.
        pingRunnable?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            // The check runs when the timer fires, not when it is posted, so a socket that closed
            // during the wait is not pinged.
            if (isConnected && webSocket != null && !sessionTerminationHandled) {
                try {
                    val pingPacket = JSONObject().apply {
                        put("type", "ping")
                    }
                    webSocket?.send(pingPacket.toString())
                    // Each successful send queues the next ping 25000 ms later.
                    startPingTimer()
                } catch (e: Exception) {
                    logDebugError("Unable to send realtime ping", e)
                }
            }
        }
        pingRunnable = runnable
        handler.postDelayed(runnable, PING_INTERVAL_MS)
    }

    /**
     * The token travels inside the first text frame rather than in the request URL or headers.
     */
    private fun authenticateSocket(token: String) {
        try {
            val authPacket = JSONObject().apply {
                put("type", "auth")
                put("token", token)
            }
            webSocket?.send(authPacket.toString())
        } catch (e: Exception) {
            // Setting the flag before close() keeps the close that follows from triggering a
            // reconnect.
            authenticationFailed = true
            logDebugError("Unable to authenticate realtime connection", e)
            webSocket?.close(1000, "Auth failed")
        }
    }

    private fun baseHostFromBaseUrl(): String {
        // Host fallbacks are tried in order: base_url, then api_base_url, then the server URL in
        // NativeAppConfig. Entries that are blank or unparsable are skipped.
        val sources = arrayOf(
            (realtimeConfig["base_url"] as? String)?.trim().orEmpty(),
            (realtimeConfig["api_base_url"] as? String)?.trim().orEmpty(),
            NativeAppConfig.WEB_URL.trim()
        )
        sources.forEach { url ->
            if (url.isBlank()) return@forEach
            val httpUrl = url.toHttpUrlOrNull() ?: return@forEach
            val host = httpUrl.host.trim()
            // Returns from baseHostFromBaseUrl itself, not only from the forEach lambda, so the
            // first usable host wins.
            if (host.isNotBlank()) return host
        }
        return ""
    }

    private fun resolvedHost(): String {
        val configuredHost = (realtimeConfig["socket_host"] as? String)?.trim().orEmpty()
        // A socket_host that fails isValidHost is ignored rather than rejected, so the base URL
        // hosts are used instead.
        if (configuredHost.isNotBlank() && isValidHost(configuredHost)) return configuredHost
        return baseHostFromBaseUrl()
    }

    private fun normalizeSocketUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        // CR or LF anywhere in the URL rejects it outright.
        if (trimmed.isBlank() || trimmed.any { it == '\r' || it == '\n' }) return ""
        return try {
            val uri = URI(trimmed)
            val scheme = when (uri.scheme?.lowercase(Locale.ROOT).orEmpty()) {
                "ws" -> "ws"
                "wss" -> "wss"
                "http" -> "ws"
                "https" -> "wss"
                else -> return ""
            }
            val host = uri.host?.trim().orEmpty()
            // URLs with user info or a fragment are rejected, and so are hosts with characters
            // that isValidHost does not allow.
            if (!isValidHost(host) || uri.userInfo != null || uri.fragment != null) return ""
            // Release builds accept only wss, even when the input scheme was http or ws.
            if (!BuildConfig.DEBUG && scheme != "wss") return ""
            // Even in debug builds, ws is allowed only for hosts that isLikelyLocalHost accepts.
            if (scheme == "ws" && !isLikelyLocalHost(host)) return ""
            val port = when {
                uri.port in 1..65535 -> uri.port
                uri.port == -1 && scheme == "wss" -> 443
                uri.port == -1 -> 80
                else -> return ""
            }
            // An empty path falls back to "/notifications". The query string is kept in its raw,
            // still-encoded form.
            val path = uri.rawPath?.takeIf { it.isNotBlank() } ?: "/notifications"
            val query = uri.rawQuery?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
            "$scheme://$host:$port$path$query"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Numbers are truncated with toInt(), and strings are trimmed and parsed. Anything else,
     * including null or text that is not a number, yields 0, which callers treat as no id.
     */
    private fun parseInt(raw: Any?): Int {
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull() ?: 0
            else -> 0
        }
    }

    private fun isValidHost(host: String): Boolean {
        val value = host.trim()
        // 253 is the longest a DNS name can be.
        if (value.isBlank() || value.length > 253) return false
        if (value.contains('/') || value.contains('@')) return false
        // Colons are allowed so that unbracketed IPv6 forms pass. Letters and digits are tested
        // with Char.isLetterOrDigit(), so non-ASCII ones also pass.
        return value.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == ':' }
    }

    private fun isLikelyLocalHost(host: String): Boolean {
        val normalized = host.trim().lowercase(Locale.ROOT)
        if (normalized == "localhost" || normalized == "::1" || normalized == "127.0.0.1") return true
        // These prefixes cover the 10/8 and 192.168/16 private ranges and mDNS names ending in
        // ".local".
        if (normalized.startsWith("10.") || normalized.startsWith("192.168.") || normalized.endsWith(".local")) return true
        if (!normalized.startsWith("172.")) return false
        val secondOctet = normalized.split('.').getOrNull(1)?.toIntOrNull() ?: return false
        return secondOctet in 16..31
    }

    private fun logDebugError(message: String, error: Throwable) {
        if (BuildConfig.DEBUG) {
            Log.e("RealtimeWebSocket", message, error)
        }
    }

    /**
     * OkHttp calls this listener on its own threads, so each event is sent through current() to
     * the main thread first.
     */
    private inner class RealtimeWebSocketListener : WebSocketListener() {
        // Runs the action on the main thread only if the socket is still the active one
        private fun current(socket: WebSocket, action: () -> Unit) {
            handler.post {
                // Callbacks from a socket that has since been replaced or cleared are dropped, as
                // is everything after a session end.
                if (webSocket === socket && !sessionTerminationHandled) action()
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            current(webSocket) {
                // The token is read when the socket opens, so the value currently in
                // realtimeConfig is the one sent. An empty token closes with 1008, the
                // policy-violation code.
                val token = (realtimeConfig["token"] as? String)?.trim().orEmpty()
                if (token.isNotEmpty()) {
                    authenticateSocket(token)
                } else {
                    authenticationFailed = true
                    webSocket.close(1008, "Missing auth token")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            current(webSocket) { handlePacket(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            current(webSocket) {
                // Only text packets are understood. A binary frame closes the socket with 1003,
                // the unsupported-data code.
                webSocket.close(1003, "Binary payload unsupported")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            current(webSocket) {
                isConnected = false
                // For any other code, the same code is echoed back to complete the closing
                // handshake; a close frame without a code (reported as 1005, which may not be
                // sent) is answered with 1000. Code 4001 ends the session instead.
                if (code == SESSION_REVOKED_CLOSE_CODE) handleSessionTermination(JSONObject(), true)
                else webSocket.close(if (code == 1005) 1000 else code, null)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            current(webSocket) {
                // Code 4001 ends the session for good. The handler has already cleared the socket
                // and both timers.
                if (code == SESSION_REVOKED_CLOSE_CODE) {
                    handleSessionTermination(JSONObject(), true)
                    return@current
                }
                isConnected = false
                pingRunnable?.let { handler.removeCallbacks(it) }
                pingRunnable = null
                this@RealtimeWebSocketClient.webSocket = null
                // A normal close (1000) or an auth failure ends things without a retry. Any other
                // code starts backoff.
                if (code != 1000 && !authenticationFailed) scheduleReconnect()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            current(webSocket) {
                isConnected = false
                pingRunnable?.let { handler.removeCallbacks(it) }
                pingRunnable = null
                this@RealtimeWebSocketClient.webSocket = null
                logDebugError("Realtime connection failed", t)
                // Transport failures retry unless authentication was already marked failed, which
                // also covers disconnect() and session end.
                if (!authenticationFailed) scheduleReconnect()
            }
        }
    }
}
