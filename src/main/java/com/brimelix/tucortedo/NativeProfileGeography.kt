/*
 * The address block of the account's business and client profiles: country, state and city from
 * the geography pickers, the street address with the maps autocomplete, and the point on the map.
 * It keeps no profile values of its own: every change leaves through one of the four callbacks and
 * the caller decides which dependent fields it clears.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brimelix.tucortedo.mobile.MobileAddressLocation
import com.brimelix.tucortedo.mobile.MobileAddressSuggestion
import com.brimelix.tucortedo.mobile.MobileApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Holds only UI-side state: the ids picked in this session, the country code, the autocomplete
 * session, the suggestions and the flags. The profile values arrive as parameters and change only
 * through the callbacks.
 */
@Composable
internal fun NativeProfileGeography(
    apiClient: MobileApiClient,
    uiLanguage: String,
    country: String,
    state: String,
    city: String,
    address: String,
    placeId: String,
    latitudeText: String,
    longitudeText: String,
    busy: Boolean,
    onRegionChange: (String, String, String) -> Unit,
    onAddressTyped: (String) -> Unit,
    onPointPicked: (MapLocationSelection) -> Unit,
    onLocationResolved: (MobileAddressLocation) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Ids of the levels picked here; a stored profile keeps only the names, so a lower level opens
    // once the one above it has been picked again.
    var countryId by remember { mutableStateOf<Int?>(null) }
    // Cleared when a country is picked, so the city picker, whose parent is this id, stays
    // disabled until a state is picked again.
    var stateId by remember { mutableStateOf<Int?>(null) }
    // Scopes autocomplete to "do" until a country with an ISO code is picked.
    var countryCode by remember { mutableStateOf("do") }
    // One maps session per typed address, closed by the place lookup.
    var sessionToken by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Set only by typing. An address that arrives from a loaded profile or a resolved place
    // therefore does not start autocomplete, because the effect below is keyed on this value and
    // not on address.
    var typedQuery by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<MobileAddressSuggestion>>(emptyList()) }
    var addressError by remember { mutableStateOf("") }
    // While true, it disables the address field and every suggestion row, so only one place lookup
    // runs at a time.
    var resolving by remember { mutableStateOf(false) }
    var showMap by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Picking a country hands back empty state and city, so the caller clears both.
        NativeRegistrationGeoPicker(apiClient, uiLanguage, "País", "country", null, country, busy) { id, name, iso ->
            countryId = id
            stateId = null
            // For example, "DO" becomes "do". A blank ISO code falls back to "do".
            countryCode = iso.lowercase().ifBlank { "do" }
            onRegionChange(name, "", "")
        }
        // Picking a state keeps the country and hands back an empty city.
        NativeRegistrationGeoPicker(apiClient, uiLanguage, "Provincia / Estado", "state", countryId, state, busy) { id, name, _ ->
            stateId = id
            onRegionChange(country, name, "")
        }
        // Only the city name leaves, since no lower level needs its id.
        NativeRegistrationGeoPicker(apiClient, uiLanguage, "Ciudad", "city", stateId, city, busy) { _, name, _ ->
            onRegionChange(country, state, name)
        }

        OutlinedTextField(
            value = address,
            onValueChange = { value ->
                onAddressTyped(value)
                typedQuery = value
                addressError = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Direccion") },
            enabled = !busy && !resolving,
            shape = RoundedCornerShape(12.dp)
        )
        // Suggestions follow the typed text after a short pause; a picked place (a place id) ends them.
        LaunchedEffect(typedQuery) {
            // Under two characters after trimming, for example "a ", the list is cleared and no
            // request is sent.
            if (typedQuery.trim().length < 2) {
                suggestions = emptyList()
                return@LaunchedEffect
            }
            // Each keystroke restarts the effect and cancels this delay, so only a 350 ms pause in
            // typing reaches the server.
            delay(350)
            // Sends the text untrimmed, together with the current session token and country code.
            val result = apiClient.autocompleteAddress(typedQuery, sessionToken, countryCode)
            suggestions = if (result.ok) result.data.orEmpty() else emptyList()
            // On success the earlier error text is not cleared here. Typing clears it instead.
            if (!result.ok) addressError = result.error.orEmpty()
        }
        // Suggestions are listed only while the placeId passed in is blank.
        if (placeId.isBlank()) {
            suggestions.forEach { suggestion ->
                Text(
                    text = suggestion.description.ifBlank { listOf(suggestion.mainText, suggestion.secondaryText).filter { it.isNotBlank() }.joinToString(", ") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy && !resolving) {
                            resolving = true
                            scope.launch {
                                val result = apiClient.resolveAddressPlace(suggestion.placeId, sessionToken)
                                // Reset before the result is checked, so a failure re-enables the
                                // field and the rows as well.
                                resolving = false
                                val location = result.data
                                if (result.ok && location != null) {
                                    // Clearing the query restarts the effect, which sees fewer
                                    // than two characters and sends nothing more.
                                    typedQuery = ""
                                    suggestions = emptyList()
                                    sessionToken = UUID.randomUUID().toString()
                                    onLocationResolved(location)
                                } else {
                                    // On failure the session token is kept, so a retry stays in
                                    // the same maps session.
                                    addressError = result.error ?: "No fue posible ubicar la direccion."
                                }
                            }
                        }
                        .padding(vertical = 8.dp, horizontal = 4.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        if (addressError.isNotBlank()) {
            Text(addressError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        // The point is shown only when both coordinates are present.
        if (latitudeText.isNotBlank() && longitudeText.isNotBlank()) {
            Text(
                "Ubicacion: $latitudeText, $longitudeText",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        OutlinedButton(onClick = { showMap = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Elegir en el mapa")
        }
    }

    if (showMap) {
        // Remembered inside the if, so each opening of the dialog starts with a fresh null
        // selection.
        val selection = remember { mutableStateOf<MapLocationSelection?>(null) }
        Dialog(onDismissRequest = { showMap = false }) {
            Card {
                // Opens on the current profile address. A picked point closes the dialog before it
                // is passed to onPointPicked.
                LocationMapPickerBody(
                    title = "Elegir en el mapa",
                    initialAddress = address,
                    uiLanguage = uiLanguage,
                    selection = selection,
                    onDismiss = { showMap = false },
                    onLocationSelected = { point ->
                        showMap = false
                        onPointPicked(point)
                    }
                )
            }
        }
    }
}
