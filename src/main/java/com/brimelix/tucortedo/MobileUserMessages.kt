/*
 * Texts the root screens look up by key. Each key holds its Spanish text, the app's base language;
 * localizeFeedback turns it into the UI language where the copy catalogue holds the sentence.
 */
package com.brimelix.tucortedo

object MobileUserMessages {
    private val texts = mapOf(
        "login.failed" to "No fue posible iniciar sesion.",
        "compliance.failed" to "No fue posible registrar tu aceptacion de los documentos legales.",
        "onboarding.failed" to "No fue posible completar el onboarding.",
        "legal.openFailed" to "No fue posible abrir el documento legal.",
        "biometric.unavailable" to "La biometria no esta disponible en este dispositivo.",
        "biometric.enrollFailed" to "No fue posible activar la biometria.",
        "restore.retryTitle" to "Reintentar conexion",
        "restore.cancel" to "Ir a iniciar sesion",
        "restore.unavailable" to "No pudimos conectar con el servidor. Revisa tu conexion y reintenta.",
        "restore.expired" to "Tu sesion vencio. Inicia sesion nuevamente.",
        "account.unknown" to "Cuenta sin verificar",
    )

    fun text(key: String, lang: String): String = localizeFeedback(lang, texts[key] ?: key)

    // A restore error key; none or an unknown one reads as the server being out of reach.
    fun message(key: String?, lang: String): String =
        text(key?.takeIf { it in texts } ?: "restore.unavailable", lang)
}

// The lock and biometric states; any other key is a restore error key.
fun deviceSecurityText(lang: String, key: String?): String = when (key) {
    "locked" -> localizeFeedback(lang, "Confirma la identidad de tu misma cuenta.")
    "unavailable" -> localizeFeedback(lang, "No se pudo confirmar tu identidad.")
    "expired" -> localizeFeedback(lang, "La sesion protegida ya no esta disponible. Inicia sesion nuevamente.")
    else -> MobileUserMessages.message(key, lang)
}
