package com.brimelix.tucortedo

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.brimelix.tucortedo.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private lateinit var backend: BackendStub
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        backend = BackendStub().start()
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    // A session kept on the device, as an earlier run of the app leaves it.
    private fun keepSessionOf(email: String, password: String) = runBlocking {
        assertTrue(MobileApiClient(context, NativeAppConfig.WEB_URL).login(email, password).ok)
    }

    private fun ana() = backend.state.users.values.first { it.email == "ana@cliente.test" }

    private fun openScreen(label: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        waitForText(label)
        click(label)
    }

    @Test
    fun signedOutStartShowsTheLoginThenSignInRegistersPushAndSignOutReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Ingresar")
            compose.onNodeWithText("Email o username").performTextInput("ana@cliente.test")
            compose.onNodeWithText("Password").performTextInput("Cliente2025!")
            click("Ingresar")
            waitForText("Inicio")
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
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().size == 2 }
            runBlocking {
                val barber = MobileApiClient(context, NativeAppConfig.WEB_URL)
                assertTrue(barber.login("carlos@barbero.test", "Barbero2025!").ok)
                assertTrue(barber.sendAppointmentMessage(101, "¿Todo bien con el corte?").ok)
            }
            waitForText("Chat (1)")
        }
    }

    @Test
    fun biometricLoginThenLeavingAndReturningFindsTheLock() {
        keepSessionOf("ana@cliente.test", "Cliente2025!")
        BiometricCredentialsStore(context).setBiometricLoginEnabled(true)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("Entrar con biometria")
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitForText("Inicio")
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("Confirma la identidad de tu misma cuenta.")
        }
    }

    @Test
    fun aBarberLinkOpensTheBarbersProfile() {
        keepSessionOf("ana@cliente.test", "Cliente2025!")
        val ref = backend.state.users.values.first { it.email == "carlos@barbero.test" }.ref
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://booking.example/p/$ref"))
            .setClassName(context, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(link).use {
            waitForText("Perfil del barbero")
        }
    }
}
