/*
 * The map of the location picker: an address search, a status line and a Google map. The address
 * the picker opens with is looked up at once; a found point or a tap on the map becomes the
 * selection, is marked on the map and handed to onSelection. A tap carries no address, so the
 * device's geocoder is asked for one afterwards. The selection version drops lookups that a newer
 * selection has overtaken.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Santo Domingo, where the map opens while nothing is selected.
private val NATIVE_MAP_DEFAULT_CENTER = LatLng(18.4861, -69.9312)

/**
 * Keeps every piece of picker state in remembered holders and hands the holders themselves to the
 * helper functions. The map callbacks and the coroutines run outside a single composition pass, so
 * this lets them read and write the same values the UI reads.
 */
@Composable
internal fun NativeMapPicker(
    initialAddress: String,
    uiLanguage: String,
    onSelection: (MapLocationSelection) -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope, including pending reverse lookups, are cancelled when
    // the picker leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on nothing, so if initialAddress changes later the field keeps what it already holds.
    val query = remember { mutableStateOf(initialAddress) }
    // Left empty, it hides the status line below the search row.
    val status = remember { mutableStateOf("") }
    // Stays null until the first selection. The getMapAsync callback reads it to decide where the
    // camera opens.
    val selectedPoint = remember { mutableStateOf<LatLng?>(null) }
    // Stays null until getMapAsync delivers the map. Selections made before then only update
    // state, and the marker is drawn once the map arrives.
    val map = remember { mutableStateOf<GoogleMap?>(null) }
    // Raised by one for each selection. A reverse lookup keeps the value it started with and gives
    // up if the two differ. For example, tap A sets it to 1 and tap B to 2, so A's late answer
    // sees 2 ≠ 1 and is dropped.
    val selectionVersion = remember { mutableIntStateOf(0) }
    // The helpers may report null, but only a non-null selection reaches onSelection.
    val onSelectionChanged: (MapLocationSelection?) -> Unit = { selection -> selection?.let(onSelection) }
    // Reads query.value each time it runs, so the button and the opening effect both search the
    // text as it is at that moment, trimmed.
    val search = {
        nativeMapPickerGeocode(uiLanguage, context, scope, query.value.trim(), selectedPoint, map, selectionVersion, status, onSelectionChanged)
    }
    // Keyed on Unit, so it runs once each time the picker enters composition. A blank initial
    // address leaves the map on the default center with no lookup.
    LaunchedEffect(Unit) { if (initialAddress.isNotBlank()) search() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 255 characters, so a longer paste keeps only its first 255.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it.take(255) },
                label = { Text(localizeUiText("Dirección", uiLanguage)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Whitespace-only text disables the button, which matches the trim the search applies.
            TextButton(onClick = search, enabled = query.value.isNotBlank()) {
                Text(localizeUiText("Buscar", uiLanguage))
            }
        }
        if (status.value.isNotBlank()) {
            Text(status.value, style = MaterialTheme.typography.bodySmall)
        }
        // The factory runs once per view. The MapView receives only the lifecycle calls made here:
        // create and resume when it is built, pause and destroy when it is released.
        AndroidView(
            factory = { viewContext ->
                MapView(viewContext).apply {
                    // A null bundle means no saved map state is restored. The camera is placed in
                    // getMapAsync instead.
                    onCreate(null)
                    onResume()
                    getMapAsync { googleMap ->
                        // A point found before the map was ready is shown now.
                        val point = selectedPoint.value
                        // Zoom is 16 on a selected point and 12 on the default center, so the
                        // opening view of the city is wider than a selected address.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point ?: NATIVE_MAP_DEFAULT_CENTER, if (point != null) 16f else 12f))
                        point?.let { googleMap.addMarker(MarkerOptions().position(it)) }
                        // A tap passes a blank label, which is what makes
                        // nativeMapPickerSelectLocation start a reverse lookup.
                        googleMap.setOnMapClickListener { tapped ->
                            nativeMapPickerSelectLocation(scope, context, tapped, "", selectedPoint, map, selectionVersion, status, onSelectionChanged)
                        }
                        // Stored last, after the camera and the tap listener are set. Until then
                        // nativeMapPickerSelectLocation skips its drawing step.
                        map.value = googleMap
                    }
                }
            },
            onRelease = { view ->
                view.onPause()
                view.onDestroy()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp)
                .testTag("native_map"),
        )
    }
}

internal fun nativeMapPickerSetStatus(status: MutableState<String>, text: String) {
    status.value = text
}

