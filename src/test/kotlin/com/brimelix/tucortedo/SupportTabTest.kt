/*
 * Drives the support screens of the launched app as each seeded role: the client creates, lists
 * and answers cases, the analyst reviews worked cases and the barber sends a request. Each test
 * signs in through a device client, launches MainActivity with that kept session and opens a
 * screen from the drawer. State the UI cannot set up, such as a closed case 201 or many cases or
 * messages, is written into backend.state or sent by client calls before launch.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The support jobs, reached from the drawer (or an appointment) of the started app, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class SupportTabTest {
    /**
     * An empty rule launches nothing and only reads whatever Compose content MainActivity shows,
     * so each test must launch through app first.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Built per test instance, so every test starts its own BackendStub.
     */
    private val app = StartedApp(compose)

    @After fun stop() = app.stop()

    /**
     * Substring matching lets partial texts such as "· Caso " match whole rows.
     */
    private fun waitFor(text: String) = app.waitForText(text, substring = true)

    /**
     * Opens the history and then seeded case 201, waiting for each target before clicking it,
     * since both screens load from the backend.
     */
    private fun openCase201() {
        waitFor("Ver historial de casos")
        compose.onNodeWithText("Ver historial de casos").performClick()
        waitFor("No recibí el recibo")
        compose.onNodeWithText("#201 · No recibí el recibo").performClick()
        waitFor("Conversación del caso")
    }

    @Test
    fun createsACaseFromAnAppointmentButNotWithoutSubject() {
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Mis citas")
        app.click("Todas")
        waitFor("Barbero: Carlos Gómez")
        compose.onAllNodesWithText("Soporte")[0].performClick() // appointment 101's, before the drawer's
        waitFor("Cita vinculada #101")
        compose.onNodeWithText("Mensaje").performTextInput("El corte no fue el reservado.")
        // The subject is cleared after the message is typed, so the disabled button shows that an
        // empty subject alone blocks creation.
        compose.onNodeWithText("Asunto").performTextClearance()
        compose.onNodeWithText("Crear caso").assertIsNotEnabled()
        compose.onNodeWithText("Asunto").performTextInput("Corte equivocado")
        compose.onNodeWithText("Crear caso").assertIsEnabled().performClick()
        waitFor("Conversación del caso")
        waitFor("El corte no fue el reservado.")
        waitFor("Caso creado.")
        // single fails unless exactly one case has this subject; its appointment link and origin
        // come from opening support on appointment 101.
        val case = app.backend.state.cases.values.single { it.subject == "Corte equivocado" }
        assertEquals(101, case.appointmentId)
        assertEquals("appointments", case.origin)
    }

    @Test
    fun historyLoadsMoreAndFilters() {
        val client = app.client("ana@cliente.test", "Cliente2025!")
        // Twenty-one extra open cases, made before launch, make the history offer "Cargar más
        // casos", and the closed filter must then hide all of them.
        runBlocking { (1..21).forEach { assertTrue(client.createSupportCase("Caso $it", "general", "low", "Detalle $it").ok) } }
        app.backend.state.cases[201]!!.status = "closed"
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Soporte")
        waitFor("Ver historial de casos")
        compose.onNodeWithText("Ver historial de casos").performClick()
        waitFor("· Caso ")
        // The history is a lazy list whose lower rows are not composed, so it is scrolled by index
        // until the button exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cargar más casos"))
        compose.onNodeWithText("Cargar más casos").performClick()
        // Waiting for the button to vanish makes sure the next page has loaded before filtering.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cargar más casos").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cerrados"))
        compose.onNodeWithText("Cerrados").performClick()
        waitFor("#201 · No recibí el recibo")
        compose.onNodeWithText("Cerrado · Pagos · Media").assertExists() // labels, not the keys
        assertTrue(compose.onAllNodesWithText("· Caso ", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun conversationRepliesLoadsOlderAndReloadsOnRealtime() {
        val analyst = app.client("soporte@tucortedo.test", "Analista2025!")
        // Twenty analyst messages after the seeded opening message leave that opening message
        // outside the first page, so it appears only after older messages are loaded.
        runBlocking { (1..20).forEach { assertTrue(analyst.sendSupportMessage(201, "Revisión $it").ok) } }
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Soporte")
        openCase201()
        waitFor("Revisión 20")
        assertTrue(compose.onAllNodesWithText("Hola, no recibí el recibo de mi última cita.").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Cargar 20 mensajes anteriores").performClick()
        waitFor("Hola, no recibí el recibo de mi última cita.")

        compose.onNodeWithText("Escribe tu respuesta").performTextInput("Gracias, quedo atento.")
        compose.onNodeWithContentDescription("Enviar mensaje").performClick()
        // Excluding nodes with a set-text action keeps the input field, which may still hold the
        // text, from matching; only the sent message counts.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Gracias, quedo atento.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // User 1 is the signed-in client, so the reply was stored as theirs.
        assertEquals(1, app.backend.state.supportMessages.last().senderId)

        // The stand-in tells Ana's app of the analyst's message through the realtime socket.
        runBlocking { assertTrue(analyst.sendSupportMessage(201, "Recibo reenviado.").ok) }
        waitFor("Recibo reenviado.")
    }

    @Test
    fun aClosedCaseRefusesReplies() {
        app.backend.state.cases[201]!!.status = "closed"
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Soporte")
        openCase201()
        waitFor("Este caso está cerrado. Crea uno nuevo para continuar.")
        compose.onNodeWithText("Escribe tu respuesta").performTextInput("¿Sigue abierto?")
        // Typing stays possible on a closed case; only sending is disabled.
        compose.onNodeWithContentDescription("Enviar mensaje").assertIsNotEnabled()
    }

    @Test
    fun analystSeesWorkedCasesAndCannotCreate() {
        app.launchSignedIn("soporte@tucortedo.test", "Analista2025!", "Soporte")
        waitFor("Mesa de soporte móvil")
        assertTrue(compose.onAllNodesWithText("Crear caso").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Ver casos trabajados").performClick()
        waitFor("Historial de casos trabajados")
        waitFor("Solicitante: Ana Pérez")
        assertTrue(compose.onAllNodesWithText("Nueva solicitud").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun barberSendsARequestFromTheStaffCard() {
        app.launchSignedIn("carlos@barbero.test", "Barbero2025!", "Soporte")
        waitFor("Mis casos")
        compose.onNodeWithText("Asunto").performTextInput("Cobro duplicado")
        compose.onNodeWithText("Mensaje").performTextInput("Me cobraron dos veces la comisión.")
        // Several nodes read "Enviar solicitud"; index 1 is the staff card's button this test
        // clicks, so reordering them changes the target.
        compose.onAllNodesWithText("Enviar solicitud")[1].performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Me cobraron dos veces la comisión.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // Requester 2 is the signed-in barber.
        assertEquals(2, app.backend.state.cases.values.single { it.subject == "Cobro duplicado" }.requesterId)
    }
}
