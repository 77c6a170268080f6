/*
 * Walks the registration and password recovery forms from the login screen, using helpers that
 * find controls by their visible text and scroll to them first. Fields are told apart from labels
 * by the EditableText key, toggles by sharing a row with a text, and menu options by sitting in a
 * popup or dialog. Each registration ends by ticking the three consents, creating the account, and
 * reading it back through the client that holds the app's own session. Google sign-in is steered
 * by an account set on FirebaseAuth and cleared after each test.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.MobileUser
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Registration and password recovery from the login screen of the started app, against the backend
// stand-in (its seed places and geography), on a device set to Spanish.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "es")
class NativeAccountFormTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)
    private val backend get() = app.backend

    @After
    fun stop() {
        app.stop()
        // This is a static setting, so it is cleared to keep one test's Google account out of the
        // next.
        FirebaseAuth.standInAccount = null
    }

    // The login screen's link to the registration form, or to the recovery one.
    private fun showForm(link: String = "Crear una") {
        app.launch()
        app.waitForText("Ingresar")
        app.click(link)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring EditableText separates the input from other nodes that show the same text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

    private fun type(label: String, text: String) = field(label).performScrollTo().performTextInput(text)

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The checkbox or switch in the row of a text.
    private fun tick(text: String) {
        val label = compose.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot
        // A toggle matches when its vertical extent overlaps the label's. For a label from 100 to
        // 140, a box from 95 to 145 matches and one from 150 to 190 does not. More than one
        // overlapping toggle makes the click fail.
        compose.onNode(isToggleable() and SemanticsMatcher("in the row of $text") { it.boundsInRoot.top < label.bottom && it.boundsInRoot.bottom > label.top })
            .performClick()
    }

    // Opens a language or place field and picks an option of its menu or dialog.
    private fun pick(label: String, option: String, index: Int = 0) {
        compose.onAllNodesWithText(label)[index].performScrollTo().performClick()
        // Only a node inside a popup or dialog counts, so a field already showing that text is not
        // taken.
        val choice = hasText(option) and (hasAnyAncestor(isPopup()) or hasAnyAncestor(isDialog()))
        waitFor(choice)
        compose.onNode(choice).performClick()
        // Lets the menu close and the form recompose before the next step.
        compose.waitForIdle()
    }

    private fun pickPlace(prefix: String) {
        // The shop's country and city fields have their own labels, while the province label is
        // shared.
        pick(if (prefix == "shop") "País del local" else "País", "República Dominicana")
        pick("Estado / Provincia", "Distrito Nacional")
        pick(if (prefix == "shop") "Ciudad del local" else "Ciudad", "Santo Domingo de Guzmán")
    }

    private fun typePersonal(email: String) {
        type("Nombre", "Rosa")
        type("Apellido", "Pérez")
        type("Email (login)", email)
    }

    private fun typePassword() {
        type("Contraseña", "Secreta2025!")
        type("Confirmar contraseña", "Secreta2025!")
    }

    private fun acceptAndCreate(): MobileUser {
        // Creating the account stays disabled until all three consents are ticked.
        val create = compose.onNodeWithText("Crear cuenta").performScrollTo().assertIsNotEnabled()
        listOf("Acepto los Términos y condiciones", "Acepto la Política de privacidad", "Acepto la Política de cookies").forEach(::tick)
        create.assertIsEnabled().performClick()
        // Signed in: the form gives way to the welcome screen; the session is the one the app keeps.
        app.waitForText("Bienvenido a TuCorteDO")
        // me() through the client holding the app's kept session returns the new account. Consent
        // no longer being required shows that the ticks were recorded.
        return runBlocking { app.deviceClient().me() }.data!!.also { assertFalse(it.requiresLegalConsent) }
    }

    @Test
    fun secondaryLanguageMustDifferFromTheNativeOne() {
        showForm()
        val next = compose.onNodeWithText("Siguiente")
        next.assertIsEnabled()
        tick("Idioma secundario (opcional)")
        // Ticking the optional language without choosing one blocks the step and shows the hint.
        next.assertIsNotEnabled()
        compose.onNodeWithText("Completa los campos obligatorios para continuar.").assertExists()
        // The label now shows twice, on the tick row and on the field, and index 1 opens the
        // field.
        pick("Idioma secundario (opcional)", "English", index = 1)
        next.assertIsEnabled()
        // Choosing the same language as native clears the secondary one, which is no longer offered;
        // the form's fields now speak the native language.
        pick("Idioma nativo", "English")
        next.assertIsNotEnabled()
        // After the switch the labels are in English; the second is again the field, whose menu no
        // longer offers English.
        compose.onAllNodesWithText("Secondary language (optional)")[1].performScrollTo().performClick()
        compose.onNode(hasText("English") and hasAnyAncestor(isPopup())).assertDoesNotExist()
    }

    @Test
    fun registerAClientWhoThenSignsIn() {
        showForm()
        tap("Siguiente")
        typePersonal("rosa@cliente.test")
        typePassword()
        // The place is required, the middle name, phone and address are not.
        compose.onNodeWithText("Siguiente").assertIsNotEnabled()
        pickPlace("client")
        tap("Siguiente")
        val user = acceptAndCreate()
        assertEquals("rosa@cliente.test", user.email)
        assertEquals("client", user.role)
        assertEquals("Santo Domingo de Guzmán", user.clientCity)
        // The typed password now signs in through the client as well.
        assertTrue(runBlocking { app.deviceClient().login("rosa@cliente.test", "Secreta2025!") }.ok)
    }

    @Test
    fun registerABarberWithAScheduleAndAMapPoint() {
        showForm()
        tap("Perfil de barbero")
        // The home service option is ticked before leaving the first step.
        tick("Ofrezco servicio a domicilio")
        tap("Siguiente")
        typePersonal("rosa@barberia.test")
        type("Nombre del local", "Barbería Rosa")
        pickPlace("shop")
        type("Dirección del local", "Calle Las Damas 12")
        // The device's geocoder finds nothing here, so the point is the map's centre (Santo Domingo).
        tap("Abrir en mapa")
        // A click at the map's centre sets the point.
        compose.onNodeWithTag("native_map").performScrollTo().performTouchInput { click(center) }
        compose.onNodeWithText("Usar esta ubicacion").performScrollTo().assertIsEnabled().performClick()
        typePassword()
        tap("Siguiente")
        // The schedule step stays blocked until at least one day is ticked.
        compose.onNodeWithText("Siguiente").assertIsNotEnabled()
        tick("Lunes")
        tap("Siguiente")
        val user = acceptAndCreate()
        assertEquals("barber", user.role)
        assertEquals("Barbería Rosa", user.shopName)
        assertEquals("Calle Las Damas 12", user.shopAddress)
        // Within 0.001 degrees of the expected centre.
        assertEquals(18.4861, user.shopLatitude.toDouble(), 0.001)
        assertEquals(-69.9312, user.shopLongitude.toDouble(), 0.001)
        assertTrue(user.barberOffersHomeService)
        // Monday is stored under key 1 with 09:00 to 18:00, hours the test never entered.
        assertEquals("""{"1":{"enabled":true,"start":"09:00","end":"18:00"}}""", user.availabilitySchedule)
    }

    @Test
    fun registerAfterAProviderSignInWithTheGoogleFieldsPrefilled() {
        // A Google sign-in that finds no account.
        FirebaseAuth.standInAccount = "marta@gmail.test"
        showForm("Continuar con google")
        app.waitForText("Nueva cuenta")
        tap("Siguiente")
        // The provider's email fills the login field, which cannot be edited.
        field("Email (login)").assertTextContains("marta@gmail.test").assertIsNotEnabled()
        // A provider account gets no password fields.
        compose.onNodeWithText("Contraseña").assertDoesNotExist()
        type("Nombre", "Marta")
        type("Apellido", "Gil")
        pickPlace("client")
        tap("Siguiente")
        val user = acceptAndCreate()
        assertEquals("marta@gmail.test", user.email)
        // The provider's address counts as verified.
        assertTrue(user.emailVerifiedAt.isNotBlank())
    }

    @Test
    fun recoverAPasswordAndAnUnknownEmail() {
        showForm("Olvidaste tu password?")
        val send = compose.onNodeWithText("Enviar enlace").assertIsNotEnabled()
        type("Email (login)", "ana@cliente.test")
        send.performClick()
        val reply = "Si el correo está registrado, te enviamos un enlace para restablecer la contraseña."
        waitFor(hasText(reply))
        // Exactly one mail, to the address typed, whose code holds the reset-password path.
        assertEquals(listOf("ana@cliente.test"), backend.outbox.map { it.to })
        assertTrue(backend.outbox.single().code.contains("auth/reset-password"))
        // An unknown address gets the same answer, and no mail.
        field("Email (login)").performTextReplacement("nadie@cliente.test")
        send.performClick()
        waitFor(hasText(reply))
        // The unknown address added no mail to the outbox.
        assertEquals(1, backend.outbox.size)
    }
}
