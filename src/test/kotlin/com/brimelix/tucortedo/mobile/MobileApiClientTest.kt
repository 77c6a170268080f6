/*
 * Checks MobileApiClient's session, CSRF, error-text and caching rules against a MockWebServer
 * that answers queued replies in order. Each test queues a reply before each call and reads
 * requests back with takeRequest in arrival order, so a request a test does not inspect must still
 * be taken to keep later reads aligned. requestCount shows when the client sent nothing at all.
 */
package com.brimelix.tucortedo.mobile

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The client against a local HTTPS server. The server is the one host of NativeAppConfig (set through
// the tucortedo.backend.url property), so cookies, keep-session header and persistence apply as in
// production; its certificate is trusted through the JVM's trust-store settings.
@RunWith(RobolectricTestRunner::class)
class MobileApiClientTest {
    private val server = MockWebServer()
    private lateinit var baseUrl: String

    @Before
    fun startServer() {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "https://127.0.0.1:${server.port}"
        // Set before any client is built, so each client treats this server as the app's own host.
        System.setProperty("tucortedo.backend.url", baseUrl)
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun newClient() = MobileApiClient(RuntimeEnvironment.getApplication(), baseUrl)

    private fun reply(body: String, code: Int = 200, vararg headers: String) {
        val response = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
        headers.forEach { response.addHeader(it) }
        server.enqueue(response)
    }

    /**
     * A __Host- cookie must be Secure with Path=/ and no Domain, as this one is; takeRequest
     * drains the login request so the next take returns the call under test.
     */
    private fun login(client: MobileApiClient) = runBlocking {
        reply(
            """{"ok":true,"csrf_token":"tok-1","user":{"id":7,"name":"Ana"}}""",
            headers = arrayOf("Set-Cookie: __Host-TCDNative=sess-1; Secure; HttpOnly; Path=/"),
        )
        assertTrue(client.login("ana@example.com", "secret").ok)
        server.takeRequest()
    }

    @Test
    fun postWithoutCsrfFailsLocallyAndTokenAndTimeZoneComeFromEveryReply() = runBlocking {
        val client = newClient()
        // No CSRF token has been received yet, so the POST is refused before any request is sent.
        val refused = client.markAllNotificationsRead()
        assertFalse(refused.ok)
        assertEquals("Falta token CSRF. Vuelve a iniciar sesión.", refused.error)
        assertEquals(0, server.requestCount)

        // A failed reply still hands over its token and time zone.
        reply("""{"ok":false,"error":"Sin datos.","csrf_token":"tok-9","server_timezone":"America/Santo_Domingo"}""", 500)
        assertEquals("Sin datos.", client.homeSummary().error)
        assertEquals("America/Santo_Domingo", MobileApiClient.currentServerTimeZone().id)
        server.takeRequest()
        reply("""{"ok":true,"read_count":3}""")
        assertEquals(3, client.markAllNotificationsRead().data)
        // The POST carries the token handed over by the failed reply, with no login in between.
        assertEquals("tok-9", server.takeRequest().getHeader("X-CSRF-Token"))
    }

    @Test
    fun serverTextIsSanitized() = runBlocking {
        val client = newClient()
        // Four replies show what reaches the user: an HTML page, an internal exception text and a
        // 241-character message on 401 are replaced by generic texts, while a short business
        // message on 422 passes through.
        reply("<html><body>Fatal error in /var/www/index.php on line 3</body></html>", 500)
        assertEquals("Respuesta inesperada del servidor.", client.homeSummary().error)
        reply("""{"ok":false,"error":"Uncaught exception at line 4"}""", 500)
        assertEquals("Error HTTP 500.", client.homeSummary().error)
        reply("""{"ok":false,"error":"${"x".repeat(241)}"}""", 401)
        assertEquals("No autenticado. Inicia sesión.", client.homeSummary().error)
        reply("""{"ok":false,"error":"Barbero no disponible."}""", 422)
        assertEquals("Barbero no disponible.", client.homeSummary().error)
    }

    @Test
    fun unauthorizedMeDiscardsTheLocalSession() = runBlocking {
        val client = newClient()
        login(client)
        assertTrue(client.hasRestorableSession())
        reply("""{"ok":false,"error":"Sesión vencida."}""", 401)
        assertEquals("Sesión vencida.", client.me().error)
        // A 401 on me drops the local session: nothing is left to restore and the CSRF token is
        // gone as well.
        assertFalse(client.mayHaveActiveSession())
        assertFalse(client.hasRestorableSession())
        server.takeRequest()
        assertEquals("Falta token CSRF. Vuelve a iniciar sesión.", client.markAllNotificationsRead().error)
        // Only login and me reached the server; the POST was refused locally.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun registrationRequiredGivesTheGrant() = runBlocking {
        val grant = "ab12".repeat(16)
        reply("""{"ok":false,"code":"REGISTRATION_REQUIRED","registration_grant":"$grant","error":"Completa tu registro."}""", 409)
        // A 409 with REGISTRATION_REQUIRED is a failure that still hands over its code and the
        // 64-character grant.
        val result = newClient().loginWithProvider("id-token", "google.com")
        assertFalse(result.ok)
        assertEquals("REGISTRATION_REQUIRED", result.errorCode)
        assertEquals(grant, result.registrationGrant)
    }

    @Test
    fun successfulPostClearsTheListCaches() = runBlocking {
        val client = newClient()
        reply("""{"ok":true,"csrf_token":"tok-2","notifications":[{"id":1,"title":"Cita"}]}""")
        assertEquals(1, client.listNotifications(20, 0, false).data?.items?.size)
        // Same arguments a second time: answered from the cache, so only one request is counted.
        assertEquals(1, client.listNotifications(20, 0, false).data?.items?.size)
        assertEquals(1, server.requestCount)
        reply("""{"ok":true,"read_count":1}""")
        // A successful POST clears the list caches, so the next list call reaches the server and
        // sees the empty list.
        assertTrue(client.markAllNotificationsRead().ok)
        reply("""{"ok":true,"notifications":[]}""")
        assertEquals(0, client.listNotifications(20, 0, false).data?.items?.size)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun keptSessionIsRestoredByANewClientAndADiscardedOneIsNot() = runBlocking {
        // Login with one client stores the session on the device; a client built afterwards
        // restores it, including the login's CSRF token, without signing in.
        login(newClient())
        val restored = newClient()
        reply("""{"ok":true,"user":{"id":7,"name":"Ana"}}""")
        assertEquals(7, restored.me().data?.id)
        val me = server.takeRequest()
        assertEquals("__Host-TCDNative=sess-1", me.getHeader("Cookie"))
        // Restored requests carry the stored cookie and the keep-session header.
        assertEquals("1", me.getHeader("X-Mobile-Keep-Session"))
        reply("""{"ok":true,"read_count":0}""")
        assertTrue(restored.markAllNotificationsRead().ok)
        assertEquals("tok-1", server.takeRequest().getHeader("X-CSRF-Token"))

        // Discarding clears the stored session, so a client built later has no cookie to send.
        restored.discardLocalSession()
        val fresh = newClient()
        assertFalse(fresh.hasRestorableSession())
        reply("""{"ok":false,"error":"No autenticado."}""", 401)
        assertFalse(fresh.me().ok)
        assertNull(server.takeRequest().getHeader("Cookie"))
    }

    private companion object {
        val serverCertificates: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
            val trustStore = File.createTempFile("mobile-api-test", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                // load(null, null) creates an empty key store before the entry is added.
                load(null, null)
                setCertificateEntry("local-server", certificate.certificate)
                trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }
    }
}
