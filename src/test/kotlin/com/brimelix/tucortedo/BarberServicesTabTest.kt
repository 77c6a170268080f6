package com.brimelix.tucortedo

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The barber's service catalogue against the backend stand-in, composed as the home screen calls it.
@RunWith(AndroidJUnit4::class)
class BarberServicesTabTest {
    @get:Rule
    val compose = createComposeRule()
    private val session = SignedInBackend("carlos@barbero.test", "Barbero2025!")

    @After
    fun stop() = session.stop()

    @Test
    fun addsAServiceThenEditsItsPrice() {
        val messages = mutableListOf<String>()
        compose.setContent { BarberServicesTab(apiClient = session.api, onMessage = { messages += it }) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Corte clásico").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Agregar servicio").performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Diseño de cejas")
        compose.onNodeWithText("Duracion (min)").performTextReplacement("20")
        compose.onNodeWithText("Precio (RD$)").performTextReplacement("250")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("20 min - RD$ 250.00").fetchSemanticsNodes().isNotEmpty() }
        val added = session.backend.state.services.values.single { it.name == "Diseño de cejas" }
        assertEquals(2, added.barberId)

        compose.onAllNodesWithText("Editar").onLast().performScrollTo().performClick()
        compose.onNodeWithText("250.00").performTextReplacement("300")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("20 min - RD$ 300.00").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(300.0, session.backend.state.services.getValue(added.id).price, 0.0)
        assertEquals(listOf("Servicio guardado.", "Servicio guardado."), messages)
    }
}
