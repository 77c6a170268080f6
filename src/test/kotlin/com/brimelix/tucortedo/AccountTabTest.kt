/*
 * Robolectric runs these Compose UI tests against the whole started app, with a backend that
 * answers inside the test process. Each test signs in as a seeded account and lands on the named
 * tab, drives the screens by their visible text, then checks what the backend stored. The gallery
 * and camera are answered through the activity each tap starts, and the payments test reads the
 * browser intent the app starts. Backend state is read under its lock, because requests are served
 * from other threads.
 */
package com.brimelix.tucortedo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

// The account screens ("Cuenta", "Pagos") of the started app, against the backend stand-in.
// A phone's screen, tall enough for the whole drawer.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTabTest {
    /**
     * An empty rule sets no content of its own, so the screens on show are the ones StartedApp
     * starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own started app
     * and backend.
     */
    private val app = StartedApp(compose)
    /**
     * A getter, so each read sees the backend's current user map rather than a copy taken at
     * construction.
     */
    private val users get() = app.backend.state.users

    /**
     * Runs after every test, including a failed one, so no started app outlives its test.
     */
    @After
    fun stop() = app.stop()

    // The stand-in answers under its state's lock.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(app.backend.state) { condition() } }

    @Test
    fun savesTheBasicProfileWithNamesCappedAtSixtyCharacters() {
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Cuenta")
        app.click("Perfil")
        // Seventy characters are typed; the next line proves the field keeps only the first sixty.
        compose.onNodeWithText("Nombre").performTextReplacement("A".repeat(70))
        compose.onNodeWithText("A".repeat(60)).assertExists()
        compose.onNodeWithText("A".repeat(60)).performTextReplacement("Ana María")
        compose.onNodeWithText("Telefono").performTextReplacement("+18095550000")
        app.click("Guardar cambios")
        app.waitForText("Perfil actualizado.")
        // The stored full name joins the first name typed here with the surname the account
        // already had.
        assertEquals("Ana María Pérez", users.getValue(1).name)
        assertEquals("+18095550000", users.getValue(1).str("phone"))
        // The first name keeps both its words after the save.
        compose.onNodeWithText("Ana María").assertExists()
    }

    @Test
    fun uploadsTheProfilePhotoPickedFromTheGalleryAndTakenWithTheCamera() {
        // An 8 by 6 JPEG in the cache directory acts as the gallery pick; its bytes are compared
        // after the upload.
        val photo = File(app.context.cacheDir, "picked.jpg").also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // The permissions are granted up front, so neither tap brings up a permission prompt.
        shadowOf(app.context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Cuenta")
        app.click("Perfil")
        app.click("Galeria")
        // Answers the gallery activity the tap started, returning the file's Uri as the picked
        // image.
        app.answerStartedActivity(Intent().setData(Uri.fromFile(photo)))
        waitFor { users.getValue(1).photo != null }
        // An exact byte match, so the upload must send the picked file's bytes unchanged.
        assertArrayEquals(photo.readBytes(), users.getValue(1).photo)
        // The screen shows the portrait once the upload's answer is back.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Foto de perfil").fetchSemanticsNodes().isNotEmpty() }
        // The device's kept session reads the portrait back.
        assertArrayEquals(photo.readBytes(), runBlocking { app.deviceClient().accountPortrait() })

        // The camera writes its picture to the content Uri the app handed it and says it took one.
        val taken = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // The camera picture is 6 by 8, while the gallery image was 8 by 6, so the final wait can
        // only pass once the camera's bytes have replaced the earlier upload.
        app.click("Tomar foto")
        app.answerStartedActivity { camera ->
            val target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("content", target.scheme)
            // The test writes the picture through the app's content Uri itself, as a camera would.
            app.context.contentResolver.openOutputStream(target)!!.use { it.write(taken) }
        }
        waitFor { users.getValue(1).photo?.contentEquals(taken) == true }
    }

    @Test
    fun barberScheduleSavesWithSaturdaySwitchedOff() {
        app.launchSignedIn("carlos@barbero.test", "Barbero2025!", "Cuenta")
        app.click("Perfil del negocio")
        // Saturday's label is looked up by its ISO number 6, so the test follows whatever text
        // WEEK_DAY_OPTIONS gives that day.
        val saturday = WEEK_DAY_OPTIONS.first { it.first == 6 }.second
        // Picks the switch that sits next to Saturday's label; scrolling first brings it on screen
        // before the click.
        compose.onNode(isToggleable() and hasAnySibling(hasText(saturday))).performScrollTo().performClick()
        app.click("Guardar cambios")
        val carlos = users.getValue(2)
        // The save must leave exactly Monday to Friday in the backend schedule.
        waitFor { app.backend.state.schedule(carlos).keys == setOf(1, 2, 3, 4, 5) }
        assertEquals(540 to 1080, app.backend.state.schedule(carlos)[5])
    }

    @Test
    fun clientAddressComesFromTheAutocomplete() {
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Cuenta")
        app.click("Mi direccion")
        // Typing into the address field starts the autocomplete lookup; the next lines wait for
        // its suggestion and pick it.
        compose.onNodeWithText("Direccion").performScrollTo().performTextReplacement("Independencia")
        val suggestion = "Av. Independencia 310, Gazcue, Santo Domingo"
        app.waitForText(suggestion)
        app.click(suggestion)
        // The picked suggestion fills in coordinates, and they are shown before anything is saved.
        app.waitForText("Ubicacion: 18.4640000, -69.9000000")
        app.click("Guardar cambios")
        // The place id comes from the picked suggestion and is only stored once the profile is
        // saved.
        waitFor { users.getValue(1).str("client_place_id") == "stub-gazcue" }
        assertEquals(suggestion, users.getValue(1).str("client_address"))
    }

    @Test
    fun paymentsShowTheOverviewAndOpenPayPalOnboarding() {
        app.launchSignedIn("carlos@barbero.test", "Barbero2025!", "Pagos")
        app.waitForText("Historial local de pagos")
        app.click("Configurar cobros con PayPal")
        app.waitForText("Se abrió PayPal.")
        // The onboarding link opens in an activity started by the app; its Uri must begin with the
        // sign-up prefix, and the backend must mark the seller link pending.
        val opened = shadowOf(app.context).nextStartedActivity
        assertTrue(opened.dataString!!.startsWith("https://www.paypal.com/bizsignup/"))
        assertEquals("pending", users.getValue(2).str("seller_link_status"))
    }
}
