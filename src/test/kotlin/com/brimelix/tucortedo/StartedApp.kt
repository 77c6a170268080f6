package com.brimelix.tucortedo

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.brimelix.tucortedo.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// MainActivity as a user starts it, against the backend stand-in: signed out, or with the session an
// earlier sign-in kept on the device; screens are reached through the drawer.
class StartedApp(private val compose: ComposeTestRule) {
    val backend = BackendStub().start()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }

    // A client on this device: it reads and writes the session storage the app keeps.
    fun deviceClient() = MobileApiClient(context, NativeAppConfig.WEB_URL)

    // A client on this device signed in as that user: the session the app finds kept at its start,
    // or, once the app runs, another person's own calls.
    fun client(email: String, password: String) = deviceClient().also {
        runBlocking { assertTrue(it.login(email, password).ok) }
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        return scenario
    }

    // Starts with a kept session of that user, lands on home and opens the drawer's screen, if any.
    fun launchSignedIn(email: String, password: String, screen: String? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        client(email, password)
        launch(intent)
        waitForText("Inicio")
        screen?.let { openScreen(it) }
        return scenario
    }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    // Clicked through its action: the snackbar may cover the button.
    fun press(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    fun openScreen(label: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        waitForText(label)
        compose.onAllNodesWithText(label).fetchSemanticsNodes().size.let { shown ->
            // The drawer's entry is the last one when the screen's title says the same.
            compose.onAllNodesWithText(label)[shown - 1].performScrollTo().performClick()
        }
    }

    // Answers the activity the app started for a result (a picker, the camera) with data, after
    // doing its part (the camera writes its picture) with the intent the app started it with.
    fun answerStartedActivity(data: Intent? = null, resultCode: Int = Activity.RESULT_OK, work: (Intent) -> Unit = {}) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            work(started.intent)
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
    }
}
