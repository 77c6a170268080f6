/*
 * A country, state or city field of the registration form. It shows the chosen name and, tapped,
 * opens GeoPickerContent in a dialog over the places of geoKind under parentId; a state or city
 * stays closed until its parent is chosen. Two or more typed characters ask the server's search
 * instead of the plain list. Picking a place hands its (id, name, ISO code) to onSelected.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileApiResult
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
internal fun NativeRegistrationGeoPicker(
    api: MobileApiClient,
    language: String,
    label: String,
    geoKind: String,
    parentId: Int?,
    value: String,
    busy: Boolean,
    onSelected: (Int, String, String) -> Unit,
) {
    val ready = geoKind == "country" || parentId != null
    val expanded = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val options = remember(parentId) { mutableStateOf(emptyList<Triple<Int, String, String>>()) }
    val found = remember { mutableStateOf<List<Triple<Int, String, String>>?>(null) }
    val googleAssisted = remember { mutableStateOf(false) }
    LaunchedEffect(expanded.value, parentId) {
        if (expanded.value && ready && options.value.isEmpty()) {
            options.value = geoOptions(api.registrationGeography(geoKind, parentId))
        }
    }
    LaunchedEffect(search.value, parentId) {
        found.value = null
        googleAssisted.value = false
        val query = search.value.trim()
        if (query.length < 2 || !ready) return@LaunchedEffect
        delay(300)
        // The server takes at most 120 bytes, which a shorter text of wide characters can pass.
        val result = runCatching { api.registrationGeographySearch(geoKind, parentId, query, language) }.getOrNull()
            ?: return@LaunchedEffect
        found.value = geoOptions(result)
        googleAssisted.value = result.data?.optString("provider") == "google"
    }
    Box {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = !busy && ready,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // Covers the field so that a tap anywhere on it opens the picker.
        Box(Modifier.matchParentSize().clickable(enabled = !busy && ready) { expanded.value = true })
    }
    if (expanded.value) {
        Dialog(onDismissRequest = { expanded.value = false }) {
            Card {
                GeoPickerContent(
                    label = label,
                    search = search,
                    visibleOptions = found.value ?: options.value,
                    selected = value,
                    options = options,
                    expanded = expanded,
                    onSelect = onSelected,
                    language = language,
                    googleAssisted = googleAssisted,
                    uriHandler = LocalUriHandler.current,
                ).Content()
            }
        }
    }
}

// The server lists places as items of {id, name, iso}.
private fun geoOptions(result: MobileApiResult<JSONObject>): List<Triple<Int, String, String>> {
    val items = result.data?.optJSONArray("items") ?: return emptyList()
    return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        .map { Triple(it.optInt("id"), it.optString("name"), it.optString("iso")) }
}
