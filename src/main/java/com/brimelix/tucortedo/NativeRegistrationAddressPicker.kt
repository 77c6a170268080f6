/*
 * The address field of the registration form. Typing asks the server for address suggestions in
 * countryCode; picking one fetches its place (address, coordinates, zone) and hands it to
 * onSelected. "Open in map" lets the user point at the place instead: the map opens on the typed
 * address with cityState and hands back the point with the address found for it.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brimelix.tucortedo.mobile.MobileAddressLocation
import com.brimelix.tucortedo.mobile.MobileAddressSuggestion
import com.brimelix.tucortedo.mobile.MobileApiClient
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps none of the address itself. value and placeId come from the caller, and the picker holds
 * only the suggestions, the last chosen text, the error and the map dialog state.
 */
@Composable
internal fun NativeRegistrationAddressPicker(
    api: MobileApiClient,
    language: String,
    label: String,
    countryCode: String,
    cityState: String,
    value: String,
    placeId: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onSelected: (MobileAddressLocation) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One token for the picker's whole life. It is reused for every suggestion and detail request
    // and is not renewed after a pick.
    val sessionToken = remember { UUID.randomUUID().toString() }
    val suggestions = remember { mutableStateOf(emptyList<MobileAddressSuggestion>()) }
    // The text of the last place chosen, which needs no suggestions until it is edited.
    val chosen = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    val showMap = remember { mutableStateOf(false) }
    // Remembered outside the if, so the map selection outlives closing and reopening the dialog.
    val mapSelection = remember { mutableStateOf<MapLocationSelection?>(null) }
    // Records chosen before onSelected runs. When the caller writes the address back into value,
    // the effect then finds value equal to chosen and sends nothing. The stored copy is cut to 255
    // characters, and the effect compares it with value exactly.
    val choose = { location: MobileAddressLocation ->
        chosen.value = location.address.take(255)
        suggestions.value = emptyList()
        onSelected(location)
    }
    // Any change in value, placeId or countryCode cancels a pending delay or request and starts
    // over.
    LaunchedEffect(value, placeId, countryCode) {
        // Cleared first, so a stale list disappears on every change, even when no request follows.
        suggestions.value = emptyList()
        val query = value.trim()
        // A trimmed query shorter than three characters, such as "ab ", a known place, or unedited
        // chosen text all skip the request.
        if (placeId.isNotBlank() || value == chosen.value || query.length < 3) return@LaunchedEffect
        delay(350)
        // A failed request has no data and so leaves the list empty. Its error is not shown.
        suggestions.value = api.registrationAddressSuggestions(query, countryCode, sessionToken).data.orEmpty()
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = {
                error.value = ""
                onValueChange(it)
            },
            enabled = !busy,
            label = { Text(label) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        suggestions.value.forEach { suggestion ->
            Text(
                text = suggestion.description,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy) {
                        // Emptying the list removes the rows at once, so a second tap cannot start
                        // another details request.
                        suggestions.value = emptyList()
                        scope.launch {
                            val details = api.registrationAddressDetails(suggestion.placeId, countryCode, sessionToken)
                            // A missing result stores the server's error, or "auth_error" when
                            // that is blank. Either text goes through translate when it is shown.
                            details.data?.let(choose) ?: run { error.value = details.error.orEmpty().ifBlank { "auth_error" } }
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
            )
        }
        TextButton(onClick = { showMap.value = true }, enabled = !busy) {
            Text(translate(language, "map_pick"))
        }
        if (error.value.isNotBlank()) {
            Text(translate(language, error.value), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
    if (showMap.value) {
        // Without the platform default width, the card spans the screen minus its 16dp padding.
        Dialog(onDismissRequest = { showMap.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Scrolls on screens too short for the map and its buttons.
            Card(modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
                // Joins the typed text and cityState, skipping blanks. For example, "Calle 5" and
                // "Centro" give "Calle 5, Centro", and two blanks give "". A point picked on the
                // map carries an empty placeId and zone, and falls back to the typed value when it
                // has no address.
                LocationMapPickerBody(
                    title = translate(language, "map_title"),
                    initialAddress = listOf(value, cityState).filter { it.isNotBlank() }.joinToString(", "),
                    uiLanguage = language,
                    selection = mapSelection,
                    onDismiss = { showMap.value = false },
                    onLocationSelected = { picked ->
                        showMap.value = false
                        choose(
                            MobileAddressLocation(
                                placeId = "",
                                address = picked.address.ifBlank { value },
                                zone = "",
                                latitude = picked.latitude.toString(),
                                longitude = picked.longitude.toString(),
                            )
                        )
                    },
                )
            }
        }
    }
}
