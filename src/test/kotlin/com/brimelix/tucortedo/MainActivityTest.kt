/*
 * Launches MainActivity in the states a user can leave it in and checks where it lands: signed
 * out, with a kept session, behind the biometric lock, and from a barber link. Sessions are
 * prepared through a client on the device before launch, so the app starts already signed in. One
 * test stands up its own TLS WebSocket server, trusted through a copy of the backend's trust
 * store, to see how the app answers a close frame with no status code. Its server thread hands the
 * code back through a CompletableFuture.
 */
package com.brimelix.tucortedo

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.encodeUtf8
import okio.buffer
import okio.sink
import okio.source
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// The app as it starts: MainActivity, its root and home shell, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)
    /**
     * These are getters, so each use reads the app helper's current backend and context.
     */
    private val backend get() = app.backend
    private val context get() = app.context

    @After
    fun stop() = app.stop()

    private fun waitForText(text: String) = app.waitForText(text)

    private fun click(text: String) = app.click(text)

    // A session kept on the device, as an earlier run of the app leaves it.
    private fun keepSessionOf(email: String, password: String) = app.client(email, password)

    /**
     * Looked up afresh on each call, so the push token checks see the current record.
     */
    private fun ana() = backend.state.users.values.first { it.email == "ana@cliente.test" }

    private fun openScreen(label: String) = app.openScreen(label)

    @Test
    fun signedOutStartShowsTheLoginThenSignInRegistersPushAndSignOutReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Ingresar")
            compose.onNodeWithText("Email o username").performTextInput("ana@cliente.test")
            compose.onNodeWithText("Password").performTextInput("Cliente2025!")
            click("Ingresar")
            waitForText("Inicio")
            waitForText("Sesion iniciada.")
            // Signing in registers a push token with the backend, and signing out below removes
            // it.
            compose.waitUntil(15_000) { ana().pushTokens.isNotEmpty() }
            openScreen("Cerrar sesión")
            waitForText("Ingresar")
            compose.waitUntil(15_000) { ana().pushTokens.isEmpty() }
        }
    }

    @Test
    fun keptSessionLandsOnHomeAndARealtimeChatMessageUpdatesTheList() {
        keepSessionOf("ana@cliente.test", "Cliente2025!")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Inicio")
            openScreen("Mis citas")
            click("Todas")
            // Waits for two Chat buttons under the Todas filter before the message is sent.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().size == 2 }
            val barber = app.client("carlos@barbero.test", "Barbero2025!")
            // Sent by the barber through a client of his own, so the list's unread count changes
            // without any action in the app.
            runBlocking { assertTrue(barber.sendAppointmentMessage(101, "¿Todo bien con el corte?").ok) }
            waitForText("Chat (1)")
        }
    }

    @Test
    fun aRealtimeCloseWithoutAStatusCodeIsAnsweredWithANormalClose() {
        // A socket server of the test's own, trusted beside the stand-in, that closes each socket with an empty close frame.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("127.0.0.1").build()
        val password = backend.trustStorePassword.toCharArray()
        // A copy of the backend's trust store with this CA added. The JVM's default trust store
        // property is then pointed at the copy.
        val trust = KeyStore.getInstance("PKCS12").apply { backend.trustStore.inputStream().use { load(it, password) } }
        trust.setCertificateEntry("closing-server", ca.certificate)
        val trustStore = File.createTempFile("closing-server-", ".p12").apply { deleteOnExit() }
        trustStore.outputStream().use { trust.store(it, password) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        // Bound to loopback on a free port with a backlog of one, and serving the leaf certificate
        // signed by the CA.
        val server = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
            .sslContext().serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Completed with the close code the app sends, or exceptionally if anything in the thread
        // fails, so the wait below ends either way.
        val answer = CompletableFuture<Int>()
        thread(isDaemon = true) {
            runCatching {
                val socket = server.accept()
                val input = socket.source().buffer()
                // Reads the upgrade request's header lines up to the blank line and keeps the
                // value of Sec-WebSocket-Key.
                val key = generateSequence { input.readUtf8LineStrict() }.takeWhile { it.isNotEmpty() }.toList()
                    .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
                // The protocol's answer to the app's key: the key and its fixed GUID, hashed.
                val accept = "${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".encodeUtf8().sha1().base64()
                socket.sink().buffer().apply {
                    writeUtf8("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n")
                    // A close frame: the FIN bit with the close opcode and a payload length of
                    // zero, so it carries no status code.
                    write(byteArrayOf(0x88.toByte(), 0)).flush()
                }
                // The app's frames, masked, until its close frame; its first two payload bytes are the code.
                while (true) {
                    // The low four bits of the first byte are the opcode.
                    val opcode = input.readByte().toInt() and 0x0f
                    // The low seven bits of the second byte give the length, and the high bit, the
                    // mask flag, is dropped. A value of 126 means a 16-bit length follows.
                    val length = (input.readByte().toInt() and 0x7f).let { if (it == 126) input.readShort().toInt() and 0xffff else it }
                    val mask = input.readByteArray(4)
                    // Client frames are masked, so each payload byte is XORed with the mask byte
                    // at its index modulo four.
                    val payload = input.readByteArray(length.toLong()).mapIndexed { i, b -> (b.toInt() xor mask[i % 4].toInt()) and 0xff }
                    // Opcode 8 is close, and its first two payload bytes form the code big-endian.
                    // For example, 0x03 and 0xE8 give 3 × 256 + 232 = 1000.
                    if (opcode == 8) { answer.complete(payload[0] shl 8 or payload[1]); break }
                }
            }.onFailure { answer.completeExceptionally(it) }
        }
        server.use {
            // Set before the session is kept and the app launched, so the app's realtime
            // connection goes to this server, which the answer below depends on.
            backend.state.baseUrl = "https://127.0.0.1:${server.localPort}"
            keepSessionOf("ana@cliente.test", "Cliente2025!")
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("Inicio")
                // The app answers from its main looper, which runs only while the test idles it.
                compose.waitUntil(15_000) { compose.waitForIdle(); answer.isDone }
                assertEquals(1000, answer.get())
                // The app is still on the home screen after the close.
                waitForText("Inicio")
            }
        }
    }

    @Test
    fun biometricLoginThenTheLockOnReturnOpensOnlyForTheSameUserAndCanSignOut() {
        keepSessionOf("ana@cliente.test", "Cliente2025!")
        BiometricCredentialsStore(context).setBiometricLoginEnabled(true)
        // Biometric login is turned on in the app's store, and the shadowed manager reports the
        // device able to authenticate.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // Waits for the app to show a biometric prompt, then passes it.
        val passPrompt = {
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val leaveAndReturn = {
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                waitForText("Confirma la identidad de tu misma cuenta.")
            }
            click("Entrar con biometria")
            passPrompt()
            waitForText("Inicio")
            leaveAndReturn()
            click("Desbloquear")
            passPrompt()
            waitForText("Inicio")
            leaveAndReturn()
            // Meanwhile the server session has come to belong to another account: the lock stays.
            val carlos = backend.state.users.values.first { it.email == "carlos@barbero.test" }
            // Sessions whose user is Ana's very object are moved to Carlos, while holding the
            // state's lock.
            synchronized(backend.state) { backend.state.sessions.values.filter { it.user === ana() }.forEach { it.user = carlos } }
            click("Desbloquear")
            passPrompt()
            // The prompt passes on the device, but the session's account no longer matches, so the
            // app asks for a new sign-in.
            waitForText("La sesion protegida ya no esta disponible. Inicia sesion nuevamente.")
            click("Cerrar sesion en este dispositivo")
            waitForText("Ingresar")
        }
    }

    @Test
    fun aBarberLinkOpensTheBarbersProfile() {
        keepSessionOf("ana@cliente.test", "Cliente2025!")
        val ref = backend.state.users.values.first { it.email == "carlos@barbero.test" }.ref
        // The link's last path segment is the barber's ref, and the explicit class keeps the
        // launch on MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://booking.example/p/$ref"))
            .setClassName(context, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(link).use {
            waitForText("Perfil del barbero")
        }
    }
}
