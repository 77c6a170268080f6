/*
 * Starts the real app under Robolectric and reports what it shows, for a person to read rather
 * than to pass or fail. System properties choose the backend, an optional sign-in and one drawer
 * screen. The run then lets the screen settle, walks the semantics tree for every text and draws
 * the window into a PNG. The compose rule has no content of its own, so ActivityScenario supplies
 * the activity it watches.
 */
package com.brimelix.tucortedo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.stub.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: README's "Start" runs it alone (`mvn test -Dtest=AppStart`; the build's default run
 * leaves it out). It starts MainActivity against the backend at tucortedo.backend.url (or one of
 * its own), signs in with tucortedo.start.user/password when given, opens the drawer entry named by
 * tucortedo.start.screen, prints the text on the screen and saves it to target/app-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls for up to 20 seconds until any node carries exactly this text, and fails with a
     * timeout otherwise.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun start() {
        // Null when an outside backend is named, so the stop at the end touches only a stub
        // started here.
        val ownBackend = if (System.getProperty("tucortedo.backend.url") == null) BackendStub().start() else null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Ingresar")
            System.getProperty("tucortedo.start.user")?.let { user ->
                compose.onNodeWithText("Email o username").performTextInput(user)
                compose.onNodeWithText("Password").performTextInput(System.getProperty("tucortedo.start.password").orEmpty())
                compose.onNodeWithText("Ingresar").performClick()
                // The drawer button is found by its content description, and it appears only once
                // the signed-in shell is up.
                compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Menú").fetchSemanticsNodes().isNotEmpty() }
            }
            System.getProperty("tucortedo.start.screen")?.let { screen ->
                compose.onNodeWithContentDescription("Menú").performClick()
                waitForText(screen)
                // A label can match more than one node, so the first match is clicked.
                compose.onAllNodesWithText(screen)[0].performClick()
            }
            compose.waitForIdle()
            Thread.sleep(1_000)
            // The second idle composes whatever arrived during the one second pause, before the
            // tree is read.
            compose.waitForIdle()
            // Walks the unmerged tree breadth first, one sequence element per level, and takeIf
            // ends the walk at the first level without children. A root over A and B, with C under
            // A, yields the texts in the order root, A, B, C.
            val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                    .flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
            }
            println("---- on the screen ----")
            texts.forEach(::println)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument has no effect; the path is relative to
                // the working directory.
                File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screenshot: target/app-start.png ----")
        }
        ownBackend?.stop()
    }
}
