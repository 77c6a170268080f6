package com.brimelix.tucortedo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.stub.BackendStub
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The search tab as NativeHomeContent composes it, against the backend stand-in: search, profile,
// deep link, share, map, gallery and booking.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class SearchTabTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var backend: BackendStub
    private val messages = mutableListOf<String>()
    private var booked = 0
    private var consumed = 0

    @Before
    fun start() {
        backend = BackendStub().start()
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun signIn(email: String, password: String): Pair<MobileApiClient, MobileUser> {
        val client = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl)
        return client to runBlocking { client.login(email, password) }.data!!
    }

    private fun show(email: String = "ana@cliente.test", password: String = "Cliente2025!", deepLink: String? = null): MobileApiClient {
        val (client, user) = signIn(email, password)
        val link = mutableStateOf(deepLink)
        compose.setContent {
            SearchTab(client, user, onBooked = { booked++ }, onMessage = { messages += it }, initialBarberId = link.value,
                onConsumeInitialBarberId = { consumed++; link.value = null })
        }
        return client
    }

    // A working day of both seeded barbers, after today in the stand-in's zone.
    private val tuesday = LocalDate.now(ZoneId.of("America/Santo_Domingo")).with(TemporalAdjusters.next(DayOfWeek.TUESDAY)).toString()

    private fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text), useUnmergedTree = false).also {
        runCatching { it.performScrollTo() }
    }

    private fun tap(text: String) {
        waitFor(text)
        node(text).performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).also {
        runCatching { it.performScrollTo() }
    }.performTextReplacement(text)

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun search(quick: String = "", barber: String = "") {
        type("Fecha", tuesday)
        type("Busqueda rapida", quick)
        type("Nombre del barbero", barber)
        tap("Buscar barberos")
        // Found barbers fold the filters away; nothing found is said in a message.
        compose.waitUntil(15_000) { messages.isNotEmpty() || compose.onAllNodes(hasText("Cambiar filtros", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchWithFiltersAndSuggestionsThenNothingFound() {
        show()
        // Under two characters nothing is suggested; from two on the directory answers.
        type("Busqueda rapida", "b")
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Corte y barba")).fetchSemanticsNodes().size)
        type("Busqueda rapida", "barba")
        waitFor("Corte y barba")
        type("Fecha", tuesday)
        tap("Corte y barba")
        tap("Buscar barberos")
        waitFor("Carlos Gómez")
        compose.onNodeWithText("Lucía Martínez").assertDoesNotExist()
        tap("1 barberos listos - Cambiar filtros")
        search(quick = "", barber = "Nadie")
        assertEquals(listOf("No encontramos barberos con esos filtros."), messages)
        compose.onNodeWithText("Sin resultados cargados").assertExists()
    }

    @Test
    fun profileWithReviewsMapAndTheInvalidIdRule() {
        val client = show()
        search(barber = "Carlos")
        tap("Ver perfil")
        waitFor("Excelente corte, muy puntual.")
        node("12 años de experiencia").assertExists()
        tap("Ver en mapa")
        // The map preview repeats the shop and its address over the profile.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Calle El Conde 105, Zona Colonial, Santo Domingo")).fetchSemanticsNodes().size == 2 }
        // An id under 1 is refused before any request, and the snapshot stays on screen.
        val target = mutableStateOf<Int?>(null)
        val barber = mutableStateOf<MobileBarber?>(null)
        val snapshot = runBlocking { client.getBarberProfile(2) }.data!!.copy(id = 0)
        searchTabOpenBarberProfileById(CoroutineScope(Dispatchers.Unconfined), target, mutableStateOf(false), barber, client, { messages += it }, 0, snapshot)
        compose.waitUntil(15_000) { messages.isNotEmpty() }
        assertEquals(listOf("Debes seleccionar un barbero válido."), messages)
        assertEquals(snapshot, barber.value)
    }

    @Test
    fun deepLinkOpensThePublishedProfileOnce() {
        show(deepLink = backend.state.users.getValue(3).ref)
        waitFor("Lucía Martínez")
        node("Perfil del barbero").assertExists()
        node("Muy buen peinado.").assertExists()
        assertEquals(1, consumed)
    }

    @Test
    fun shareSendsTheLinkWithItsQrAndCopyPutsItOnTheClipboard() {
        show()
        search(barber = "Carlos")
        tap("Ver perfil")
        val link = "https://booking.example/p/" + backend.state.users.getValue(2).ref
        waitFor(link)
        tap("Copiar enlace")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap("Compartir")
        compose.waitUntil(15_000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Perfil de barbero\n$link", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.brimelix.tucortedo.fileprovider", image.authority)
    }

    @Test
    fun galleryOfABarberShowsItsPhotos() {
        show()
        search(barber = "Carlos")
        tap("Galería")
        waitFor("Instalaciones")
        val cuts = backend.state.photos.values.count { it.barberId == 2 && it.category == "cut" }
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescriptionPrefix("Cortes realizados")).fetchSemanticsNodes().size == cuts }
        compose.onNodeWithText("Añadir foto").assertDoesNotExist()
    }

    @Test
    @Config(shadows = [BitmapFactoryImageDecoder::class])
    fun barberUploadsThenDeletesAPhotoOfTheirGallery() {
        val (client, _) = signIn("carlos@barbero.test", "Barbero2025!")
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        BitmapFactoryImageDecoder.file = picked
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(picked))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                GalleryDialog(client, 2, true, "es", inline = true) {}
            }
        }
        val before = backend.state.photos.values.count { it.barberId == 2 }
        waitFor("Añadir foto")
        node("Añadir foto").assertIsNotEnabled()
        compose.onAllNodes(hasText("Instalaciones") and hasClickAction())[0].performClick()
        // The consent box: the one toggle without a label of its own.
        compose.onNode(SemanticsMatcher("consent") {
            SemanticsProperties.ToggleableState in it.config && SemanticsProperties.Text !in it.config
        }).performClick()
        tap("Añadir foto")
        compose.waitUntil(15_000) { backend.state.photos.values.count { it.barberId == 2 } == before + 1 }
        assertEquals("shop", backend.state.photos.values.last().category)
        // Consent is asked again for every upload.
        waitFor("Añadir foto")
        node("Añadir foto").assertIsNotEnabled()
        // Every thumbnail loaded, the new one included.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescriptionPrefix("Cortes realizados") or hasContentDescriptionPrefix("Instalaciones")).fetchSemanticsNodes().size == before + 1
        }
        compose.onAllNodes(hasText("Eliminar"))[0].performClick()
        waitFor("¿Eliminar foto?")
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { backend.state.photos.values.count { it.barberId == 2 } == before }
    }

    // Each service row of the result card has its own "Reservar": the one level with the service's name.
    private fun openBooking(barber: String, service: String) {
        search(barber = barber)
        val row = compose.onNodeWithText(service).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasText("Reservar"))
        buttons[buttons.fetchSemanticsNodes().indices.minBy { abs(buttons[it].fetchSemanticsNode().boundsInRoot.center.y - row) }].performClick()
        waitFor("Reserva profesional")
        type("Fecha", tuesday)
    }

    private fun pickFirstSlot() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Cargando horarios...")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Hora").performClick()
        compose.waitForIdle()
        val slot = Regex("^\\d{2}:\\d{2}$")
        compose.onAllNodes(SemanticsMatcher("slot") { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { slot.matches(it.text) } == true
        })[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun bookAtTheShop() {
        show()
        openBooking("Carlos", "Corte clásico")
        pickFirstSlot()
        type("Notas", "Sin prisa")
        node("Confirmar").assertIsEnabled().performClick()
        compose.waitUntil(15_000) { booked == 1 }
        val appointment = backend.state.appointments.values.last()
        assertEquals("shop", appointment.locationType)
        assertEquals(tuesday, appointment.start.toLocalDate().toString())
        assertEquals("Sin prisa", appointment.notes)
    }

    @Test
    fun bookAtHomeWithAPointPickedOnTheMap() {
        show()
        openBooking("Carlos", "Corte y barba")
        pickFirstSlot()
        tap("A domicilio")
        // The profile's address is the starting one; a map point replaces it with coordinates.
        node("Av. Gustavo Mejía Ricart 54, Piantini, Santo Domingo").assertExists()
        tap("Elegir en el mapa")
        compose.onNodeWithTag("native_map").performTouchInput { click(center) }
        tap("Usar esta ubicacion")
        waitFor("18.4861000, -69.9312000")
        type("Piso", "3")
        node("Confirmar").assertIsEnabled().performClick()
        compose.waitUntil(15_000) { booked == 1 }
        val home = backend.state.appointments.values.last().home
        assertEquals("18.4861000, -69.9312000", home.getString("home_client_address"))
        assertEquals("3", home.getString("home_client_floor"))
        assertTrue(home.getDouble("home_travel_price") > 200.0)
    }

    @Test
    fun noSlotsThatDayAndHomeServiceOnlyWhereOffered() {
        show()
        openBooking("Lucía", "Peinado")
        // Lucía does not work on Mondays and offers no home service.
        type("Fecha", LocalDate.parse(tuesday).minusDays(1).toString())
        waitFor("No hay horarios disponibles para esta fecha.")
        node("Este barbero solo atiende en local.").assertExists()
        compose.onNodeWithText("A domicilio").assertDoesNotExist()
        node("Confirmar").assertIsNotEnabled()
    }

    private fun hasContentDescriptionPrefix(prefix: String) = SemanticsMatcher("description $prefix") { n ->
        n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.any { it.startsWith(prefix) } == true
    }
}

// Robolectric's legacy graphics have no ImageDecoder; this one decodes the picked file with BitmapFactory.
@Implements(ImageDecoder::class)
class BitmapFactoryImageDecoder {
    companion object {
        var file: File? = null

        @JvmStatic
        @Implementation
        fun decodeBitmap(source: ImageDecoder.Source, listener: ImageDecoder.OnHeaderDecodedListener): Bitmap =
            BitmapFactory.decodeFile(file!!.path)
    }
}
