package com.brimelix.tucortedo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class NativeAccountFormTest {
    @get:Rule
    val compose = createComposeRule()

    private var signedIn: MobileUser? = null

    // The form as the root screen shows it.
    private fun showForm(api: MobileApiClient, isRegister: Boolean = true, googleFields: Map<String, String> = emptyMap()) {
        compose.setContent {
            NativeAccountForm(
                isRegister = isRegister,
                initialGoogleFields = googleFields,
                apiClient = api,
                effectiveUiLanguage = "es",
                onBack = {},
                onLanguageChange = {},
                toggleTheme = {},
                onAuthenticated = { signedIn = it },
            )
        }
    }

    // The checkbox or switch beside a text.
    private fun tick(text: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(text))).performClick()

    private fun pick(fieldLabel: String, option: String, index: Int = 0) {
        compose.onAllNodesWithText(fieldLabel)[index].performClick()
        compose.onNode(hasText(option) and (hasAnyAncestor(isPopup()) or hasAnyAncestor(isDialog()))).performClick()
        compose.waitForIdle()
    }

    @Test
    fun secondaryLanguageMustDifferFromTheNativeOne() {
        showForm(MobileApiClient(RuntimeEnvironment.getApplication(), "https://127.0.0.1:9"))
        val next = compose.onNodeWithText("Siguiente")
        next.assertIsEnabled()
        tick("Idioma secundario (opcional)")
        next.assertIsNotEnabled()
        compose.onNodeWithText("Completa los campos obligatorios para continuar.").assertExists()
        pick("Idioma secundario (opcional)", "English", index = 1)
        next.assertIsEnabled()
        // Choosing the same language as native clears the secondary one.
        pick("Idioma nativo", "English")
        next.assertIsNotEnabled()
        compose.onAllNodesWithText("Idioma secundario (opcional)")[1].performClick()
        compose.onNode(hasText("English") and hasAnyAncestor(isPopup())).assertDoesNotExist()
    }
}
