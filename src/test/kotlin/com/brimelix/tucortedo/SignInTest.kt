/*
 * Checks the sign-in paths of MainActivity: the login form, provider sign-in, the browser flow
 * with a guest language, first-time consent and onboarding, and a start while the backend can't be
 * reached. Most tests launch signed out and wait for the login button. The unreachable case
 * instead leaves a session from a client, points the app at a local socket gate through a system
 * property, and launches the activity itself. The gate closes each connection while shut and, once
 * opened, copies bytes both ways to the backend's port. The provider account is a global setting
 * and is reset after each test.
 */
package com.brimelix.tucortedo

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The sign-in jobs from MainActivity, against the backend stand-in. Password
// sign-in and sign-out, biometric login and the lock screen are in MainActivityTest.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)

    @After
    fun stop() {
        // Stops the app, then clears the provider account, a shared setting that would otherwise
        // carry into the next test.
        app.stop()
        FirebaseAuth.standInAccount = null
    }

    private fun waitForText(text: String) = app.waitForText(text)

    private fun click(text: String) = app.click(text)

    /**
     * Returns the scenario, so each test closes it with use.
     */
    private fun launchSignedOut() = app.launch().also { waitForText("Ingresar") }

    @Test
    fun theButtonWaitsForBothFieldsAndAWrongPasswordShowsTheServerError() {
        launchSignedOut().use {
            // The button stays disabled until both fields have text.
            compose.onNodeWithText("Ingresar").assertIsNotEnabled()
            compose.onNodeWithText("Email o username").performTextInput("ana@cliente.test")
            compose.onNodeWithText("Ingresar").assertIsNotEnabled()
            compose.onNodeWithText("Password").performTextInput("otra")
            compose.onNodeWithText("Ingresar").assertIsEnabled()
            click("Ingresar")
            waitForText("Correo o contraseña incorrectos.")
            // A failed sign-in leaves the form on screen.
            compose.onNodeWithText("Email o username").assertExists()
        }
    }

    @Test
    fun providerSignInOfANewAccountOpensRegistrationAndOfAKnownOneOpensHome() {
        // An address the backend has no user for leads to registration.
        FirebaseAuth.standInAccount = "pedro@nuevo.test"
        launchSignedOut().use {
            click("Continuar con apple")
            waitForText("Nueva cuenta")
            compose.onNodeWithContentDescription("Volver").performClick()
            waitForText("Ingresar")
            // An address of a known user goes straight to the home screen.
            FirebaseAuth.standInAccount = "carlos@barbero.test"
            click("Continuar con google")
            waitForText("Inicio")
        }
    }

    @Test
    fun guestLanguageThenGoogleInTheBrowserItsCancelAndItsSignIn() {
        launchSignedOut().use { scenario ->
            compose.onNodeWithContentDescription("Idioma").performClick()
            click("English")
            click("Abrir Google en navegador")
            waitForText("Finish signing in with Google in the browser, then return to TuCorteDO.")
            // The language picked as a guest is stored under its own preference key, checked here
            // once the app has left for the browser.
            assertEquals("en", app.context.getSharedPreferences("tucortedo_mobile_ui", Context.MODE_PRIVATE).getString("guest_ui_language", null))
            // Cancelling brings the button back; a second attempt opens the page again.
            click("Cancelar y usar email")
            waitForText("Abrir Google en navegador")
            click("Abrir Google en navegador")
            waitForText("Cancelar y usar email")
            // The user confirms the account on the page the app opened.
            var page = ""
            // Robolectric records the browser intent, and its data is the URL of the sign-in page.
            scenario.onActivity { page = shadowOf(it).nextStartedActivity.dataString!! }
            // A form post with the email plays the confirmation the user would make on that page.
            OkHttpClient().newCall(Request.Builder().url(page).post(FormBody.Builder().add("email", "ana@cliente.test").build()).build())
                .execute().close()
            compose.waitUntil(15_000) {
                // Each poll advances the virtual clock by half a second, so timers the app waits
                // on keep running while the test waits.
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText("Inicio").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun aNewClientAcceptsConsentThenFinishesOnboarding() {
        launchSignedOut().use {
            compose.onNodeWithText("Email o username").performTextInput("nuevo@cliente.test")
            compose.onNodeWithText("Password").performTextInput("Nuevo2025!")
            click("Ingresar")
            waitForText("Aceptar y continuar")
            compose.onNodeWithText("Aceptar y continuar").assertIsNotEnabled()
            // The first three toggleable nodes are ticked before continuing; until then the button
            // stays disabled.
            repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
            click("Aceptar y continuar")
            waitForText("Bienvenido a TuCorteDO")
            click("Continuar")
            waitForText("Inicio")
            waitForText("Onboarding completado.")
        }
    }

    // Starts with a kept session while the server can't be reached, at the restore failure.
    private fun startWithTheServerUnreachable(then: (Door) -> Unit) {
        // A client sign-in leaves the kept session that the launch below tries to restore.
        app.client("ana@cliente.test", "Cliente2025!")
        // The gate forwards to the backend's port, and the app is pointed at the gate through the
        // system property before the activity starts.
        Door(app.backend.baseUrl.toHttpUrl().port).use { door ->
            System.setProperty("tucortedo.backend.url", door.url)
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("No pudimos conectar con el servidor. Revisa tu conexion y reintenta.")
                then(door)
            }
        }
    }

    @Test
    fun anUnreachableServerAtStartOffersRetryWhichRestoresTheSessionOnceItIsBack() = startWithTheServerUnreachable { door ->
        door.open = true
        // With the gate open, the retry reaches the backend and restores the session.
        click("Reintentar conexion")
        waitForText("Inicio")
    }

    @Test
    fun goingToTheLoginFromAnUnreachableServerDropsTheKeptSession() = startWithTheServerUnreachable {
        click("Ir a iniciar sesion")
        waitForText("Ingresar")
        // Going to login clears the kept session, so the next start won't try to restore it.
        assertFalse(app.deviceClient().mayHaveActiveSession())
    }

    // The way to the backend: while shut, every connection is dropped as a network failure.
    private class Door(backendPort: Int) : AutoCloseable {
        /**
         * Volatile, since the accept thread reads it while the test thread sets it.
         */
        @Volatile var open = false
        /**
         * Port 0 lets the system pick a free port, bound to loopback only, with a backlog of 50.
         */
        private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        /**
         * The gate copies raw bytes, so with the https scheme the TLS session runs between the app
         * and the backend itself.
         */
        val url = "https://127.0.0.1:${server.localPort}"

        init {
            // Accepts on a daemon thread until close makes accept throw, which runCatching ends
            // quietly.
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val client = server.accept()
                        // An open gate connects to the backend and starts two pipes, one for each
                        // direction.
                        if (!open) client.close() else Socket("127.0.0.1", backendPort).let { pipe(client, it); pipe(it, client) }
                    }
                }
            }
        }

        /**
         * Copies until the source ends, then shuts only the output side of the other socket, so
         * traffic in the other direction can still finish.
         */
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { to.shutdownOutput() }
        }

        /**
         * Closing the server socket stops new connections; connections already piped are not
         * closed here.
         */
        override fun close() = server.close()
    }
}
