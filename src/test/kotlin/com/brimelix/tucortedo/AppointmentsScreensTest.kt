package com.brimelix.tucortedo

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileAppointment
import com.brimelix.tucortedo.stub.Appointment
import com.brimelix.tucortedo.stub.BackendStub
import com.brimelix.tucortedo.stub.ChatMessage
import com.brimelix.tucortedo.stub.ts
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Home, appointments (client and barber), chat, review, report, pay and notifications on their
// screens, composed as NativeHomeContent composes them, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough for every list to be composed whole
class AppointmentsScreensTest {
    // v2: replies that come back from the client's IO threads resume on the test thread.
    @get:Rule val rule = createComposeRule()
    private lateinit var backend: BackendStub
    private val messages = mutableListOf<String>()

    @Before fun start() { backend = BackendStub().start() }

    @After fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun signedIn(email: String, password: String) = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl)
        .also { runBlocking { assertTrue(it.login(email, password).ok) } }
    private fun ana() = signedIn("ana@cliente.test", "Cliente2025!")
    private fun carlos() = signedIn("carlos@barbero.test", "Barbero2025!")

    // An appointment of Ana with Carlos, "Corte clásico", starting the given hours from now.
    private fun booked(id: Int, status: String, hours: Long): Appointment {
        val start = backend.state.now().plusHours(hours)
        return Appointment(id, 1, 2, 11, "Corte clásico", 500.0, start, start.plusMinutes(30), status, "shop", "", JSONObject(), start.ts())
            .also { backend.state.appointments[id] = it }
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // An idle pass first, so that the screens have taken in the replies that came back.
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); synchronized(backend.state) { condition() } }

    private fun showAppointments(apiClient: MobileApiClient) = rule.setContent {
        var tick by remember { mutableIntStateOf(0) }
        AppointmentsTab(apiClient, tick, null, { messages += it }, { tick += 1 }, { _, _ -> }, null, {})
    }

    @Test
    fun homeSummaryLeadsIntoTheAppointmentSupportAndOtherScreens() {
        val appointment = booked(501, "pending", 24)
        val opened = mutableListOf<Any>()
        val apiClient = ana()
        val user = runBlocking { apiClient.me().data!! }
        rule.setContent {
            HomeTab(user, apiClient, null, { opened += it }, { opened += it.id },
                { a, origin -> opened += buildSupportCasePrefill(a, origin) })
        }
        waitFor("Corte clásico")
        rule.onNodeWithText("Hola, Ana Pérez").assertExists()
        rule.onNodeWithText("Ver cita").performClick()
        rule.onNodeWithText("Soporte").performClick()
        rule.onNodeWithText("Notificaciones sin leer").performClick()
        assertEquals(
            listOf(501, SupportCasePrefill(501, "home", "Ayuda con la cita #501: Corte clásico", "Corte clásico", appointment.start.ts(), "pending"), "notifications"),
            opened,
        )
    }

    @Test
    fun clientListShowsItsActionsAndPayOpensTheCheckoutWhileTheBarberAgendaConfirms() {
        booked(501, "pending", 24)
        var apiClient by mutableStateOf(ana())
        var preselected by mutableStateOf<Int?>(501)
        rule.setContent {
            var tick by remember { mutableIntStateOf(0) }
            key(apiClient) { AppointmentsTab(apiClient, tick, null, { messages += it }, { tick += 1 }, { _, _ -> }, preselected, { preselected = null }) }
        }
        waitFor("Barbero: Carlos Gómez")
        waitUntil { preselected == null }
        rule.onNodeWithText("Mis citas").assertExists()
        rule.onNodeWithText("Confirmar").assertDoesNotExist()
        rule.onNodeWithText("Iniciar").assertDoesNotExist()
        rule.onNodeWithText("Cancelar").assertExists()
        rule.onNodeWithText("Pagar").performClick()
        waitUntil { "Se abrió PayPal para pagar la cita." in messages }
        val checkout = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("www.paypal.com", checkout.data!!.host)

        apiClient = carlos()
        waitFor("Cliente: Ana Pérez")
        rule.onNodeWithText("Agenda del barbero").assertExists()
        rule.onNodeWithText("Pagar").assertDoesNotExist()
        rule.onNodeWithText("Confirmar").performClick()
        waitUntil { backend.state.appointments.getValue(501).status == "confirmed" }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Iniciar").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Confirmar").assertDoesNotExist()
        rule.onNodeWithText("Iniciar").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Completar").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Completar").performClick()
        waitUntil { messages.size == 4 }
        assertEquals(listOf("Cita confirmada.", "Cita iniciada.", "Cita completada."), messages.drop(1))
        assertEquals("completed", backend.state.appointments.getValue(501).status)
    }

    @Test
    fun cancelWithAndWithoutTheFee() {
        val first = booked(501, "pending", 24)
        val second = booked(502, "confirmed", 48)
        showAppointments(ana())
        waitFor("Barbero: Carlos Gómez")
        rule.onAllNodesWithText("Cancelar")[0].performClick()
        rule.onNodeWithText("Acepto el cargo por cancelacion si aplica.").performClick()
        rule.onNodeWithText("Si, cancelar").performClick()
        waitUntil { first.status == "cancelled" }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Cancelar").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("Si, cancelar").performClick()
        waitUntil { second.status == "cancelled" }
        assertTrue(first.cancellationFeeAccepted)
        assertFalse(second.cancellationFeeAccepted)
    }

    @Test
    fun chatRefusesAnEmptyMessageKeepsTheDraftUnder1000SendsAndTranslates() {
        booked(501, "confirmed", 24)
        backend.state.chat += ChatMessage(backend.state.nextId(), 501, 2, "Hola Ana, te espero.", backend.state.now().ts())
        showAppointments(ana())
        waitFor("Barbero: Carlos Gómez")
        rule.onNodeWithText("Chat (1)").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Hola Ana, te espero.").assertExists()
        val field = rule.onNode(hasSetTextAction())
        field.performImeAction()
        waitUntil { "Debes escribir un mensaje." in messages }
        rule.onNodeWithContentDescription("Enviar").assertIsNotEnabled()
        field.performTextReplacement("x".repeat(1001))
        rule.onNodeWithText("1001/1000").assertDoesNotExist()
        field.performTextReplacement("x".repeat(950))
        rule.onNodeWithText("950/1000").assertExists()
        field.performTextReplacement("Llego a las 10")
        rule.onNodeWithContentDescription("Enviar").performClick()
        waitUntil { backend.state.chat.any { it.senderId == 1 && it.text == "Llego a las 10" } }
        rule.onNodeWithText("Traducir").performClick()
        waitFor("[es] Hola Ana, te espero.")
    }

    @Test
    fun reviewStaysOffAtZeroStarsThenSendsAndTheOtherPartyIsReported() {
        val appointment = booked(501, "completed", -24)
        showAppointments(ana())
        rule.onNodeWithText("Completadas").performClick()
        waitFor("Calificar")
        rule.onNodeWithText("Calificar").performClick()
        rule.onNodeWithText("Enviar resena").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Estrella 4").performClick()
        rule.onNodeWithText("4 de 5 estrellas").assertExists()
        rule.onNodeWithText("Enviar resena").assertIsEnabled().performClick()
        waitUntil { appointment.reviewRating == 4 }
        rule.onAllNodesWithText("Reportar").onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText("Motivo")).performTextReplacement("Llegó tarde")
        rule.onNodeWithText("Enviar reporte").performClick()
        waitUntil { messages.size == 2 }
        assertEquals(listOf("Gracias por tu resena.", "Reporte enviado."), messages)
        assertTrue(backend.state.reports.any { it.appointmentId == 501 && it.reportedUserId == 2 && it.reason == "Llegó tarde" })
    }

    @Test
    fun notificationsAreMarkedRead() {
        repeat(2) { backend.state.notify(2, "appointment_created", "Nueva cita", "Ana Pérez reservó Corte clásico.", 0) }
        var allRead = false
        val apiClient = carlos()
        rule.setContent { NotificationsTab(apiClient, { messages += it }, { allRead = true }) }
        waitFor("2 sin leer")
        rule.onAllNodesWithText("Nueva cita").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onNodeWithText("Marcar todas como leidas").performClick()
        waitFor("Estas al dia.")
        assertTrue(allRead)
        assertTrue(backend.state.notifications.filter { it.userId == 2 }.all { it.readAt.isNotBlank() })
    }

    @Test
    fun unparseableStartTimesSortLast() {
        val list = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl).parseAppointments(JSONArray(
            listOf("mañana" to 1, "2025-11-03 10:00:00" to 2, "2025-11-01T09:30" to 3, "" to 4, "2025-11-02 08:00" to 5)
                .map { (time, id) -> JSONObject().put("id", id).put("start_time", time) },
        ))
        assertEquals(listOf(3, 5, 2, 1, 4), list.sortedWith(StartTimeComparator()).map(MobileAppointment::id))
    }
}
