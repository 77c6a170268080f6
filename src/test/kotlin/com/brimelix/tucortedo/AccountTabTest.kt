package com.brimelix.tucortedo

import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The account screen against the backend stand-in, composed as the home screen calls it.
@RunWith(AndroidJUnit4::class)
class AccountTabTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var session: SignedInBackend

    @After
    fun stop() = session.stop()

    private fun open(email: String, password: String, section: String = "", picked: Uri = Uri.EMPTY): SignedInBackend {
        session = SignedInBackend(email, password)
        compose.setContent { AccountTabAsHome(session.api, session.user, section, picked) }
        return session
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The stand-in answers under its state's lock.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(session.backend.state) { condition() } }

    private fun shown(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun savesTheBasicProfileWithNamesCappedAtSixtyCharacters() {
        val s = open("ana@cliente.test", "Cliente2025!")
        click("Perfil")
        compose.onNodeWithText("Nombre").performTextReplacement("A".repeat(70))
        compose.onNodeWithText("A".repeat(60)).assertExists()
        compose.onNodeWithText("A".repeat(60)).performTextReplacement("Ana María")
        compose.onNodeWithText("Telefono").performTextReplacement("+18095550000")
        click("Guardar cambios")
        shown("Perfil actualizado.")
        val ana = s.backend.state.users.getValue(1)
        assertEquals("Ana María Pérez", ana.name)
        assertEquals("+18095550000", ana.str("phone"))
    }

    @Test
    fun uploadsTheProfilePhotoPickedFromTheGallery() {
        val photo = jpegFile("picked.jpg")
        val s = open("ana@cliente.test", "Cliente2025!", picked = Uri.fromFile(photo))
        click("Perfil")
        click("Galeria")
        waitFor { s.backend.state.users.getValue(1).photo != null }
        assertArrayEquals(photo.readBytes(), s.backend.state.users.getValue(1).photo)
        compose.onNodeWithContentDescription("Foto de perfil").assertExists()
        assertArrayEquals(photo.readBytes(), runBlocking { s.api.accountPortrait() })
    }

    @Test
    fun barberScheduleSavesWithSaturdaySwitchedOff() {
        val s = open("carlos@barbero.test", "Barbero2025!")
        click("Perfil del negocio")
        val saturday = WEEK_DAY_OPTIONS.first { it.first == 6 }.second
        compose.onNode(isToggleable() and hasAnySibling(hasText(saturday))).performScrollTo().performClick()
        click("Guardar cambios")
        val carlos = s.backend.state.users.getValue(2)
        waitFor { s.backend.state.schedule(carlos).keys == setOf(1, 2, 3, 4, 5) }
        assertEquals(540 to 1080, s.backend.state.schedule(carlos)[5])
    }

    @Test
    fun clientAddressComesFromTheAutocomplete() {
        val s = open("ana@cliente.test", "Cliente2025!")
        click("Mi direccion")
        compose.onNodeWithText("Direccion").performScrollTo().performTextReplacement("Independencia")
        val suggestion = "Av. Independencia 310, Gazcue, Santo Domingo"
        shown(suggestion)
        click(suggestion)
        shown("Ubicacion: 18.4640000, -69.9000000")
        click("Guardar cambios")
        waitFor { s.backend.state.users.getValue(1).str("client_place_id") == "stub-gazcue" }
        assertEquals(suggestion, s.backend.state.users.getValue(1).str("client_address"))
    }

    @Test
    fun paymentsShowTheOverviewAndOpenPayPalOnboarding() {
        val s = open("carlos@barbero.test", "Barbero2025!", section = "payments")
        shown("Historial local de pagos")
        click("Configurar cobros con PayPal")
        shown("Se abrió PayPal.")
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(opened.dataString!!.startsWith("https://www.paypal.com/bizsignup/"))
        assertEquals("pending", s.backend.state.users.getValue(2).str("seller_link_status"))
    }
}
