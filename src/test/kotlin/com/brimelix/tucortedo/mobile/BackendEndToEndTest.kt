/*
 * Runs MobileApiClient directly, without any UI, against a BackendStub started before each test
 * and stopped after it. Each test signs in as a seeded user and checks what the server returns
 * and, where it matters, what it keeps in backend.state.
 */
package com.brimelix.tucortedo.mobile

import com.brimelix.tucortedo.stub.BackendStub
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The client's calls against the backend stand-in (stubs/backend), seeded users included: catches
// contract mismatches between what MobileApiClient sends and reads and what the stand-in serves.
@RunWith(RobolectricTestRunner::class)
class BackendEndToEndTest {
    private lateinit var backend: BackendStub

    @Before
    fun start() {
        backend = BackendStub().start()
    }

    @After
    fun stop() {
        backend.stop()
        // Cleared so no backend URL property carries over to the next test.
        System.clearProperty("tucortedo.backend.url")
    }

    private fun client() = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl)

    /**
     * Fails at once if sign-in does not succeed, so later failures concern the call under test.
     */
    private fun signedIn(email: String, password: String) = client().also { runBlocking { assertTrue(it.login(email, password).ok) } }

    @Test
    fun signInThenMeIsTheSameUser() = runBlocking {
        val client = client()
        // A wrong password is tried first and yields the client-facing message instead of data.
        assertEquals("Correo o contraseña incorrectos.", client.login("ana@cliente.test", "otra").error)
        val user = client.login("ana@cliente.test", "Cliente2025!").data!!
        assertEquals("client", user.role)
        assertFalse(user.requiresLegalConsent)
        assertEquals(user.id, client.me().data!!.id)
        assertTrue(client.getRealtimeSocketUrl()!!.startsWith("wss://127.0.0.1:"))
    }

    @Test
    fun searchAndBookTakesTheSlot() = runBlocking {
        val client = signedIn("ana@cliente.test", "Cliente2025!")
        // single throws unless the "barba" search finds exactly one barber.
        val barber = client.searchBarbers("", "barba", "", "", "").data!!.single()
        val service = barber.services.first { it.name == "Corte y barba" }
        val today = LocalDate.now(ZoneId.of("America/Santo_Domingo"))
        // Days run from tomorrow through seven days ahead in the America/Santo_Domingo zone; map
        // is eager, so all seven days are queried before first picks the earliest with a free
        // slot, and first throws if none has one.
        val (day, slots) = (1L..7L).map { today.plusDays(it).toString() }
            .map { it to client.listAvailableAppointmentSlots(barber.id, service.id, it).data!! }.first { it.second.isNotEmpty() }
        assertTrue(client.createAppointment(barber.id, service.id, day, slots.first(), "").ok)
        // The booked slot must be gone from that day's list.
        assertFalse(slots.first() in client.listAvailableAppointmentSlots(barber.id, service.id, day).data!!)
    }

    @Test
    fun listAppointmentsPagesForEachRole() = runBlocking {
        val barber = signedIn("carlos@barbero.test", "Barbero2025!")
        // With limit 1 the barber's single appointment leaves no further page, while the client's
        // "all" list has more, so nextOffset is 1, the count already read.
        val page = barber.listAppointments("", limit = 1).data!!
        assertEquals("barber", page.role)
        assertEquals("completed", page.appointments.single().status)
        assertFalse(page.hasMore)
        val client = signedIn("ana@cliente.test", "Cliente2025!")
        val first = client.listAppointments("all", limit = 1).data!!
        assertTrue(first.hasMore)
        assertEquals(1, first.nextOffset)
        assertEquals("Ana Pérez", first.appointments.single().clientName)
    }

    @Test
    fun supportCaseWithAMessageReachesTheAnalystAndBack() = runBlocking {
        val client = signedIn("ana@cliente.test", "Cliente2025!")
        val case = client.createSupportCase("Cambio de hora", "appointments", "high", "Quiero mover mi cita").data!!
        assertEquals("open", case.status)
        val analyst = signedIn("soporte@tucortedo.test", "Analista2025!")
        // forceRefresh skips the client's list cache, so the new case is read from the server.
        assertTrue(analyst.listSupportCases(forceRefresh = true).data!!.items.any { it.id == case.id })
        // The analyst's reply comes back with the case's assigned analyst set.
        assertEquals("Marta Ruiz", analyst.sendSupportMessage(case.id, "¿A qué hora te viene bien?").data!!.assignedAnalystName)
        val thread = client.listSupportMessages(case.id, forceRefresh = true).data!!
        // Oldest first; isMine is judged from the reading client, so the opening message is the
        // client's own and the reply is not.
        assertEquals(listOf("Quiero mover mi cita", "¿A qué hora te viene bien?"), thread.messages.map { it.message })
        assertEquals(listOf(true, false), thread.messages.map { it.isMine })
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() = runBlocking {
        val client = signedIn("ana@cliente.test", "Cliente2025!")
        assertTrue(client.logout().ok)
        assertFalse(client.me().ok)
        // Every session of user 1 kept in the backend's state is marked revoked.
        assertTrue(backend.state.sessions.values.filter { it.user?.id == 1 }.all { it.revoked })
    }
}
