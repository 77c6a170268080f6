/*
 * Signs in as the barber, adds a service through the catalogue form, then edits its price. Each
 * change is checked both in the list line and in the backend's services map.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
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

// The barber's service catalogue from the drawer of the started app, against the backend stand-in.
@RunWith(AndroidJUnit4::class)
class BarberServicesTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)

    @After
    fun stop() = app.stop()

    @Test
    fun addsAServiceThenEditsItsPrice() {
        app.launchSignedIn("carlos@barbero.test", "Barbero2025!", "Servicios")
        app.waitForText("Corte clásico")

        compose.onNodeWithText("Agregar servicio").performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Diseño de cejas")
        compose.onNodeWithText("Duracion (min)").performTextReplacement("20")
        compose.onNodeWithText("Precio (RD$)").performTextReplacement("250")
        compose.onNodeWithText("Guardar").performClick()
        app.waitForText("Servicio guardado.")
        // The list line joins the duration and the price, with the price shown to two decimals.
        app.waitForText("20 min - RD$ 250.00")
        // single fails unless exactly one service has the new name.
        val added = app.backend.state.services.values.single { it.name == "Diseño de cejas" }
        // The service belongs to user 2, the barber who signed in.
        assertEquals(2, added.barberId)

        // Clicked through its action: the snackbar may cover the button.
        compose.onAllNodesWithText("Editar").onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The edit form shows the stored price with two decimals, so the field is found by that
        // text.
        compose.onNodeWithText("250.00").performTextReplacement("300")
        compose.onNodeWithText("Guardar").performClick()
        app.waitForText("20 min - RD$ 300.00")
        // The stored price must be exactly 300.0, hence the zero tolerance.
        assertEquals(300.0, app.backend.state.services.getValue(added.id).price, 0.0)
    }
}
