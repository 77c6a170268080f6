/*
 * Maps the current support sub-view to a header title and a back action, then passes both to
 * ScreenHeader.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.SupportHeaderItem(supportView: MutableState<String>) {
    val headerTitle = when (supportView.value) {
        "create" -> "Nuevo caso"
        "conversation" -> "Conversaci\u00c3\u00b3n del caso"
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
