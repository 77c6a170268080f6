/*
 * Builds the search tab's scrollable panel: a close button, a summary card, a filter card and a
 * live-distance card, stacked in one column. It owns no state; every MutableState and callback
 * comes from the caller and is only passed on. The filter card and the live-distance card receive
 * the same liveDistanceLatitude and liveDistanceLongitude states, so coordinates written by one
 * are read by the other. Whatever the filter card writes to results recomposes the summary count
 * here, because the hero card reads results.value during composition.
 */
package com.brimelix.tucortedo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileBarber

import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to state owned by the caller, so values survive only as long as the caller
 * keeps those same MutableState instances across recompositions. It has no lifecycle logic of its
 * own, so building a new instance with the same states is harmless.
 */
internal class SearchTabSurface(
    private val filtersExpanded: MutableState<Boolean>,
    private val results: MutableState<List<MobileBarber>>,
    private val context: Context,
    private val date: MutableState<String>,
    private val quick: MutableState<String>,
    private val showAdvancedFilters: MutableState<Boolean>,
    private val availabilityTimeFrom: MutableState<String>,
    private val availabilityTimeTo: MutableState<String>,
    private val onMessage: (String) -> Unit,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val shopName: MutableState<String>,
    private val address: MutableState<String>,
    private val barberName: MutableState<String>,
    private val liveDistanceLatitude: MutableState<String>,
    private val liveDistanceLongitude: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val liveDistanceStatus: MutableState<String>,
    private val liveDistanceLoading: MutableState<Boolean>,
) {

    /**
     * Declared as an operator so an instance can be called like a composable function, e.g.
     * surface() inside the caller's layout.
     */
    @Composable
    operator fun invoke() {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = appSectionCardContainerColor(),
        ) {
            // The 560.dp cap keeps the panel from growing without limit, and verticalScroll lets
            // the cards overflow that cap. Padding comes after verticalScroll, so it pads the
            // scrolled content rather than the viewport edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
            ) {
                // Collapses the filter panel
                TextButton(
                    onClick = { filtersExpanded.value = false },
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("Cerrar")
                }
                // The badge text depends on the result count: an empty list shows "Sin resultados
                // cargados", and a list of 3 shows "3 barberos listos".
                SectionHeroCard(
                    "Reservas con contexto real",
                    "Combina fecha, filtros y tu ubicacion para elegir mejor.",
                    Icons.Filled.Search,
                    if (results.value.isEmpty()) "Sin resultados cargados"
                    else "${results.value.size} barberos listos",
                )
                Spacer(Modifier.height(10.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    // Gets the API client, scope, loading flag and results state, so anything it
                    // stores in results flows back into the summary count above. It also receives
                    // filtersExpanded, so it can close the panel too.
                    SearchTabFiltersCardContent(
                        context,
                        date,
                        quick,
                        filtersExpanded,
                        showAdvancedFilters,
                        availabilityTimeFrom,
                        availabilityTimeTo,
                        onMessage,
                        scope,
                        apiClient,
                        shopName,
                        address,
                        barberName,
                        liveDistanceLatitude,
                        liveDistanceLongitude,
                        loading,
                        results,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    // Uses the permission launcher registered by the caller. Coordinates it writes
                    // land in the lat/long states shared with the filter card.
                    SearchTabLiveDistanceCardContent(
                        context,
                        locationPermissionLauncher,
                        liveDistanceStatus,
                        scope,
                        liveDistanceLatitude,
                        liveDistanceLongitude,
                        liveDistanceLoading,
                    )
                }
            }
        }
    }
}
