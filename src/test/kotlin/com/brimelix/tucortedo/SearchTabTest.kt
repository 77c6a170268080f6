/*
 * Drives the started app through its search screen and the screens reached from it. It taps and
 * types on Compose semantics nodes, then checks what is shown and what landed in the backend's
 * state. Each test signs in through StartedApp, which waits and navigates through the rule's
 * compose test, and app.stop runs after each test. The helper steps build on one another: type and
 * tap find nodes by text, search fills the filter form and waits for the result header,
 * openBooking presses the result row's booking button, and pickFirstSlot chooses the first time
 * slot. A shadow of ImageDecoder lets the upload test decode a picked file.
 */
package com.brimelix.tucortedo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.MobileBarber
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Search, profile, deep link, share, map, gallery and booking in the started app, reached from the
// drawer, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1800dp")
class SearchTabTest {
    /**
     * An empty rule launches no activity of its own; StartedApp starts MainActivity and queries
     * and waits through this rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * StartedApp.
     */
    private val app = StartedApp(compose)

    /**
     * Runs after each test, a failed one included, so the launched app is shut down before the
     * next test starts.
     */
    @After
    fun stop() = app.stop()

    /**
     * Signs in as the seeded client and opens the screen whose drawer title is the third argument.
     */
    private fun showSearch() = app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Buscar barbero")

    // A working day of both seeded barbers, after today in the stand-in's zone.
    private val tuesday = LocalDate.now(ZoneId.of("America/Santo_Domingo")).with(TemporalAdjusters.next(DayOfWeek.TUESDAY)).toString()

    /**
     * Matches the merged tree, so text inside a clickable row resolves to that row. The scroll is
     * attempted and its failure ignored, because a node outside a scrollable container can't be
     * scrolled to; more than one match makes the later action fail instead.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text), useUnmergedTree = false).also {
        runCatching { it.performScrollTo() }
    }

    /**
     * Waits for the text before acting, then for Compose to settle, so the next step sees the
     * screen that the click produced.
     */
    private fun tap(text: String) {
        app.waitForText(text)
        node(text).performClick()
        compose.waitForIdle()
    }

