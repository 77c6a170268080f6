/*
 * Drives the client's and the barber's appointment screens through the launched app. Each test
 * seeds the backend's shared state, signs in, and then checks both the UI and what the backend
 * recorded. Appointments are written straight into the state map, with start times relative to the
 * backend's own clock. Checks on backend data poll while holding the state's lock. The last test
 * feeds raw JSON to the client's parser and checks the order StartTimeComparator gives.
 */
package com.brimelix.tucortedo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileAppointment
import com.brimelix.tucortedo.stub.Appointment
import com.brimelix.tucortedo.stub.ChatMessage
import com.brimelix.tucortedo.stub.ts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Home, appointments (client and barber), chat, review, report, pay and notifications, reached
// from the drawer of the started app, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough for every list to be composed whole
class AppointmentsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)

    @After fun stop() = app.stop()

    /**
     * Signs in with the given account and opens the named drawer screen.
     */
    private fun ana(screen: String) = app.launchSignedIn("ana@cliente.test", "Cliente2025!", screen)
    private fun carlos(screen: String) = app.launchSignedIn("carlos@barbero.test", "Barbero2025!", screen)

    // An appointment of Ana with Carlos, "Corte clásico", starting the given hours from now.
    private fun booked(id: Int, status: String, hours: Long): Appointment {
        // The start is relative to the backend's clock, so a negative hours count books in the
        // past, as the review test does with -24.
        val start = app.backend.state.now().plusHours(hours)
        // Stored by id in the backend's map, replacing whatever that id held. The returned object
        // is the stored one, so tests can read its later status straight off it.
        return Appointment(id, 1, 2, 11, "Corte clásico", 500.0, start, start.plusMinutes(30), status, "shop", "", JSONObject(), start.ts())
            .also { app.backend.state.appointments[id] = it }
    }

    /**
     * Each poll lets compose go idle first, so work queued by the UI runs between polls. It then
     * reads the condition while holding the state's lock, and times out after 15 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); synchronized(app.backend.state) { condition() } }
    // Clicked through its action: the snackbar may cover the button.
    private fun press(text: String) = app.press(text)

    @Test
    fun homeSummaryLeadsIntoTheAppointmentSupportAndOtherScreens() {
        val appointment = booked(501, "pending", 24)
        ana("Inicio")
        app.waitForText("Corte clásico")
        compose.onNodeWithText("Hola, Ana Pérez").assertExists()
        app.click("Ver cita")
        app.waitForText("Barbero: Carlos Gómez")
        compose.onNodeWithText("Consulta, paga y da seguimiento a tus reservas.").assertExists()
        app.openScreen("Inicio")
        app.waitForText("Ver cita")
        compose.onAllNodesWithText("Soporte")[0].performClick() // the card's, before the drawer's
        app.waitForText("Cita vinculada #501")
        app.waitForText("${appointment.start.ts()} · pending · home")
        compose.onNodeWithText("Ayuda con la cita #501: Corte clásico").assertExists()
        app.openScreen("Inicio")
        app.waitForText("Notificaciones sin leer")
        app.click("Notificaciones sin leer")
        app.waitForText("Estas al dia.")
    }

    @Test
    fun clientListShowsItsActionsAndPayOpensTheCheckoutWhileTheBarberAgendaConfirms() {
        booked(501, "pending", 24)
        ana("Mis citas")
        app.waitForText("Barbero: Carlos Gómez")
        compose.onNodeWithText("Confirmar").assertDoesNotExist()
        compose.onNodeWithText("Iniciar").assertDoesNotExist()
        compose.onNodeWithText("Cancelar").assertExists()
        app.click("Pagar")
        app.waitForText("Se abrió PayPal para pagar la cita.")
        // Robolectric records the intents the app starts; this takes the next one, the checkout
        // link.
        val checkout = shadowOf(app.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("www.paypal.com", checkout.data!!.host)

        // The client's activity is closed before the barber's session starts.
        app.scenario.close()
        carlos("Agenda")
        app.waitForText("Cliente: Ana Pérez")
        compose.onNodeWithText("Agenda del barbero").assertExists()
        compose.onNodeWithText("Pagar").assertDoesNotExist()
        app.click("Confirmar")
        // Waits on the backend's record, not on the screen, before looking for the confirmation
        // message.
        waitUntil { app.backend.state.appointments.getValue(501).status == "confirmed" }
        app.waitForText("Cita confirmada.")
        app.waitForText("Iniciar")
        compose.onNodeWithText("Confirmar").assertDoesNotExist()
        press("Iniciar")
        app.waitForText("Completar")
        press("Completar")
        app.waitForText("Cita iniciada.")
        app.waitForText("Cita completada.")
        assertEquals("completed", app.backend.state.appointments.getValue(501).status)
    }

    @Test
    fun cancelWithAndWithoutTheFee() {
        val first = booked(501, "pending", 24)
        val second = booked(502, "confirmed", 48)
        ana("Mis citas")
        app.waitForText("Barbero: Carlos Gómez")
        // The list shows 501 before 502 (24 against 48 hours ahead), so only the first
        // cancellation accepts the fee.
        compose.onAllNodesWithText("Cancelar")[0].performClick()
        compose.onNodeWithText("Acepto el cargo por cancelacion si aplica.").performClick()
        compose.onNodeWithText("Si, cancelar").performClick()
        waitUntil { first.status == "cancelled" }
        // Once 501 is cancelled its button goes, which leaves exactly one Cancelar, 502's.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cancelar").fetchSemanticsNodes().size == 1 }
        press("Cancelar")
        compose.onNodeWithText("Si, cancelar").performClick()
        waitUntil { second.status == "cancelled" }
        assertTrue(first.cancellationFeeAccepted)
        assertFalse(second.cancellationFeeAccepted)
    }

    @Test
    fun chatRefusesAnEmptyMessageKeepsTheDraftUnder1000SendsAndTranslates() {
        booked(501, "confirmed", 24)
        // A message from user 2 on appointment 501 is what the Chat button later counts as (1).
        app.backend.state.chat += ChatMessage(app.backend.state.nextId(), 501, 2, "Hola Ana, te espero.", app.backend.state.now().ts())
        ana("Mis citas")
        app.waitForText("Barbero: Carlos Gómez")
        app.click("Chat (1)")
        // The chat is open once a node that accepts text input is composed.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Hola Ana, te espero.").assertExists()
        val field = compose.onNode(hasSetTextAction())
        // Sending the empty draft through the keyboard action shows an error instead.
        field.performImeAction()
        app.waitForText("Debes escribir un mensaje.")
        compose.onNodeWithContentDescription("Enviar").assertIsNotEnabled()
        field.performTextReplacement("x".repeat(1001))
        // A 1001 character draft is not taken, so that counter never appears, while 950 characters
        // are kept and counted.
        compose.onNodeWithText("1001/1000").assertDoesNotExist()
        field.performTextReplacement("x".repeat(950))
        compose.onNodeWithText("950/1000").assertExists()
        field.performTextReplacement("Llego a las 10")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // Sender 1 is Ana, the signed-in client.
        waitUntil { app.backend.state.chat.any { it.senderId == 1 && it.text == "Llego a las 10" } }
        compose.onNodeWithText("Traducir").performClick()
        app.waitForText("[es] Hola Ana, te espero.", substring = true)
    }

    @Test
    fun reviewStaysOffAtZeroStarsThenSendsAndTheOtherPartyIsReported() {
        // Completed a day ago, so it is listed under Completadas.
        val appointment = booked(501, "completed", -24)
        ana("Mis citas")
        app.click("Completadas")
        app.waitForText("Calificar")
        app.click("Calificar")
        // The button stays disabled until a star is chosen.
        compose.onNodeWithText("Enviar resena").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Estrella 4").performClick()
        compose.onNodeWithText("4 de 5 estrellas").assertExists()
        compose.onNodeWithText("Enviar resena").assertIsEnabled().performClick()
        waitUntil { appointment.reviewRating == 4 }
        app.waitForText("Gracias por tu resena.")
        compose.onAllNodesWithText("Reportar").onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction() and hasText("Motivo")).performTextReplacement("Llegó tarde")
        compose.onNodeWithText("Enviar reporte").performClick()
        app.waitForText("Reporte enviado.")
        // User 2, Carlos, is the other party of the appointment, so the report names him.
        assertTrue(app.backend.state.reports.any { it.appointmentId == 501 && it.reportedUserId == 2 && it.reason == "Llegó tarde" })
    }

    @Test
    fun notificationsAreMarkedReadAndTheMenuBadgeClears() {
        // Two unread notifications for user 2, the barber who signs in next.
        repeat(2) { app.backend.state.notify(2, "appointment_created", "Nueva cita", "Ana Pérez reservó Corte clásico.", 0) }
        carlos("Notificaciones")
        app.waitForText("2 sin leer")
        app.waitForText("2") // the menu's badge
        assertEquals(2, compose.onAllNodesWithText("Nueva cita").fetchSemanticsNodes().size)
        app.click("Marcar todas como leidas")
        app.waitForText("Estas al dia.")
        // With every notification read, the badge has nothing left to show.
        compose.onNodeWithText("2").assertDoesNotExist()
        // A non-blank readAt marks a notification read on the backend.
        assertTrue(app.backend.state.notifications.filter { it.userId == 2 }.all { it.readAt.isNotBlank() })
    }

    @Test
    fun unparseableStartTimesSortLast() {
        // Only id and start_time are set: three times in different layouts, plus two that don't
        // parse, a word and an empty string.
        val list = MobileApiClient(app.context, app.backend.baseUrl).parseAppointments(JSONArray(
            listOf("mañana" to 1, "2025-11-03 10:00:00" to 2, "2025-11-01T09:30" to 3, "" to 4, "2025-11-02 08:00" to 5)
                .map { (time, id) -> JSONObject().put("id", id).put("start_time", time) },
        ))
        // The parseable times come first in ascending order: the T-separated 09:30 time (3), then
        // 08:00 (5) and 10:00:00 (2) on the following days. The two that don't parse follow in
        // their input order, 1 then 4.
        assertEquals(listOf(3, 5, 2, 1, 4), list.sortedWith(StartTimeComparator()).map(MobileAppointment::id))
    }
}
