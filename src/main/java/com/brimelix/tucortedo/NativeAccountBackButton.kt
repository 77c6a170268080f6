/*
 * Draws the back arrow for the native account screens, with a 48 dp touch target, disabled while
 * busy is true.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeAccountBackButton(
    goBack: () -> Unit,
    busy: MutableState<Boolean>,
    registration: Boolean,
    step: MutableIntState,
    language: String
) {
    IconButton(
        onClick = goBack,
        modifier = Modifier.size(48.dp),
        enabled = !busy.value
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = nativeAccountText(
                language,
                if (registration && step.intValue > 0) "previous" else "back"
            )
        )
    }
}