    /**
     * The field is found by its label together with the set-text action, so plain text with the
     * same words is never chosen. Replacement discards what the field held, which is why search
     * can pass empty strings to reset a filter.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).also {
        runCatching { it.performScrollTo() }
    }.performTextReplacement(text)

    // Found barbers fold the filters away; nothing found is said in a message.
    private fun search(quick: String = "", barber: String = "", until: String = "Cambiar filtros") {
        // All three fields are filled on every call, so values from an earlier search never carry
        // into the next one.
        type("Fecha", tuesday)
        type("Busqueda rapida", quick)
        type("Nombre del barbero", barber)
        tap("Buscar barberos")
        // The default ends the wait at the fold header, whose full text begins with the count,
        // hence the substring match; one result gives "1 barberos listos - Cambiar filtros".
        app.waitForText(until, substring = true)
    }

    @Test
    fun searchWithFiltersAndSuggestionsThenNothingFound() {
        showSearch()
        // Under two characters nothing is suggested; from two on the directory answers.
        type("Busqueda rapida", "b")
        // Moves the virtual clock a full second past typing one character, so the zero count below
        // means no suggestion came, not that none had come yet.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Corte y barba")).fetchSemanticsNodes().size)
        type("Busqueda rapida", "barba")
        app.waitForText("Corte y barba")
        type("Fecha", tuesday)
        // Choosing the suggestion sets the service filter, and the results narrow to one barber,
        // as the header tapped below shows.
        tap("Corte y barba")
        tap("Buscar barberos")
        app.waitForText("Carlos Gómez")
        compose.onNodeWithText("Lucía Martínez").assertDoesNotExist()
        // Tapping the header unfolds the filters again, so search can refill them.
        tap("1 barberos listos - Cambiar filtros")
        // A barber name that matches nobody ends at the empty message instead of the header.
        search(barber = "Nadie", until = "No encontramos barberos con esos filtros.")
        compose.onNodeWithText("Sin resultados cargados").assertExists()
    }

    @Test
    fun profileWithReviewsMapAndTheInvalidIdRule() {
        showSearch()
        search(barber = "Carlos")
        tap("Ver perfil")
        app.waitForText("Excelente corte, muy puntual.")
        node("12 años de experiencia").assertExists()
        tap("Ver en mapa")
        // The map preview repeats the shop and its address over the profile.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Calle El Conde 105, Zona Colonial, Santo Domingo")).fetchSemanticsNodes().size == 2 }
        // An id under 1 is refused before any request, and the snapshot stays on screen.
        val client = app.client("ana@cliente.test", "Cliente2025!")
        // Collects whatever the function reports through its message callback.
        val messages = mutableListOf<String>()
        // Holds the profile on screen; the check at the end expects it to hold the snapshot.
        val barber = mutableStateOf<MobileBarber?>(null)
        // A real profile fetched from the backend for id 2, copied with id 0.
        val snapshot = runBlocking { client.getBarberProfile(2) }.data!!.copy(id = 0)
        // Calls the screen's open-by-id step directly, with 0 as the id and the snapshot as the
        // profile already showing. Dispatchers.Unconfined starts any launched coroutine on this
        // thread right away.
        searchTabOpenBarberProfileById(CoroutineScope(Dispatchers.Unconfined), mutableStateOf(null), mutableStateOf(false), barber, client, { messages += it }, 0, snapshot)
        // The message can arrive after the call returns if the function suspends, so the test
        // polls for it.
        compose.waitUntil(15_000) { messages.isNotEmpty() }
        assertEquals(listOf("Debes seleccionar un barbero válido."), messages)
        assertEquals(snapshot, barber.value)
    }

    @Test
    fun aLinkOpensThePublishedProfileOnceWhereShareSendsItWithItsQrAndCopyPutsItOnTheClipboard() {
        // Builds the public link from the ref the backend holds for user id 3, so the test follows
        // whatever ref the seed gave.
        val link = "https://booking.example/p/" + app.backend.state.users.getValue(3).ref
        // A VIEW intent aimed at MainActivity makes the app start from the link, as a tapped link
        // would.
        app.launchSignedIn("ana@cliente.test", "Cliente2025!",
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app.context, MainActivity::class.java.name))
        app.waitForText("Muy buen peinado.")
        node("Lucía Martínez").assertExists()
        // The profile shows the very link it shares, the same string built above.
        app.waitForText(link)
        tap("Copiar enlace")
        val clipboard = app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy places one clip item holding exactly the link text.
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap("Compartir")
        // Robolectric records started activities instead of running them, so the test polls until
        // the share has been recorded.
        compose.waitUntil(15_000) { shadowOf(app.context).peekNextStartedActivity() != null }
        // Reading nextStartedActivity also takes the intent off Robolectric's queue.
        val chooser = shadowOf(app.context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is a fixed title line, a newline, then the link.
        assertEquals("Perfil de barbero\n$link", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The QR image goes as a PNG through the app's FileProvider authority, so the receiver
        // gets a content URI, not a file path.
        assertEquals("com.brimelix.tucortedo.fileprovider", image.authority)
        // The link was used up: the search screen opened again shows no profile.
        compose.onNodeWithContentDescription("Cerrar").performClick()
        // Leaving through Inicio and coming back builds the search screen again, where a link
        // still pending would show the profile once more.
        app.openScreen("Inicio")
        app.openScreen("Buscar barbero")
        app.waitForText("Buscar barberos")
        compose.onNodeWithText("Perfil del barbero").assertDoesNotExist()
    }

    @Test
    fun galleryOfABarberShowsItsPhotos() {
        showSearch()
        search(barber = "Carlos")
        tap("Galería")
        app.waitForText("Instalaciones")
        // Counts the cut photos of barber id 2 in the backend, so the wait below expects exactly
        // that many thumbnails, matched by the description prefix.
        val cuts = app.backend.state.photos.values.count { it.barberId == 2 && it.category == "cut" }
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescriptionPrefix("Cortes realizados")).fetchSemanticsNodes().size == cuts }
        // A client looking at a barber's gallery gets no upload button.
        compose.onNodeWithText("Añadir foto").assertDoesNotExist()
        // A photo opens full size and zooms with a pinch whose first finger moves before the second lands.
        compose.onAllNodes(hasContentDescriptionPrefix("Cortes realizados"))[0].performClick()
        // The full-size viewer is the node described as the gallery; the test waits for it before
        // reading its bounds.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Galería")).fetchSemanticsNodes().isNotEmpty() }
        val photo = compose.onNode(hasContentDescription("Galería"))
        // Bounds before the pinch, kept to compare widths afterwards.
        val fitted = photo.fetchSemanticsNode().boundsInRoot
        // Pointer 0 lands at the centre and moves 4 px right; pointer 1 then lands 100 px right of
        // the centre and slides to 300 px. The fingers spread from 96 px apart to 296 px apart,
        // and the check below expects the image to come out wider.
        photo.performTouchInput {
            down(0, center)
            moveBy(0, Offset(4f, 0f))
            down(1, center + Offset(100f, 0f))
            moveTo(1, center + Offset(300f, 0f))
            up(1)
            up(0)
        }
        compose.waitForIdle()
        assertTrue(photo.fetchSemanticsNode().boundsInRoot.width > fitted.width)
    }

    @Test
    @Config(shadows = [BitmapFactoryImageDecoder::class])
    fun barberUploadsThenDeletesAPhotoOfTheirGallery() {
        // A 64×48 PNG written to the cache directory is the file that the picker result will point
        // at.
        val picked = File(app.context.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The decoder shadow reads this file whatever source it is handed, so it has to be set
        // before the app decodes the upload.
        BitmapFactoryImageDecoder.file = picked
        // Signs in as barber id 2 and opens the gallery straight from the drawer.
        app.launchSignedIn("carlos@barbero.test", "Barbero2025!", "Galería")
        // The waits below count on this collection as the upload and then the deletion change the
        // backend.
        val photos = app.backend.state.photos.values
        val before = photos.count { it.barberId == 2 }
        app.waitForText("Añadir foto")
        // Upload starts disabled; the steps below pick the shop category and tick consent before
        // the upload is tapped.
        node("Añadir foto").assertIsNotEnabled()
        // Only clickable nodes count, so a plain heading with the same text is skipped; the first
        // clickable one is chosen.
        compose.onAllNodes(hasText("Instalaciones") and hasClickAction())[0].performClick()
        // The consent box: the one toggle without a label of its own.
        compose.onNode(SemanticsMatcher("consent") {
            SemanticsProperties.ToggleableState in it.config && SemanticsProperties.Text !in it.config
        }).performClick()
        tap("Añadir foto")
        // Answers the image picker started by the tap with a result whose data is the file's URI.
        app.answerStartedActivity(Intent().setData(Uri.fromFile(picked)))
        compose.waitUntil(15_000) { photos.count { it.barberId == 2 } == before + 1 }
        // Choosing Instalaciones stores the new photo in the shop category.
        assertEquals("shop", photos.last().category)
        // Consent is asked again for every upload.
        app.waitForText("Añadir foto")
        node("Añadir foto").assertIsNotEnabled()
        // Every thumbnail loaded, the new one included.
        compose.waitUntil(15_000) {
            // The total over both prefixes must equal before + 1; for example, 3 photos of barber
            // 2 before the upload means 4 thumbnails now.
            compose.onAllNodes(hasContentDescriptionPrefix("Cortes realizados") or hasContentDescriptionPrefix("Instalaciones")).fetchSemanticsNodes().size == before + 1
        }
        // The first delete button on the page; the dialog's confirm button has the same text, so
        // it is told apart by its dialog ancestor.
        compose.onAllNodes(hasText("Eliminar"))[0].performClick()
        app.waitForText("¿Eliminar foto?")
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        // The deletion is confirmed in the backend when the count is back to the one before the
        // upload.
        compose.waitUntil(15_000) { photos.count { it.barberId == 2 } == before }
    }

// Each service row of the result card has its own "Reservar": the one level with the service's name.
    private fun openBooking(barber: String, service: String) {
        search(barber = barber)
        // Vertical centre of the service's text, in root coordinates.
        val row = compose.onNodeWithText(service).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasText("Reservar"))
        // Presses the Reservar whose centre lies nearest that row. For example, buttons at y 300
        // and 420 with the row at 410 give distances of 110 and 10, so the second button is
        // pressed.
        buttons[buttons.fetchSemanticsNodes().indices.minBy { abs(buttons[it].fetchSemanticsNode().boundsInRoot.center.y - row) }].performClick()
        app.waitForText("Reserva profesional")
        // The booking form has its own date field, filled with the same Tuesday so that slots load
        // for a working day.
        type("Fecha", tuesday)
    }

    private fun pickFirstSlot() {
        // Slots load after the date is set, so the picker is opened only once the loading text is
        // gone.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Cargando horarios...")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Hora").performClick()
        compose.waitForIdle()
        // A slot is any text that is exactly two digits, a colon and two digits, such as 09:30;
        // the first matching node is clicked.
        val slot = Regex("^\\d{2}:\\d{2}$")
        compose.onAllNodes(SemanticsMatcher("slot") { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { slot.matches(it.text) } == true
        })[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun bookAtTheShop() {
        showSearch()
        openBooking("Carlos", "Corte clásico")
        pickFirstSlot()
        type("Notas", "Sin prisa")
        // node scrolls the button into reach; it must be enabled before it is clicked.
        node("Confirmar").assertIsEnabled().performClick()
        app.waitForText("Solicitud de cita enviada.")
        // Read back from the backend, where the last stored appointment is the one just made.
        val appointment = app.backend.state.appointments.values.last()
        assertEquals("shop", appointment.locationType)
        assertEquals(tuesday, appointment.start.toLocalDate().toString())
        assertEquals("Sin prisa", appointment.notes)
    }

    @Test
    fun bookAtHomeWithAPointPickedOnTheMap() {
        showSearch()
        openBooking("Carlos", "Corte y barba")
        pickFirstSlot()
        tap("A domicilio")
        // The profile's address is the starting one; a map point replaces it with coordinates.
        node("Av. Gustavo Mejía Ricart 54, Piantini, Santo Domingo").assertExists()
        tap("Elegir en el mapa")
        // The map, found by its test tag, is clicked at its centre; the coordinates this yields
        // are then checked in the address field.
        compose.onNodeWithTag("native_map").performTouchInput { click(center) }
        tap("Usar esta ubicacion")
        // The picked point replaces the address as latitude and longitude, each with seven
        // decimals.
        app.waitForText("18.4861000, -69.9312000")
        type("Piso", "3")
        node("Confirmar").assertIsEnabled().performClick()
        app.waitForText("Solicitud de cita enviada.")
        val home = app.backend.state.appointments.values.last().home
        assertEquals("18.4861000, -69.9312000", home.getString("home_client_address"))
        assertEquals("3", home.getString("home_client_floor"))
        // Home service adds a travel price, and only a lower bound on it is checked.
        assertTrue(home.getDouble("home_travel_price") > 200.0)
    }

    @Test
    fun noSlotsThatDayAndHomeServiceOnlyWhereOffered() {
        showSearch()
        openBooking("Lucía", "Peinado")
        // Lucía does not work on Mondays and offers no home service.
        type("Fecha", LocalDate.parse(tuesday).minusDays(1).toString())
        app.waitForText("No hay horarios disponibles para esta fecha.")
        node("Este barbero solo atiende en local.").assertExists()
        compose.onNodeWithText("A domicilio").assertDoesNotExist()
        // With no slot available, confirmation stays disabled.
        node("Confirmar").assertIsNotEnabled()
    }

    /**
     * Matches when any of the node's content descriptions starts with the prefix, so every
     * thumbnail of a category matches whatever follows the category name.
     */
    private fun hasContentDescriptionPrefix(prefix: String) = SemanticsMatcher("description $prefix") { n ->
        n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.any { it.startsWith(prefix) } == true
    }
}

// Robolectric's legacy graphics have no ImageDecoder; this one decodes the picked file with BitmapFactory.
@Implements(ImageDecoder::class)
class BitmapFactoryImageDecoder {
    companion object {
        var file: File? = null

        /**
         * Ignores both the source and the listener and decodes the file set above; a null file
         * throws here.
         */
        @JvmStatic
        @Implementation
        fun decodeBitmap(source: ImageDecoder.Source, listener: ImageDecoder.OnHeaderDecodedListener): Bitmap =
            BitmapFactory.decodeFile(file!!.path)
    }
}
