/*
 * Maps the current support sub-view to a header title and a back action, then passes both to
 * ScreenHeader.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.SupportHeaderItem(supportView: MutableState<String>) {
    val headerTitle = when (supportView.value) {
        "create" -> "Nuevo caso"
        "conversation" -> "Conversaci\u00f3n del caso"
        "history" -> "Historial de casos"
        else -> "Soporte"
    }
    // Back goes from conversation to history, and from every other view, unknown ones included, to
    // home.
    val onBack = {
        supportView.value = if (supportView.value == "conversation") "history" else "home"
    }
    ScreenHeader(headerTitle, onBack)
}

// Title row of a sub-view with a back arrow before the title.
@Composable
internal fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}
