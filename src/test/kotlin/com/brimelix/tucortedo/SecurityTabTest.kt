package com.brimelix.tucortedo

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.stub.BackendStub
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// SecurityTab as NativeHomeContent shows it, against the backend stand-in (stubs/backend).
@RunWith(RobolectricTestRunner::class)
class SecurityTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<FragmentActivity>()

    private lateinit var backend: BackendStub
    private val activity get() = compose.activity
    private val messages = mutableListOf<String>()
    private var updatedUser: MobileUser? = null

    @Before
    fun start() {
        backend = BackendStub().start()
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun signedIn(email: String, password: String): Pair<MobileApiClient, MobileUser> {
        val client = MobileApiClient(activity, backend.baseUrl)
        return client to runBlocking { client.login(email, password) }.data!!
    }

    // The tab with the home's state: keep-linked and biometric flags as the root holds them.
    private fun show(client: MobileApiClient, user: MobileUser): BiometricCredentialsStore {
        val store = BiometricCredentialsStore(activity)
        compose.setContent {
            var keepLinked by remember { mutableStateOf(client.isKeepSessionOpenEnabled()) }
            val userState = remember { mutableStateOf<MobileUser?>(user) }
            val biometricEnabled = remember { mutableStateOf(store.isBiometricLoginEnabled()) }
            val hasCredentials = remember { mutableStateOf(store.hasStoredCredentials()) }
            SecurityTab(
                user = userState.value ?: user,
                apiClient = client,
                keepDeviceLinked = keepLinked,
                biometricAvailable = true,
                biometricEnabled = biometricEnabled.value,
                biometricHasStoredCredentials = hasCredentials.value,
                biometricUnavailableReason = null,
                onBiometricEnabledChange = { enabled ->
                    biometricEnabled.value = enabled
                    store.setBiometricLoginEnabled(enabled)
                },
                onConfigureBiometricNow = {
                    checkBiometricLogin(activity, true, "es", client, store, userState, biometricEnabled, hasCredentials)
                },
                onKeepDeviceLinkedChange = { enabled ->
                    keepLinked = enabled
                    client.setKeepSessionOpen(enabled)
                },
                onMessage = { messages += it },
                onUserUpdated = { updatedUser = it; userState.value = it },
                onLogout = {},
            )
        }
        await("Teléfono actual:")
        return store
    }

    // The client calls the server off the main thread: wait for what the screen or snackbar shows.
    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun awaitMessage(text: String) = compose.waitUntil(10_000) { messages.lastOrNull() == text }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun activeSessions(userId: Int) = backend.state.sessions.values.count { it.user?.id == userId && !it.revoked }

    @Test
    fun overviewShowsPhoneEmailCurrentSessionAndActivity() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        show(client, user)
        compose.onNodeWithText("Teléfono actual: +18092345678 · Verificado").assertExists()
        compose.onNodeWithText("Correo actual: ana@cliente.test").assertExists()
        compose.onNodeWithText("En uso").assertExists()
        compose.onNodeWithText(backend.state.activity.last { it.userId == user.id }.description).assertExists()
    }

    @Test
    fun passwordChangesOnlyWithTheCurrentPassword() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        show(client, user)
        type("Contraseña actual", "otra")
        type("Nueva contraseña", "NuevaClave2026")
        type("Confirmar nueva contraseña", "NuevaClave2026")
        click("Actualizar contraseña")
        awaitMessage("La contraseña actual no es correcta.")
        compose.onNodeWithText("Contraseña actual").performTextClearance()
        type("Contraseña actual", "Cliente2025!")
        click("Actualizar contraseña")
        awaitMessage("Contraseña actualizada.")
        assertEquals("NuevaClave2026", backend.state.users.getValue(user.id).password)
    }

    @Test
    fun emailChangesWithTheMailedCode() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        show(client, user)
        type("Nuevo correo", "ana.nueva@cliente.test")
        click("Enviar código")
        await("Pendiente de confirmar: ana.nueva@cliente.test")
        type("Código de verificación", backend.outbox.last { it.to == "ana.nueva@cliente.test" }.code)
        click("Verificar y actualizar email")
        awaitMessage("Correo actualizado.")
        await("Correo actual: ana.nueva@cliente.test")
        assertEquals("ana.nueva@cliente.test", updatedUser?.email)
    }

    @Test
    fun phoneVerifiesWithTheSmsCodeAfterAWrongOne() {
        val (client, user) = signedIn("lucia@salon.test", "Salon2025!")
        show(client, user)
        await("Confirmar con correo y contraseña")
        type("Contraseña de TuCorteDO (solo para cuentas con contraseña)", "Salon2025!")
        click("Confirmar con correo y contraseña")
        await("Cuenta confirmada. Completa la comprobación y solicita el SMS.")
        click("Acepto solicitar el SMS de verificación.")
        click("Enviar SMS")
        await("Código SMS solicitado.")
        val code = PhoneAuthProvider.standInSentCodes.getValue("+18494567890")
        type("Código SMS de seis dígitos", code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        click("Verificar teléfono")
        await("Código incorrecto, vencido o teléfono vinculado a otra cuenta.")
        compose.onNodeWithText("Código SMS de seis dígitos").performTextClearance()
        type("Código SMS de seis dígitos", code)
        click("Verificar teléfono")
        awaitMessage("Teléfono verificado correctamente.")
        await("Teléfono verificado.")
        assertTrue(backend.state.users.getValue(user.id).data.optString("phone_verified_at").isNotBlank())
    }

    @Test
    fun oneSessionThenTheOthersAreClosed() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        signedIn("ana@cliente.test", "Cliente2025!")
        signedIn("ana@cliente.test", "Cliente2025!")
        show(client, user)
        assertEquals(3, activeSessions(user.id))
        click("Ver sesiones adicionales")
        compose.onAllNodesWithText("Cerrar")[0].performScrollTo().performClick()
        awaitMessage("Sesiones cerradas: 1.")
        assertEquals(2, activeSessions(user.id))
        messages.clear()
        click("Cerrar otras sesiones")
        awaitMessage("Sesiones cerradas: 1.")
        assertEquals(1, activeSessions(user.id))
        assertTrue(runBlocking { client.me() }.ok)
    }

    @Test
    fun keepLinkedOffDropsTheSavedSessionThenOnKeepsItAgain() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        assertTrue(client.hasRestorableSession())
        show(client, user)
        click("Mantener sesión abierta")
        compose.onNodeWithText("Mantener sesión abierta").assertIsOff()
        compose.onNodeWithText("Sesión persistente desactivada").assertExists()
        assertFalse(client.hasRestorableSession())
        click("Mantener sesión abierta")
        compose.onNodeWithText("Mantener sesión abierta").assertIsOn()
        assertTrue(client.isKeepSessionOpenEnabled())
    }

    @Test
    fun biometricLoginTurnsOnAfterTheDeviceCheck() {
        val (client, user) = signedIn("ana@cliente.test", "Cliente2025!")
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val store = show(client, user)
        click("Autenticación biométrica")
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // androidx's prompt hands the result over on a delayed main-looper task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Autenticación biométrica") and isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(store.isBiometricLoginEnabled())
    }
}
