/*
 * The two top-bar actions shared by the login screen and home: a menu of the five interface
 * languages, which reports the chosen code, and a sun/moon button that asks for the other theme.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.luminance

/**
 * Each entry pairs a language code with a label written in that language. List order is menu
 * order, and only the code reaches the callback.
 */
private val GUEST_LANGUAGES = listOf(
    "es" to "Español",
    "en" to "English",
    "fr" to "Français",
    "ht" to "Kreyòl ayisyen",
    "zh" to "中文",
)

@Composable
fun GuestLanguageMenu(onLanguageSelected: (String) -> Unit) {
    // The open flag uses remember, not rememberSaveable, so after a configuration change the menu
    // comes back closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.Language, contentDescription = "Idioma")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its code. This composable keeps no record
            // of the current language, so the caller must apply the choice.
            GUEST_LANGUAGES.forEach { (code, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onLanguageSelected(code)
                    },
                )
            }
        }
    }
}

@Composable
fun BrandThemeToggle(onToggle: () -> Unit) {
    // Dark mode is inferred from the current theme's background rather than from a setting. For
    // example, a background luminance of 0.1 counts as dark and shows the sun icon, which offers
    // light mode. The caller decides which theme to switch to.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    IconButton(onClick = onToggle) {
        Icon(
            if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
            contentDescription = "Cambiar tema",
        )
    }
}
