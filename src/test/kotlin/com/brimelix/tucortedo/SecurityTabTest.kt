/*
 * Drives the security screen of the started app. Each test signs in, opens the screen from the
 * drawer, and checks either the text shown or the backend's users, sessions, outbox and activity
 * log. The helpers hide the waiting: show returns the user's id once the phone line is on screen,
 * click presses and waits for idle, and type scrolls to a field by its label. Session counts read
 * the backend state under a lock, and the device's own client reports whether a session is kept
 * for the next start.
 */
package com.brimelix.tucortedo

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// The security screen from the drawer of the started app, against the backend stand-in.
// A phone's screen, tall enough for the whole drawer.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SecurityTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)

    @After
    fun stop() = app.stop()

    /**
     * Waiting for the phone line means the overview has loaded; the id is then looked up by email
     * so that tests can read that user's backend record.
     */
    private fun show(email: String, password: String): Int {
        app.launchSignedIn(email, password, "Seguridad")
        app.waitForText("Teléfono actual:", substring = true)
        return app.backend.state.users.values.first { it.email == email }.id
    }

    private fun click(text: String) {
        app.press(text)
        compose.waitForIdle()
    }

    /**
     * Input is appended to what the field already holds, so a field typed twice is cleared first,
     * as the password test does.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Counts while synchronized on the backend state; sessions that are revoked or have no user
     * are left out.
     */
    private fun activeSessions(userId: Int) = synchronized(app.backend.state) {
        app.backend.state.sessions.values.count { it.user?.id == userId && !it.revoked }
    }

    // Whether the device keeps a session for the next start.
    private fun deviceKeepsSession() = app.deviceClient().hasRestorableSession()

    @Test
    fun overviewShowsPhoneEmailCurrentSessionAndActivity() {
        val ana = show("ana@cliente.test", "Cliente2025!")
        compose.onNodeWithText("Teléfono actual: +18092345678 · Verificado").assertExists()
        compose.onNodeWithText("Correo actual: ana@cliente.test").assertExists()
        compose.onNodeWithText("En uso").assertExists()
        // The newest activity entry of this user must be listed; its text comes from the backend
        // rather than being written here.
        compose.onNodeWithText(app.backend.state.activity.last { it.userId == ana }.description).assertExists()
    }

    @Test
    fun passwordChangesOnlyWithTheCurrentPassword() {
        val ana = show("ana@cliente.test", "Cliente2025!")
        // A wrong current password comes first, and the server's error must show.
        type("Contraseña actual", "otra")
        type("Nueva contraseña", "NuevaClave2026")
        type("Confirmar nueva contraseña", "NuevaClave2026")
        click("Actualizar contraseña")
        app.waitForText("La contraseña actual no es correcta.")
        // Text is appended, so the wrong password is cleared before the right one is typed.
        compose.onNodeWithText("Contraseña actual").performTextClearance()
        type("Contraseña actual", "Cliente2025!")
        click("Actualizar contraseña")
        app.waitForText("Contraseña actualizada.")
        // After the second attempt, the backend record holds the new password.
        assertEquals("NuevaClave2026", app.backend.state.users.getValue(ana).password)
    }

    @Test
    fun emailChangesWithTheMailedCode() {
        show("ana@cliente.test", "Cliente2025!")
        type("Nuevo correo", "ana.nueva@cliente.test")
        click("Enviar código")
        app.waitForText("Pendiente de confirmar: ana.nueva@cliente.test", substring = true)
        // The code is taken from the backend's outbox, from the last mail sent to the new address.
        type("Código de verificación", app.backend.outbox.last { it.to == "ana.nueva@cliente.test" }.code)
        click("Verificar y actualizar email")
        app.waitForText("Correo actualizado.")
        app.waitForText("Correo actual: ana.nueva@cliente.test", substring = true)
        // The updated user reaches the home: the account screen shows the new address.
        app.openScreen("Cuenta")
        app.waitForText("ana.nueva@cliente.test")
    }

    @Test
    fun phoneVerifiesWithTheSmsCodeAfterAWrongOne() {
        val lucia = show("lucia@salon.test", "Salon2025!")
        // For this account the screen first asks for a confirmation with email and password before
        // any SMS can be requested.
        app.waitForText("Confirmar con correo y contraseña", substring = true)
        type("Contraseña de TuCorteDO (solo para cuentas con contraseña)", "Salon2025!")
        click("Confirmar con correo y contraseña")
        app.waitForText("Cuenta confirmada. Completa la comprobación y solicita el SMS.", substring = true)
        click("Acepto solicitar el SMS de verificación.")
        click("Enviar SMS")
        app.waitForText("Código SMS solicitado.", substring = true)
        // The code that PhoneAuthProvider recorded as sent to this number is read back from it.
        val code = PhoneAuthProvider.standInSentCodes.getValue("+18494567890")
        // Shifts each digit up by one, wrapping 9 to 0, so 123459 becomes 234560: a code of the
        // same length that can never match.
        type("Código SMS de seis dígitos", code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        click("Verificar teléfono")
        app.waitForText("Código incorrecto, vencido o teléfono vinculado a otra cuenta.", substring = true)
        compose.onNodeWithText("Código SMS de seis dígitos").performTextClearance()
        type("Código SMS de seis dígitos", code)
        click("Verificar teléfono")
        app.waitForText("Teléfono verificado correctamente.")
        app.waitForText("Teléfono verificado.", substring = true)
        assertTrue(app.backend.state.users.getValue(lucia).data.optString("phone_verified_at").isNotBlank())
    }

    @Test
    fun oneSessionThenTheOthersAreClosed() {
        // Two sessions come from separate clients, and the one the app opens is the third, hence
        // the count of three.
        app.client("ana@cliente.test", "Cliente2025!")
        app.client("ana@cliente.test", "Cliente2025!")
        val ana = show("ana@cliente.test", "Cliente2025!")
        assertEquals(3, activeSessions(ana))
        click("Ver sesiones adicionales")
        // The first Cerrar among the extra sessions closes one of them, leaving two.
        compose.onAllNodesWithText("Cerrar")[0].performScrollTo().performClick()
        app.waitForText("Sesiones cerradas: 1.")
        assertEquals(2, activeSessions(ana))
        click("Cerrar otras sesiones")
        // Polled until only one session stays active.
        compose.waitUntil(10_000) { activeSessions(ana) == 1 }
        // The one left is the app's own, the session kept on the device.
        assertTrue(runBlocking { app.deviceClient().me() }.ok)
    }

    @Test
    fun keepLinkedOffDropsTheSavedSessionThenOnKeepsItAgain() {
        show("ana@cliente.test", "Cliente2025!")
        // Signing in through the interface keeps the session by default.
        assertTrue(deviceKeepsSession())
        click("Mantener sesión abierta")
        compose.onNodeWithText("Mantener sesión abierta").assertIsOff()
        compose.onNodeWithText("Sesión persistente desactivada").assertExists()
        assertFalse(deviceKeepsSession())
        // Turning the switch back on brings back the kept session and its confirmation text.
        click("Mantener sesión abierta")
        compose.onNodeWithText("Mantener sesión abierta").assertIsOn()
        app.waitForText("Este dispositivo permanecerá enlazado.")
    }

    @Test
    fun biometricLoginTurnsOnAfterTheDeviceCheck() {
        // Makes the shadowed biometric manager report that the device can authenticate.
        Shadow.extract<ShadowBiometricManager>(app.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        show("ana@cliente.test", "Cliente2025!")
        click("Autenticación biométrica")
        // The toggle opens a biometric prompt; the test waits until Robolectric holds one and then
        // passes it.
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // androidx's prompt hands the result over on a delayed main-looper task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The switch turns on only after the result arrives, so the test polls for its on state.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Autenticación biométrica") and isOn()).fetchSemanticsNodes().isNotEmpty() }
        // The flag is read through a new store on the same context, so it must have been
        // persisted, not just held in memory.
        assertTrue(BiometricCredentialsStore(app.context).isBiometricLoginEnabled())
    }
}
