/*
 * Geocodes a typed address in a coroutine and, when it resolves, hands the point to
 * nativeMapPickerSelectLocation with the query as its label. A selection version counter discards
 * stale results: each call bumps it before the lookup and compares it afterwards. The status text
 * moves from a searching message to either a not-found message or the query itself.
 */
package com.brimelix.tucortedo

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun nativeMapPickerGeocode(
    uiLanguage: String,
    context: Context,
    scope: CoroutineScope,
    query: String,
    selectedPoint: MutableState<LatLng?>,
    map: MutableState<GoogleMap?>,
    selectionVersion: MutableIntState,
    status: MutableState<String>,
    onSelectionChanged: (MapLocationSelection?) -> Unit
) {
    scope.launch {
        nativeMapPickerSetStatus(
            status,
            localizeUiText("Buscando ubicación...", uiLanguage)
        )
        // Bumping before reading makes requestVersion identify this call. If the version was 3,
        // this lookup owns 4, and any later selection that raises it to 5 makes this one drop its
        // result.
        nativeMapPickerSetSelectionVersion(
            selectionVersion,
            nativeMapPickerSelectionVersion(selectionVersion) + 1
        )
        val requestVersion = nativeMapPickerSelectionVersion(selectionVersion)
        val point = context.geocodeNativeMapAddress(query)
        // A newer selection started while geocoding; drop this result.
        if (nativeMapPickerSelectionVersion(selectionVersion) != requestVersion) {
            return@launch
        }
        // A null point only sets the not-found status. The earlier selectedPoint and map stay as
        // they were, and onSelectionChanged is not called.
        if (point == null) {
            nativeMapPickerSetStatus(
                status,
                localizeUiText("No encontramos esa dirección.", uiLanguage)
            )
            return@launch
        }
        nativeMapPickerSetStatus(status, query)
        // The label is the raw query text, not an address formatted by the geocoder.
        nativeMapPickerSelectLocation(
            scope = scope,
            context = context,
            point = point,
            label = query,
            selectedPoint = selectedPoint,
            map = map,
            selectionVersion = selectionVersion,
            status = status,
            onSelectionChanged = onSelectionChanged
        )
    }
}
