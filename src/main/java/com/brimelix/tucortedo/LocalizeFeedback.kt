/*
 * Turns the app's Spanish UI and server texts into the UI language. Spanish is the base language;
 * other languages read the one existing catalogue, AccountSecurityCopy, and keep the Spanish text
 * where it holds no sentence. LocalUiLanguage carries the effective UI language down the tree.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import com.brimelix.tucortedo.mobile.MobileUser
import java.util.Locale

val LocalUiLanguage = staticCompositionLocalOf { "es" }

// The five interface languages the server accepts (MobileApiClient.changeInterfaceLanguage).
private val UI_LANGUAGES = listOf("es", "en", "fr", "zh", "ht")

// "en-US", "FR" or "zh_CN" become their base code; anything unsupported falls back to Spanish.
fun normalizeLanguageCode(code: String?): String {
    val base = code.orEmpty().trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
    return if (base in UI_LANGUAGES) base else "es"
}

fun localizeFeedback(uiLanguage: String, message: String?): String {
    val text = message.orEmpty()
    val language = normalizeLanguageCode(uiLanguage)
    if (language == "es" || text.isBlank()) return text
    return AccountSecurityCopy.lookup(text, language) ?: text
}

// Signed in, the saved preference speaks; before sign-in, the guest's choice.
fun localizeFeedback(
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>,
    message: String?,
): String = localizeFeedback(
    if (user.value != null) savedLanguagePreference.value else guestLanguagePreference.value,
    message,
)

fun nativeHomeLocalizeFeedback(uiLanguage: String, rawMessage: String?): String = localizeFeedback(uiLanguage, rawMessage)

fun localizeUiText(text: String, uiLanguage: String): String = localizeFeedback(uiLanguage, text)

object AppStrings {
    fun get(text: String, lang: String): String = localizeFeedback(lang, text)
}
