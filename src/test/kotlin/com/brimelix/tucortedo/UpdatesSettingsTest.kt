package com.brimelix.tucortedo

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

// The updates card in the account screen of the started app: a manual check against the stand-in,
// which publishes no update manifest, reports the failure on the card and in a toast.
@RunWith(AndroidJUnit4::class)
class UpdatesSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = StartedApp(compose)

    @After
    fun stop() = app.stop()

    @Test
    fun manualCheckReportsItsResultOnTheCard() {
        app.context.getSharedPreferences("tcd_web_update", Context.MODE_PRIVATE).edit().putBoolean("automatic_v2", false).commit()
        app.launchSignedIn("ana@cliente.test", "Cliente2025!", "Cuenta")
        app.waitForText("Sin comprobaciones recientes")
        app.click("Buscar actualizaciones")
        val failed = "No se pudo preparar la actualización. Inténtalo más tarde."
        app.waitForText(failed)
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Sin comprobaciones recientes").assertDoesNotExist()
    }
}
