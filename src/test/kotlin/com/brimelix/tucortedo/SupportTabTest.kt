package com.brimelix.tucortedo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.stub.BackendStub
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
import org.robolectric.annotation.Config

// The support jobs on SupportTab, composed as NativeHomeContent calls it, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SupportTabTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var backend: BackendStub
    private val realtime = mutableStateOf<SupportCaseRealtimeUpdate?>(null)
    private val snackbar = mutableListOf<String>()

    @Before
    fun start() {
        backend = BackendStub().start()
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    private fun signedIn(email: String, password: String) =
        MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl).also { runBlocking { assertTrue(it.login(email, password).ok) } }

    private fun show(email: String, password: String, prefill: SupportCasePrefill? = null) {
        val client = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl)
        val user = runBlocking { client.login(email, password).data!! }
        val pending = mutableStateOf(prefill)
        compose.setContent {
            SupportTab(user, client, realtime.value, pending.value, { pending.value = null }, { snackbar += it })
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openCase201() {
        waitFor("Ver historial de casos")
        compose.onNodeWithText("Ver historial de casos").performClick()
        waitFor("No recibí el recibo")
        compose.onNodeWithText("#201 · No recibí el recibo").performClick()
        waitFor("Conversación del caso")
    }

    @Test
    fun createsACaseFromAnAppointmentButNotWithoutSubject() {
        show("ana@cliente.test", "Cliente2025!", SupportCasePrefill(101, "appointments", "Problema con mi cita", "Corte clásico", "2025-11-03 10:00", "completed"))
        waitFor("Cita vinculada #101")
        compose.onNodeWithText("Mensaje").performTextInput("El corte no fue el reservado.")
        compose.onNodeWithText("Asunto").performTextClearance()
        compose.onNodeWithText("Crear caso").assertIsNotEnabled()
        compose.onNodeWithText("Asunto").performTextInput("Corte equivocado")
        compose.onNodeWithText("Crear caso").assertIsEnabled().performClick()
        waitFor("Conversación del caso")
        waitFor("El corte no fue el reservado.")
        val case = backend.state.cases.values.single { it.subject == "Corte equivocado" }
        assertEquals(101, case.appointmentId)
        assertEquals("appointments", case.origin)
        assertTrue("Caso creado." in snackbar)
    }

    @Test
    fun historyLoadsMoreAndFilters() {
        show("ana@cliente.test", "Cliente2025!")
        waitFor("Casos registrados: 1 ")
        val client = signedIn("ana@cliente.test", "Cliente2025!")
        runBlocking { (1..21).forEach { assertTrue(client.createSupportCase("Caso $it", "general", "low", "Detalle $it").ok) } }
        backend.state.cases[201]!!.status = "closed"
        compose.onNodeWithText("Ver historial de casos").performClick()
        waitFor("· Caso ")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cargar más casos"))
        compose.onNodeWithText("Cargar más casos").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cargar más casos").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cerrados"))
        compose.onNodeWithText("Cerrados").performClick()
        waitFor("#201 · No recibí el recibo")
        assertTrue(compose.onAllNodesWithText("· Caso ", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun conversationRepliesLoadsOlderAndReloadsOnRealtime() {
        val analyst = signedIn("soporte@tucortedo.test", "Analista2025!")
        runBlocking { (1..20).forEach { assertTrue(analyst.sendSupportMessage(201, "Revisión $it").ok) } }
        show("ana@cliente.test", "Cliente2025!")
        openCase201()
        waitFor("Revisión 20")
        assertTrue(compose.onAllNodesWithText("Hola, no recibí el recibo de mi última cita.").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Cargar 20 mensajes anteriores").performClick()
        waitFor("Hola, no recibí el recibo de mi última cita.")

        compose.onNodeWithText("Escribe tu respuesta").performTextInput("Gracias, quedo atento.")
        compose.onNodeWithContentDescription("Enviar mensaje").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Gracias, quedo atento.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(1, backend.state.supportMessages.last().senderId)

        runBlocking { assertTrue(analyst.sendSupportMessage(201, "Recibo reenviado.").ok) }
        realtime.value = SupportCaseRealtimeUpdate(201, "message")
        waitFor("Recibo reenviado.")
    }

    @Test
    fun aClosedCaseRefusesReplies() {
        backend.state.cases[201]!!.status = "closed"
        show("ana@cliente.test", "Cliente2025!")
        openCase201()
        waitFor("Este caso está cerrado. Crea uno nuevo para continuar.")
        compose.onNodeWithText("Escribe tu respuesta").performTextInput("¿Sigue abierto?")
        compose.onNodeWithContentDescription("Enviar mensaje").assertIsNotEnabled()
    }

    @Test
    fun analystSeesWorkedCasesAndCannotCreate() {
        show("soporte@tucortedo.test", "Analista2025!")
        waitFor("Mesa de soporte móvil")
        assertTrue(compose.onAllNodesWithText("Crear caso").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Ver casos trabajados").performClick()
        waitFor("Historial de casos trabajados")
        waitFor("Solicitante: Ana Pérez")
        assertTrue(compose.onAllNodesWithText("Nueva solicitud").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun barberSendsARequestFromTheStaffCard() {
        show("carlos@barbero.test", "Barbero2025!")
        waitFor("Mis casos")
        compose.onNodeWithText("Asunto").performTextInput("Cobro duplicado")
        compose.onNodeWithText("Mensaje").performTextInput("Me cobraron dos veces la comisión.")
        compose.onAllNodesWithText("Enviar solicitud")[1].performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Me cobraron dos veces la comisión.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(2, backend.state.cases.values.single { it.subject == "Cobro duplicado" }.requesterId)
    }
}