/**
 * Used both to raise the counter and, inside the lookup coroutine, to compare the current value
 * with the one a lookup started under.
 */
internal fun nativeMapPickerSelectionVersion(selectionVersion: MutableIntState): Int = selectionVersion.intValue

internal fun nativeMapPickerSetSelectionVersion(selectionVersion: MutableIntState, version: Int) {
    selectionVersion.intValue = version
}

// Marks point as the selection. A blank label (a tap) is followed by a reverse lookup whose
// address replaces it, unless another selection was made meanwhile.
internal fun nativeMapPickerSelectLocation(
    scope: CoroutineScope,
    context: Context,
    point: LatLng,
    label: String,
    selectedPoint: MutableState<LatLng?>,
    map: MutableState<GoogleMap?>,
    selectionVersion: MutableIntState,
    status: MutableState<String>,
    onSelectionChanged: (MapLocationSelection?) -> Unit
) {
    // Raise the counter first, then read it back as this selection's version. For example, 3
    // becomes 4, and the lookup below keeps 4.
    nativeMapPickerSetSelectionVersion(selectionVersion, nativeMapPickerSelectionVersion(selectionVersion) + 1)
    val version = nativeMapPickerSelectionVersion(selectionVersion)
    selectedPoint.value = point
    // With no map yet, only the state changes. The getMapAsync callback later draws the marker
    // from selectedPoint.
    map.value?.let { googleMap ->
        googleMap.clear()
        // clear() has just removed the previous marker, so at most one marker is left. For a tap
        // its title is blank.
        googleMap.addMarker(MarkerOptions().position(point).title(label))
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16f))
    }
    // A blank label hides the status line until the reverse lookup supplies an address.
    nativeMapPickerSetStatus(status, label)
    // Reported at once, even with a blank label, so the caller has the coordinates before any
    // address arrives.
    onSelectionChanged(MapLocationSelection(label, point.latitude, point.longitude))
    // A labelled selection already has its address and needs no reverse lookup.
    if (label.isNotBlank()) return
    scope.launch {
        // Takes the first address line of the first result. It is null when there is no geocoder,
        // the lookup fails, or nothing is found.
        val address = context.nativeMapGeocoderAddress(
            { listener -> getFromLocation(point.latitude, point.longitude, 1, listener) },
            { @Suppress("DEPRECATION") getFromLocation(point.latitude, point.longitude, 1) },
        )?.getAddressLine(0)
        // On a blank answer, or when a newer selection has raised the version, the status stays as
        // it is and the earlier blank-label selection stands.
        if (address.isNullOrBlank() || nativeMapPickerSelectionVersion(selectionVersion) != version) return@launch
        nativeMapPickerSetStatus(status, address)
        // Reports the same coordinates a second time, now carrying the address.
        onSelectionChanged(MapLocationSelection(address, point.latitude, point.longitude))
    }
}

/**
 * Forward lookup: returns the coordinates of the geocoder's first match for query, or null.
 */
internal suspend fun Context.geocodeNativeMapAddress(query: String): LatLng? {
    // A blank query returns null without creating a geocoder.
    if (query.isBlank()) return null
    return nativeMapGeocoderAddress(
        { listener -> getFromLocationName(query, 1, listener) },
        { @Suppress("DEPRECATION") getFromLocationName(query, 1) },
    )?.let { LatLng(it.latitude, it.longitude) }
}

// The first answer of the device's geocoder: its listener form from Android 13, the blocking form
// (off the main thread) before. No geocoder or a failed lookup gives null.
private suspend fun Context.nativeMapGeocoderAddress(
    request: Geocoder.(Geocoder.GeocodeListener) -> Unit,
    legacy: Geocoder.() -> List<Address>?,
): Address? {
    // isPresent() is false when the device has no geocoding backend.
    if (!Geocoder.isPresent()) return null
    val geocoder = Geocoder(this)
    // Any exception thrown by either form becomes null through getOrNull.
    return runCatching {
        if (Build.VERSION.SDK_INT >= 33) {
            // Suspends until the listener answers once.
            suspendCancellableCoroutine { continuation ->
                geocoder.request(object : Geocoder.GeocodeListener {
                    // An empty result list gives null through firstOrNull.
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses.firstOrNull())
                    // The error text is discarded, so a failed lookup looks the same as finding
                    // nothing.
                    override fun onError(errorMessage: String?) = continuation.resume(null)
                })
            }
        } else {
            // A null list and an empty list both give null.
            withContext(Dispatchers.IO) { geocoder.legacy()?.firstOrNull() }
        }
    }.getOrNull()
}
