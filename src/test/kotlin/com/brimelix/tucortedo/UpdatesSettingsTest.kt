package com.brimelix.tucortedo

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.update.WebUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

// The updates card in the account settings: a manual check against the stand-in, which publishes no
// update manifest, reports the failure on the card and in a toast.
@RunWith(AndroidJUnit4::class)
class UpdatesSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val session = SignedInBackend("ana@cliente.test", "Cliente2025!")

    @After
    fun stop() = session.stop()

    @Test
    fun manualCheckReportsItsResultOnTheCard() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("tcd_web_update", Context.MODE_PRIVATE).edit().putBoolean("automatic_v2", false).commit()
        // The interface language the root keeps for the signed-in user; the updater's toasts read it.
        app.getSharedPreferences("tucortedo_mobile_ui", Context.MODE_PRIVATE).edit().putString("ui_language", "es").commit()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        WebUpdater(activity)
        activity.setContent { AccountTabAsHome(session.api, session.user) }
        compose.onNodeWithText("Sin comprobaciones recientes").assertExists()
        compose.onNodeWithText("Buscar actualizaciones").performScrollTo().performClick()
        val failed = "No se pudo preparar la actualización. Inténtalo más tarde."
        compose.waitUntil(10_000) { compose.onAllNodesWithText(failed).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
    }
}
