/*
 * Turns a language tag into fixed button or form labels. Each function reduces the tag to its
 * primary subtag, falls back to English for unknown languages, and throws on an unknown key.
 */
package com.brimelix.tucortedo

import java.util.Locale

fun providerLoginLabel(provider: String, language: String): String {
    // For example, " fr-CA" becomes "fr" and "zh_Hans" becomes "zh". Locale.ROOT keeps lowercasing
    // independent of the device locale.
    val normalized = language.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
    val labels = when (normalized) {
        "en" -> "Continue with Google" to "Continue with Apple"
        "es" -> "Continuar con Google" to "Continuar con Apple"
        "fr" -> "Continuer avec Google" to "Continuer avec Apple"
        "ht" -> "Kontinye ak Google" to "Kontinye ak Apple"
        "zh" -> "使用 Google 继续" to "使用 Apple 继续"
        else -> "Continue with Google" to "Continue with Apple"
    }
    // Matching is exact and case-sensitive, so "Google" or any other provider throws
    // IllegalStateException.
    return when (provider) {
        "google" -> labels.first
        "apple" -> labels.second
        else -> error("Unsupported authentication provider")
    }
}

// Etiquetas localizadas del formulario de acceso por correo y contraseña.
fun authFormLabel(key: String, language: String): String {
    val normalized = language.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
    val labels = when (normalized) {
        "en" -> listOf("Email address", "Password", "Sign in", "Recover password", "Create account", "Show", "Hide")
        "es" -> listOf("Correo electrónico", "Contraseña", "Entrar", "Recuperar contraseña", "Crear cuenta", "Ver", "Ocultar")
        "fr" -> listOf("Adresse e-mail", "Mot de passe", "Se connecter", "Récupérer le mot de passe", "Créer un compte", "Afficher", "Masquer")
        "ht" -> listOf("Adrès imèl", "Modpas", "Konekte", "Rekipere modpas", "Kreye kont", "Montre", "Kache")
        "zh" -> listOf("电子邮箱", "密码", "登录", "找回密码", "创建账户", "显示", "隐藏")
        else -> listOf("Email address", "Password", "Sign in", "Recover password", "Create account", "Show", "Hide")
    }
    // Keys map to fixed indexes, so every language list must keep seven entries in the same order.
    return when (key) {
        "email" -> labels[0]
        "password" -> labels[1]
        "signIn" -> labels[2]
        "recover" -> labels[3]
        "create" -> labels[4]
        "show" -> labels[5]
        "hide" -> labels[6]
        else -> error("Unsupported auth form label")
    }
}
