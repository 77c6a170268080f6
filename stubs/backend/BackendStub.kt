/*
 * Stand-in for the TuCorteDO booking backend, the one server the app talks to (api.md): one HTTPS
 * listener on loopback with a certificate made at start, the JSON API dispatched on the `route`
 * query parameter (StubAccountRoutes.kt, StubBookingRoutes.kt) over in-memory state (StubState.kt,
 * seeded from seed.json), the `__Host-TCDNative` session cookie and X-CSRF-Token checks, the
 * realtime WebSocket on /notifications (same listener), the portrait and profile-photo paths, the
 * legal pages, the Google browser sign-in and password-reset pages, and the update files of
 * /assets/downloads/ (served from stubs/backend/downloads/ when an update is put there; none is by
 * default).
 *
 * Standalone: `mvn -q test-compile exec:java` prints the base URL and the trust-store settings.
 * In tests: `val backend = BackendStub().start()` writes a PKCS12 trust store of its CA, points
 * javax.net.ssl.trustStore* and `tucortedo.backend.url` at it, and `backend.stop()` ends it;
 * `backend.state` and `backend.outbox` are there for assertions.
 */
package com.brimelix.tucortedo.stub

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

/** One API request: its arguments (JSON or multipart body first, then the query), files and session. */
class Call(
    val method: String, val route: String, val query: Map<String, String>, val body: JSONObject,
    val files: Map<String, ByteArray>, private val headers: Headers, var session: Session?,
) {
    var clearCookie = false
    fun header(name: String) = headers[name].orEmpty()
    fun arg(name: String): String = (if (body.has(name) && !body.isNull(name)) body.optString(name) else query[name].orEmpty()).trim()
    fun int(name: String): Int = arg(name).toDoubleOrNull()?.toInt() ?: 0
    fun bool(name: String) = arg(name).lowercase() in setOf("1", "true", "yes", "on")
    val user: User get() = session?.user ?: fail("No autenticado. Inicia sesión.", 401)
}

class Routes {
    val handlers = mutableMapOf<String, (Call) -> JSONObject>()
    fun get(route: String, handler: (Call) -> JSONObject) { handlers["GET $route"] = handler }
    fun post(route: String, handler: (Call) -> JSONObject) { handlers["POST $route"] = handler }
}

class BackendStub(seedFile: File = File(System.getProperty("tucortedo.stub.seed") ?: "stubs/backend/seed.json")) {
    val state = StubState(JSONObject(seedFile.readText()))
    /** Mail, SMS and push the backend would have sent (codes and links in `code`). */
    val outbox: List<OutboxEntry> get() = state.outbox
    lateinit var baseUrl: String
        private set
    lateinit var trustStore: File
        private set
    val trustStorePassword = "tucortedo-stub"
    private val server = MockWebServer()
    private val routes = Routes().apply { account(state); booking(state) }
    private val sockets = ConcurrentHashMap<WebSocket, Session>()
    private val downloads = File(System.getProperty("tucortedo.stub.downloads") ?: "stubs/backend/downloads")
    @Volatile private var running = false

    fun start(port: Int = 0): BackendStub {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("TuCorteDO backend stand-in CA").build()
        val leaf = HeldCertificate.Builder().signedBy(ca).commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "https://127.0.0.1:${server.port}"
        state.baseUrl = baseUrl
        state.realtime = { userId, event -> sockets.filterValues { it.user?.id == userId && !it.revoked }.keys.forEach { it.send(event.toString()) } }
        state.revoked = { session ->
            sockets.filterValues { it === session }.keys.forEach { sockets.remove(it); it.send(JSONObject().put("type", "session.revoked").toString()) }
        }
        trustStore = File.createTempFile("tucortedo-stub-", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, null)
        keyStore.setCertificateEntry("tucortedo-stub-ca", ca.certificate)
        trustStore.outputStream().use { keyStore.store(it, trustStorePassword.toCharArray()) }
        File(trustStore.path.removeSuffix(".p12") + ".pem").apply { deleteOnExit() }.writeText(ca.certificatePem())
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("tucortedo.backend.url", baseUrl)
        running = true
        // MockWebServer keeps every request it served; the stand-in has no use for them.
        thread(isDaemon = true, name = "backend-stub-drain") { while (running) server.takeRequest(1, TimeUnit.SECONDS) }
        return this
    }

