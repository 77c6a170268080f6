package com.brimelix.tucortedo

import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.stub.BackendStub
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// The sign-in jobs (jobs.md A2-A4, B1-B4) on the screens, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<FragmentActivity>()
    private lateinit var backend: BackendStub
    private val current = mutableStateOf<SignInRoot?>(null)
    private val root get() = current.value!!

    // A new start of the app: new client and state on the same screen.
    private fun launch() = compose.activityRule.scenario.onActivity { current.value = SignInRoot(it) }

    @Before
    fun start() {
        backend = BackendStub().start()
        launch()
        compose.setContent { current.value?.Content() }
    }

    @After
    fun stop() {
        backend.stop()
        FirebaseAuth.standInAccount = null
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // Scrolled into view first where the screen scrolls (the small test screen cuts the login card).
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("Email o username").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        click("Ingresar")
    }

    private fun allowBiometrics() =
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    // The device's answer once the prompt is up: the owner's fingerprint or screen lock.
    private fun passPrompt() {
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test
    fun logInOpensHome() {
        logIn("ana@cliente.test", "Cliente2025!")
        waitForText("home:ana@cliente.test")
        waitForText("Sesion iniciada.")
    }

    @Test
    fun wrongPasswordShowsTheServerError() {
        logIn("ana@cliente.test", "otra")
        waitForText("Correo o contraseña incorrectos.")
        assertNull(root.user.value)
    }

    @Test
    fun emptyFieldsKeepTheButtonOff() {
        compose.onNodeWithText("Ingresar").assertIsNotEnabled()
        compose.onNodeWithText("Email o username").performTextInput("ana@cliente.test")
        compose.onNodeWithText("Ingresar").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("x")
        compose.onNodeWithText("Ingresar").assertIsEnabled()
    }

    @Test
    fun providerSignIn() {
        FirebaseAuth.standInAccount = "carlos@barbero.test"
        click("Continuar con google")
        waitForText("home:carlos@barbero.test")
    }

    @Test
    fun providerSignInOfAnUnknownAccountOpensTheRegisterForm() {
        FirebaseAuth.standInAccount = "pedro@nuevo.test"
        click("Continuar con apple")
        waitForText("registro:pedro@nuevo.test")
        assertEquals("register", root.accountMode.value)
    }

    @Test
    fun googleInTheBrowser() {
        root.firebaseAuth = null
        click("Abrir Google en navegador")
        waitForText("Cancelar y usar email")
        // The user confirms the account on the page the app opened.
        val page = shadowOf(compose.activity).nextStartedActivity.dataString!!
        OkHttpClient().newCall(Request.Builder().url(page).post(FormBody.Builder().add("email", "ana@cliente.test").build()).build())
            .execute().close()
        waitForText("home:ana@cliente.test")
    }

    @Test
    fun cancellingTheBrowserSignInReturnsToTheForm() {
        root.firebaseAuth = null
        click("Abrir Google en navegador")
        waitForText("Cancelar y usar email")
        click("Cancelar y usar email")
        waitForText("Abrir Google en navegador")
        assertNull(root.user.value)
        assertNull(root.loginError.value)
    }

    @Test
    fun biometricLoginResumesTheProtectedSession() {
        allowBiometrics()
        logIn("ana@cliente.test", "Cliente2025!")
        waitForText("home:ana@cliente.test")
        BiometricCredentialsStore(compose.activity).setBiometricLoginEnabled(true)
        launch()
        click("Entrar con biometria")
        passPrompt()
        waitForText("home:ana@cliente.test")
    }

    @Test
    fun acceptingConsentLeadsToOnboarding() {
        logIn("nuevo@cliente.test", "Nuevo2025!")
        waitForText("Aceptar y continuar")
        compose.onNodeWithText("Aceptar y continuar").assertIsNotEnabled()
        repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
        click("Aceptar y continuar")
        waitForText("Bienvenido a TuCorteDO")
        assertFalse(root.user.value!!.requiresLegalConsent)
    }

    @Test
    fun finishingOnboardingOpensHome() {
        root.user.value = runBlocking {
            root.api.login("nuevo@cliente.test", "Nuevo2025!")
            root.api.acceptCompliance().data
        }
        click("Continuar")
        waitForText("home:nuevo@cliente.test")
        waitForText("Onboarding completado.")
    }

    @Test
    fun restoreFailureOffersRetryAndLogin() {
        root.restoreErrorKey.value = "restore.unavailable"
        root.restoreFailed.value = true
        waitForText("No pudimos conectar con el servidor. Revisa tu conexion y reintenta.")
        click("Reintentar conexion")
        waitForText("Loading your session...")
        assertEquals(1, root.restoreAttempt.value)
        root.booting.value = false
        root.restoreFailed.value = true
        click("Ir a iniciar sesion")
        waitForText("Ingresar")
    }

    // Signed in with biometrics on and the app back from the background.
    private fun lockedAs(email: String, password: String) {
        allowBiometrics()
        val signedIn = runBlocking { root.api.login(email, password).data!! }
        root.biometricEnabled.value = true
        root.deviceLocked.value = true
        root.user.value = signedIn
        waitForText("Confirma la identidad de tu misma cuenta.")
    }

    @Test
    fun unlockNeedsThePromptAndTheSameUser() {
        lockedAs("ana@cliente.test", "Cliente2025!")
        click("Desbloquear")
        passPrompt()
        waitForText("home:ana@cliente.test")

        root.deviceLocked.value = true
        root.user.value = root.user.value!!.copy(id = 99)
        click("Desbloquear")
        passPrompt()
        waitForText("La sesion protegida ya no esta disponible. Inicia sesion nuevamente.")
        assertTrue(root.deviceLocked.value)
    }

    @Test
    fun lockScreenSignsOut() {
        lockedAs("ana@cliente.test", "Cliente2025!")
        click("Cerrar sesion en este dispositivo")
        waitForText("Ingresar")
        assertFalse(runBlocking { root.api.me() }.ok)
    }

    @Test
    fun guestLanguage() {
        compose.onNodeWithContentDescription("Idioma").performClick()
        click("English")
        compose.waitForIdle()
        assertEquals("en", root.guestLanguage.value)
        assertEquals("en", root.prefs.getString("guest_ui_language", null))
    }
}
