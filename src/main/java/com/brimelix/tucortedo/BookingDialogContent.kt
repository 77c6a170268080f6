/*
 * Draws the appointment booking dialog and writes the user's choices into state objects that the
 * caller creates and keeps. Each MutableState passed in is read while drawing and changed by
 * clicks and typing, so the caller sees every edit without a return value. Date, time and slot
 * state go to BookingDialogHeaderContent. The home-visit fields are kept consistent by bumping
 * locationEpoch and clearing stale place and coordinate values. A confirm click packs the trimmed
 * state into a BookingAppointmentDraft and hands it to onConfirm.
 */
package com.brimelix.tucortedo

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brimelix.tucortedo.mobile.MobileUser
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no state of its own: every changeable value is a MutableState or MutableIntState owned by
 * the caller. The plain values normalizedLocationType, barberSupportsHome and
 * canConfirmAppointment are fixed for this instance. So a change to locationType only shows in the
 * chips and the home section once the caller builds a new instance with a recomputed
 * normalizedLocationType.
 */
class BookingDialogContent(
    private val dialogShape: RoundedCornerShape,
    private val darkTheme: Boolean,
    private val barberSupportsHome: Boolean,
    private val normalizedLocationType: String,
    private val homeAddress: MutableState<String>,
    private val currentUser: MobileUser,
    private val homeBuilding: MutableState<String>,
    private val homeFloor: MutableState<String>,
    private val homeUnit: MutableState<String>,
    private val homePlaceId: MutableState<String>,
    private val homeLatitude: MutableState<String>,
    private val homeLongitude: MutableState<String>,
    private val fromProfile: MutableState<Boolean>,
    private val context: Context,
    private val locationScope: CoroutineScope,
    private val language: String,
    private val homePermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notes: MutableState<String>,
    private val booking: BookingTarget,
    private val onDismiss: () -> Unit,
    private val date: MutableState<String>,
    private val slotOptions: MutableState<List<String>>,
    private val timeMenuExpanded: MutableState<Boolean>,
    private val slotLoading: MutableState<Boolean>,
    private val time: MutableState<String>,
    private val slotError: MutableState<String>,
    private val locationType: MutableState<String>,
    private val locationEpoch: MutableIntState,
    private val homeLocationBusy: MutableState<Boolean>,
    private val homeLocationError: MutableState<String>,
    private val showHomeMap: MutableState<Boolean>,
    private val canConfirmAppointment: Boolean,
    private val onConfirm: (BookingAppointmentDraft) -> Unit,
) {
    // Composable entry point, called as content(). It reads the hoisted states while composing, so
    // writes from any handler below make it recompose with the new values.
    @Composable
    operator fun invoke() {
        // Clips the background to dialogShape, then draws a one-pixel-density border on the same
        // shape. The border alpha is 0.72 on a dark theme and 0.42 on a light one, so the edge
        // stays visible against the darker brush.
        Box(
            modifier = Modifier
                .clip(dialogShape)
                .background(appBackgroundBrush())
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = if (darkTheme) 0.72f else 0.42f),
                    shape = dialogShape
                ),
            contentAlignment = Alignment.TopStart
        ) {
                                // The scroll state is remembered at this point in composition, so
                                // the offset survives recompositions caused by typing. It resets
                                // when the dialog leaves composition.
                                val scrollState = rememberScrollState()
                                // verticalScroll comes before padding, so the 18 dp padding sits
                                // inside the scrolled content and scrolls with it. The outer edge
                                // does not get a fixed inset.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .verticalScroll(scrollState)
                                        .padding(18.dp),
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Title row: weight(1f) gives the text column all the width
                                    // left over after the fixed 40 dp close button. Long barber or
                                    // service names wrap instead of pushing the button out of
                                    // view.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(4.dp),
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            Text("Reserva profesional", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                                            // A blank barber name falls back to the literal
                                            // "Barbero". The service name is shown as is, even
                                            // when it is empty.
                                            Text("${booking.barber.fullName.ifBlank { "Barbero" }} \u00b7 ${booking.service.name}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                        }
                                        // The circular frame uses 0.26 surface alpha on dark and
                                        // 0.9 on light. The close action inside calls the same
                                        // onDismiss as the Cancel button.
                                        Surface(
                                            modifier = Modifier.size(40.dp),
                                            shape = CircleShape,
                                            color = MaterialTheme.colorScheme.surface.copy(alpha = if (darkTheme) 0.26f else 0.9f),
                                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))
                                        ) {
                                            BookingDialogCloseContent(onClick = onDismiss)
                                        }
                                    }
                                    // Card holding the date and time pickers. Those controls share
                                    // the date, slot list, menu-open, loading, time and error
                                    // states with the caller through BookingDialogHeaderContent.
                                    Surface(
                                        shape = RoundedCornerShape(20.dp),
                                        color = MaterialTheme.colorScheme.surface.copy(alpha = if (darkTheme) 0.82f else 0.92f),
                                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
                                    ) {
                                        BookingDialogHeaderContent(
                                            context = context,
                                            date = date,
                                            slotOptions = slotOptions,
                                            timeMenuExpanded = timeMenuExpanded,
                                            slotLoading = slotLoading,
                                            time = time,
                                            slotError = slotError
                                        )
                                    }
                                    // The shop/home choice is offered only when the barber
                                    // supports home visits. Otherwise a fixed notice is shown and
                                    // no chip can change locationType.
                                    if (barberSupportsHome) {
                                        Text("Tipo de cita", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // The click writes the raw locationType, while the
                                            // highlight reads normalizedLocationType. A click only
                                            // highlights its chip once the caller passes in a
                                            // recomputed value.
                                            FilterChip(
                                                selected = normalizedLocationType == "shop",
                                                onClick = { locationType.value = "shop" },
                                                label = { Text("En el local") }
                                            )
                                            FilterChip(
                                                selected = normalizedLocationType == "home",
                                                onClick = { locationType.value = "home" },
                                                label = { Text("A domicilio") }
                                            )
                                        }
                                        // Static note shown under the chips whenever the choice is
                                        // offered, whichever chip is selected.
                                        Text(
                                            "El precio final puede variar segun reglas de domicilio del barbero.",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    } else {
                                        Text(
                                            "Este barbero solo atiende en local.",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    // The home address section depends only on
                                    // normalizedLocationType, separately from barberSupportsHome.
                                    // Whatever value the caller passes decides whether these
                                    // fields appear.
                                    if (normalizedLocationType == "home") {
                                        // Resets the home fields to the profile. It bumps
                                        // locationEpoch, the same counter handed to
                                        // useDeviceLocation, and clears the busy flag, which
                                        // re-enables the location buttons. Only the address comes
                                        // from the profile, after trimming. For example, "  Calle
                                        // 8 #12  " becomes "Calle 8 #12" and fromProfile becomes
                                        // true. A blank or whitespace-only profile address takes
                                        // the run branch instead.
                                        val restoreHome = {
                                            locationEpoch.intValue++
                                            homeLocationBusy.value = false
                                            currentUser.clientAddress
                                                .trim()
                                                .takeIf { it.isNotBlank() }
                                                ?.let { profileAddress ->
                                                    homeAddress.value = profileAddress
                                                    // Building, floor, unit, place ID and coordinates
                                                    // are always cleared, even on a profile restore.
                                                    // This keeps values from an earlier map or device
                                                    // pick from staying paired with the profile address.
                                                    homeBuilding.value = ""
                                                    homeFloor.value = ""
                                                    homeUnit.value = ""
                                                    homePlaceId.value = ""
                                                    homeLatitude.value = ""
                                                    homeLongitude.value = ""
                                                    // Marks the address as coming from the profile. The
                                                    // address field's change handler uses this to decide
                                                    // whether to wipe building, floor and unit on the
                                                    // next edit.
                                                    fromProfile.value = true
                                                    homeLocationError.value = ""
                                                }
                                                ?: run {
                                                    // No usable profile address: every home field is
                                                    // emptied and fromProfile is false, so a draft built
                                                    // now carries blank home values.
                                                    homeAddress.value = ""
                                                    homeBuilding.value = ""
                                                    homeFloor.value = ""
                                                    homeUnit.value = ""
                                                    homePlaceId.value = ""
                                                    homeLatitude.value = ""
                                                    homeLongitude.value = ""
                                                    fromProfile.value = false
                                                    homeLocationError.value = ""
                                                }
                                        }
                                        // Always enabled, even while a device lookup is running.
                                        // The epoch bump inside restoreHome is what sets it apart
                                        // from that lookup.
                                        OutlinedButton(onClick = restoreHome, modifier = Modifier.fillMaxWidth()) {
                                            Text("Restaurar desde mi perfil")
                                        }
                                        OutlinedButton(
                                            onClick = {
                                                // Ask for location access first when it has not been granted yet
                                                if (hasSearchLocationPermission(context)) {
                                                    // With permission already granted, the lookup gets
                                                    // the scope, the shared epoch, the busy and error
                                                    // flags, and every home field to fill. Its result
                                                    // arrives only through those states.
                                                    useDeviceLocation(
                                                        locationScope,
                                                        locationEpoch,
                                                        homeLocationBusy,
                                                        homeLocationError,
                                                        context,
                                                        language,
                                                        homeBuilding,
                                                        homeFloor,
                                                        homeUnit,
                                                        fromProfile,
                                                        homeAddress,
                                                        homePlaceId,
                                                        homeLatitude,
                                                        homeLongitude
                                                    )
                                                } else {
                                                    // Requests fine and coarse location together. The
                                                    // result goes to the homePermission launcher's
                                                    // callback, and no lookup runs on this click in this
                                                    // branch.
                                                    homePermission.launch(
                                                        arrayOf(
                                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                                        )
                                                    )
                                                }
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !homeLocationBusy.value
                                        ) {
                                            // While homeLocationBusy is true the button is
                                            // disabled and its label changes, which also blocks a
                                            // second concurrent lookup from this button.
                                            Text(if (homeLocationBusy.value) "Buscando ubicacion..." else "Usar mi ubicacion actual")
                                        }
                                        // Only raises showHomeMap. Like the device button, it is
                                        // disabled while a location lookup is busy.
                                        OutlinedButton(
                                            onClick = { showHomeMap.value = true },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !homeLocationBusy.value
                                        ) {
                                            Text("Elegir en el mapa")
                                        }
                                        // The error line is shown only for non-blank text, so an
                                        // empty string means no error. Both restore paths and a
                                        // successful restore set it back to "".
                                        if (homeLocationError.value.isNotBlank()) {
                                            Text(homeLocationError.value, color = MaterialTheme.colorScheme.error)
                                        }
                                        // Free-text address. Any real change makes the stored
                                        // place ID and coordinates stale, so they are cleared here
                                        // instead of being sent with an address they no longer
                                        // match.
                                        OutlinedTextField(
                                            value = homeAddress.value,
                                            onValueChange = { nextAddress ->
                                                if (nextAddress != homeAddress.value) {
                                                    // Bumping the shared epoch and clearing busy follows
                                                    // the same pattern as restoreHome. Typing also
                                                    // re-enables the location buttons.
                                                    locationEpoch.intValue++
                                                    homeLocationBusy.value = false
                                                    // Building, floor and unit are wiped only if the
                                                    // address came from the profile. For example:
                                                    // restore, type "3" in Piso, then edit the address,
                                                    // and Piso becomes "". Without a profile restore,
                                                    // the same edit keeps "3".
                                                    if (fromProfile.value) {
                                                        homeBuilding.value = ""
                                                        homeFloor.value = ""
                                                        homeUnit.value = ""
                                                    }
                                                    // After any manual edit the address no longer counts
                                                    // as from the profile, so later edits keep building,
                                                    // floor and unit.
                                                    fromProfile.value = false
                                                    homePlaceId.value = ""
                                                    homeLatitude.value = ""
                                                    homeLongitude.value = ""
                                                    homeAddress.value = nextAddress
                                                }
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Direccion completa") },
                                            minLines = 2
                                        )
                                        // Building, floor and unit are plain mirrors of their
                                        // states. Editing them does not touch the epoch, place ID
                                        // or coordinates.
                                        OutlinedTextField(
                                            value = homeBuilding.value,
                                            onValueChange = { homeBuilding.value = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Torre, Bloque (Bloque) o casa (casa)") },
                                            singleLine = true
                                        )
                                        OutlinedTextField(
                                            value = homeFloor.value,
                                            onValueChange = { homeFloor.value = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Piso") },
                                            singleLine = true
                                        )
                                        OutlinedTextField(
                                            value = homeUnit.value,
                                            onValueChange = { homeUnit.value = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Apto") },
                                            singleLine = true
                                        )
                                    }
                                    // The payment entry uses the user's interface language,
                                    // falling back to the native language when that is blank. This
                                    // is separate from the language value handed to the device
                                    // location lookup.
                                    PaymentPortalEntry(
                                        language = currentUser.uiLanguage.ifBlank { currentUser.nativeLanguage },
                                        compact = true
                                    )
                                    // Notes are stored untrimmed while typing and trimmed only
                                    // when the draft is built.
                                    OutlinedTextField(
                                        value = notes.value,
                                        onValueChange = { notes.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Notas") },
                                        minLines = 2
                                    )
                                    // Cancel and Confirm each take half the row through
                                    // weight(1f).
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Same dismissal as the close button. Nothing here clears
                                        // the typed state, which belongs to the caller.
                                        OutlinedButton(
                                            onClick = onDismiss,
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            Text("Cancelar")
                                        }
                                        // Builds the draft from the current state values, each
                                        // trimmed. The location type comes from
                                        // normalizedLocationType, not the raw locationType. The
                                        // home fields are copied whatever the type, so a shop
                                        // booking still carries any home values left in state.
                                        Button(
                                            onClick = {
                                                onConfirm(
                                                    BookingAppointmentDraft(
                                                        appointmentDate = date.value.trim(),
                                                        appointmentTime = time.value.trim(),
                                                        notes = notes.value.trim(),
                                                        locationType = normalizedLocationType,
                                                        homeClientAddress = homeAddress.value.trim(),
                                                        homeClientBuildingNumber = homeBuilding.value.trim(),
                                                        homeClientFloor = homeFloor.value.trim(),
                                                        homeClientUnitNumber = homeUnit.value.trim(),
                                                        homeClientPlaceId = homePlaceId.value.trim(),
                                                        homeClientLatitude = homeLatitude.value.trim(),
                                                        homeClientLongitude = homeLongitude.value.trim()
                                                    )
                                                )
                                            },
                                            modifier = Modifier.weight(1f),
                                            enabled = canConfirmAppointment && !homeLocationBusy.value
                                        ) {
                                            Text("Confirmar")
                                        }
                                    }
                                }
                            }
    }

}

// Round close button of the booking dialog's title row.
@Composable
internal fun BookingDialogCloseContent(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }
}

// Date of the appointment (typed as AAAA-MM-DD or picked in the calendar) and the time menu over
// the slots the caller loads for that date.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BookingDialogHeaderContent(
    context: Context,
    date: MutableState<String>,
    slotOptions: MutableState<List<String>>,
    timeMenuExpanded: MutableState<Boolean>,
    slotLoading: MutableState<Boolean>,
    time: MutableState<String>,
    slotError: MutableState<String>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Fecha y hora", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        SearchDateField(context, date, "Fecha")
        ExposedDropdownMenuBox(
            expanded = timeMenuExpanded.value && slotOptions.value.isNotEmpty(),
            onExpandedChange = { timeMenuExpanded.value = it && slotOptions.value.isNotEmpty() }
        ) {
            TimeDropdownField(time, slotLoading, slotOptions, timeMenuExpanded)
        }
        if (slotLoading.value) {
            Text("Cargando horarios...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else if (slotError.value.isNotBlank()) {
            Text(slotError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// A date field in the AAAA-MM-DD form the API takes, with a calendar button.
@Composable
internal fun SearchDateField(context: Context, date: MutableState<String>, label: String) {
    OutlinedTextField(
        value = date.value,
        onValueChange = { date.value = it.take(10) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = {
                val today = Calendar.getInstance()
                val current = runCatching { LocalDate.parse(date.value) }.getOrNull()
                DatePickerDialog(
                    context,
                    { _, year, month, day -> date.value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day) },
                    current?.year ?: today.get(Calendar.YEAR),
                    (current?.monthValue ?: (today.get(Calendar.MONTH) + 1)) - 1,
                    current?.dayOfMonth ?: today.get(Calendar.DAY_OF_MONTH)
                ).show()
            }) {
                Icon(Icons.Default.DateRange, contentDescription = "Elegir fecha")
            }
        }
    )
}

internal fun hasSearchLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

// The device's position: the newest last-known fix of its providers, otherwise one fresh fix
// (Android 11+) within 15 seconds. Null without permission or without any fix.
internal suspend fun currentDeviceLocation(context: Context): Location? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val providers = runCatching { manager.getProviders(true) }.getOrDefault(emptyList())
    val lastKnown = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    if (lastKnown != null || Build.VERSION.SDK_INT < 30) return lastKnown
    val provider = providers.firstOrNull { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER } ?: return null
    return withTimeoutOrNull(15_000) {
        suspendCancellableCoroutine { continuation ->
            val cancel = CancellationSignal()
            continuation.invokeOnCancellation { cancel.cancel() }
            runCatching {
                manager.getCurrentLocation(provider, cancel, context.mainExecutor) { continuation.resume(it) }
            }.onFailure { continuation.resume(null) }
        }
    }
}

// Fills the home address from the device's position: the street address the geocoder finds, or
// the coordinates. A newer epoch (a restore, an edit or another lookup) drops this result.
internal fun useDeviceLocation(
    locationScope: CoroutineScope,
    locationEpoch: MutableIntState,
    homeLocationBusy: MutableState<Boolean>,
    homeLocationError: MutableState<String>,
    context: Context,
    language: String,
    homeBuilding: MutableState<String>,
    homeFloor: MutableState<String>,
    homeUnit: MutableState<String>,
    fromProfile: MutableState<Boolean>,
    homeAddress: MutableState<String>,
    homePlaceId: MutableState<String>,
    homeLatitude: MutableState<String>,
    homeLongitude: MutableState<String>,
) {
    val epoch = locationEpoch.intValue + 1
    locationEpoch.intValue = epoch
    homeLocationBusy.value = true
    homeLocationError.value = ""
    locationScope.launch {
        val location = currentDeviceLocation(context)
        val street = location?.let {
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                runCatching { Geocoder(context, Locale.getDefault()).getFromLocation(it.latitude, it.longitude, 1)?.firstOrNull()?.getAddressLine(0) }.getOrNull()
            }
        }
        if (locationEpoch.intValue != epoch) return@launch
        homeLocationBusy.value = false
        if (location == null) {
            homeLocationError.value = localizeUiText("No fue posible obtener tu ubicacion actual.", language)
            return@launch
        }
        val latitude = String.format(Locale.US, "%.7f", location.latitude)
        val longitude = String.format(Locale.US, "%.7f", location.longitude)
        // Building, floor and unit that came with a profile address do not belong to this one.
        if (fromProfile.value) {
            homeBuilding.value = ""
            homeFloor.value = ""
            homeUnit.value = ""
        }
        fromProfile.value = false
        homeAddress.value = street?.takeIf { it.isNotBlank() } ?: "$latitude, $longitude"
        homePlaceId.value = ""
        homeLatitude.value = latitude
        homeLongitude.value = longitude
    }
}