    fun stop() {
        running = false
        sockets.keys.forEach { it.close(1001, "Server stopping") }
        server.shutdown()
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return page(400, "Solicitud inválida", "")
        val path = url.encodedPath
        if (r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return if (path == "/notifications") MockResponse().withWebSocketUpgrade(socketListener) else page(404, "No encontrado", "")
        }
        return try {
            synchronized(state) {
                val route = url.queryParameter("route").orEmpty()
                val session = state.sessions[cookie(r)]?.takeIf { !it.revoked }
                when {
                    path == "/" && route.startsWith("api/") -> api(r, url, route)
                    path == "/" && route.isNotBlank() -> webPage(r, url, route)
                    path.startsWith("/legal/") -> webPage(r, url, path.removePrefix("/"))
                    path == "/api/mobile/account/portrait" -> image(session?.user?.photo)
                    path == "/api/mobile/barbers/profile" -> image(state.users.values.firstOrNull {
                        it.role == "barber" && (it.id.toString() == url.queryParameter("barber_id") || it.ref == url.queryParameter("barber_ref"))
                    }?.photo)
                    path.startsWith("/media/profile/") -> image(state.users[path.substringAfterLast('/').toIntOrNull()]?.photo)
                    path.startsWith("/assets/downloads/") -> download(path.substringAfterLast('/'))
                    else -> page(404, "No encontrado", "<p>Esta dirección no existe en el servidor de prueba.</p>")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MockResponse().setResponseCode(500).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSONObject().put("ok", false).put("error", "Error interno del servidor de prueba.").toString())
        }
    }

    private fun cookie(r: RecordedRequest): String = r.headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=').orEmpty()

    private fun form(raw: ByteArray): JSONObject = JSONObject().apply {
        String(raw).split('&').filter { it.contains('=') }.forEach {
            put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('='), "UTF-8"))
        }
    }

    private fun api(r: RecordedRequest, url: HttpUrl, route: String): MockResponse {
        val method = if (r.method.equals("POST", ignoreCase = true)) "POST" else "GET"
        val query = url.queryParameterNames.filter { it != "route" }.associateWith { url.queryParameter(it).orEmpty() }
        val type = r.getHeader("Content-Type").orEmpty()
        val raw = r.body.readByteArray()
        val files = mutableMapOf<String, ByteArray>()
        val body = when {
            type.startsWith("multipart/") -> JSONObject().also { fields ->
                MultipartReader(Buffer().write(raw), type.toMediaType().parameter("boundary").orEmpty()).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                        if (disposition.contains("filename=")) files[name] = part.body.readByteArray() else fields.put(name, part.body.readUtf8())
                    }
                }
            }
            raw.isEmpty() -> JSONObject()
            type.contains("x-www-form-urlencoded") -> form(raw)
            else -> runCatching { JSONObject(String(raw)) }.getOrNull() ?: JSONObject()
        }
        val before = state.sessions[cookie(r)]?.takeIf { !it.revoked }
        before?.let { it.lastSeenAt = state.now().ts(); it.userAgent = r.getHeader("User-Agent").orEmpty() }
        val call = Call(method, route, query, body, files, r.headers, before)
        val (status, out) = try {
            val handler = routes.handlers["$method $route"] ?: fail("Ruta no encontrada: $route", 404)
            checkCsrf(call)
            200 to handler(call).put("ok", true)
        } catch (f: Fail) {
            f.status to JSONObject(f.extra?.toString() ?: "{}").put("ok", false).put("error", f.message)
        }
        val session = call.session?.takeIf { !it.revoked }
        session?.let { out.put("csrf_token", it.csrf) }
        out.put("server_timezone", state.zone.id)
        val response = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(out.toString())
        if (session != null && session !== before) response.addHeader("Set-Cookie", "$COOKIE=${session.token}; Path=/; Secure; HttpOnly; SameSite=Lax")
        if (session == null && (call.clearCookie || cookie(r).isNotEmpty())) response.addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly")
        return response
    }

    /** X-CSRF-Token as api.md §1.3 says: POSTs other than sign-in, and the guest registration reads. */
    private fun checkCsrf(c: Call) {
        val sent = c.header("X-CSRF-Token")
        val session = c.session
        when {
            c.route.startsWith("api/geo/") || (c.route.startsWith("api/public/") && sent.isNotEmpty()) ->
                if (session == null || sent != session.csrf) fail(GUEST_SESSION_MISSING, 401)
            c.method != "POST" || c.route in SIGN_IN -> Unit
            session == null -> fail("No autenticado. Inicia sesión.", 401)
            sent != session.csrf -> fail("Token CSRF inválido. Vuelve a iniciar sesión.", 403)
        }
    }

    private fun webPage(r: RecordedRequest, url: HttpUrl, route: String): MockResponse {
        val posted = if (r.method == "POST") form(r.body.readByteArray()) else JSONObject()
        return when (route) {
            "legal/terms", "legal/privacy", "legal/cookies" -> page(200, LEGAL.getValue(route),
                "<p>Versión ${state.legalVersion}. Documento del servidor de prueba de TuCorteDO: el texto legal vigente lo publica el servicio real.</p>")
            "auth/google/browser" -> {
                val ticket = state.tickets[url.queryParameter("ticket")] ?: return page(404, "Inicio de sesión vencido", "<p>Vuelve a la app y empieza de nuevo.</p>")
                val email = posted.optString("email").trim().lowercase()
                if (email.isNotBlank()) {
                    // Whatever address is posted becomes the confirmed account, with no password
                    // and no Google check, whereas Google's own sign-in makes the user prove the
                    // account before anything reaches the backend.
                    ticket.confirmedEmail = email
                    page(200, "Listo", "<p>Inicio de sesión confirmado como ${esc(email)}. Vuelve a la app.</p>")
                } else {
                    page(200, "Continuar con Google (servidor de prueba)", "<form method=\"post\"><label>Cuenta de Google " +
                        "<input name=\"email\" type=\"email\" value=\"${esc(ticket.hintEmail)}\" required></label> <button type=\"submit\">Confirmar</button></form>")
                }
            }
            "auth/reset-password" -> {
                val token = url.queryParameter("token").orEmpty()
                val user = state.users.values.firstOrNull { token.isNotEmpty() && it.resetToken == token }
                    ?: return page(404, "Enlace vencido", "<p>Pide otro enlace desde la app.</p>")
                val password = posted.optString("password")
                if (password.length >= 8) {
                    user.password = password
                    user.resetToken = ""
                    state.log(user.id, "password_reset", "Contraseña restablecida", null)
                    page(200, "Contraseña actualizada", "<p>Ya puedes iniciar sesión en la app.</p>")
                } else {
                    page(200, "Nueva contraseña", (if (r.method == "POST") "<p>Usa al menos 8 caracteres.</p>" else "") +
                        "<form method=\"post\"><input name=\"password\" type=\"password\" minlength=\"8\" required> <button type=\"submit\">Guardar</button></form>")
                }
            }
            else -> page(404, "No encontrado", "<p>Esta página no existe en el servidor de prueba.</p>")
        }
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun page(status: Int, title: String, html: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$html</body></html>")

    private fun image(bytes: ByteArray?): MockResponse = if (bytes == null) page(404, "Sin imagen", "") else MockResponse()
        .setHeader("Content-Type", if (bytes[0] == 0x89.toByte()) "image/png" else "image/jpeg").setHeader("Cache-Control", "no-store")
        .setBody(Buffer().write(bytes))

    private fun download(name: String): MockResponse {
        val file = File(downloads, name).takeIf { name.matches(Regex("[A-Za-z0-9._-]+")) && it.isFile }
            ?: return page(404, "Sin actualizaciones", "<p>No hay ninguna actualización publicada.</p>")
        val type = if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "text/plain; charset=us-ascii"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    /** The realtime socket of api.md §8: the auth packet, ping/pong, and the events state.realtime sends. */
    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (message.optString("type")) {
                "auth" -> {
                    val session = synchronized(state) {
                        state.sessions.values.firstOrNull { it.realtimeToken == message.optString("token") && !it.revoked && it.user != null }
                    }
                    if (session == null) {
                        webSocket.send(JSONObject().put("type", "auth.error").toString())
                    } else {
                        sockets[webSocket] = session
                        webSocket.send(JSONObject().put("type", "auth.ok").toString())
                    }
                }
                "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    companion object {
        const val COOKIE = "__Host-TCDNative"
        const val GUEST_SESSION_MISSING = "Debes iniciar sesion para acceder a este endpoint."
        private val SIGN_IN = setOf("api/mobile/login", "api/mobile/login/provider", "api/mobile/login/browser")
        private val LEGAL = mapOf("legal/terms" to "Términos y condiciones", "legal/privacy" to "Política de privacidad", "legal/cookies" to "Política de cookies")
    }
}

fun main() {
    val backend = BackendStub().start(System.getProperty("tucortedo.stub.port")?.toIntOrNull() ?: 8443)
    println("TuCorteDO backend stand-in: ${backend.baseUrl}")
    println("Trust it from a JVM: -Djavax.net.ssl.trustStore=${backend.trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=${backend.trustStorePassword} " +
        "-Djavax.net.ssl.trustStoreType=PKCS12 -Dtucortedo.backend.url=${backend.baseUrl}")
    println("Trust it from curl: curl --cacert ${backend.trustStore.path.removeSuffix(".p12")}.pem '${backend.baseUrl}/?route=api/mobile/me'")
    backend.state.users.values.forEach { println("  ${it.role.padEnd(7)} ${it.email} / ${it.password}") }
    println("Mail, SMS and push are printed here as [stand-in ...] lines. Ctrl-C stops it.")
    Thread.currentThread().join()
}
