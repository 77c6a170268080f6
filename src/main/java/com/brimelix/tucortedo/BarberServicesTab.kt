/*
 * The barber's service catalogue ("barber_services" in NativeHomeContent): the services as the
 * server lists them, and one editor for a new service or the one picked with "Editar". Home-service
 * pricing is not edited here; an edited service keeps the pricing it had.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileBarberServiceUpdate
import com.brimelix.tucortedo.mobile.MobileService
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shows the barber's services, loaded once from the server, and one dialog that creates a service
 * or edits an existing one. A successful save patches the local list rather than reloading it.
 * onMessage receives both the error texts and the success notice.
 */
@Composable
internal fun BarberServicesTab(apiClient: MobileApiClient, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the list as the server returned it, patched in place after each save; it stays empty
    // until the first load succeeds.
    val services = remember { mutableStateOf<List<MobileService>>(emptyList()) }
    // Cleared as soon as the first load returns, whether or not it succeeded, so the loading view
    // never stays up after an error.
    val loading = remember { mutableStateOf(true) }
    // True while a save request is in flight. It disables Guardar and Cancelar and stops outside
    // taps from closing the dialog, so a dialog cannot close or resubmit mid-request.
    val saving = remember { mutableStateOf(false) }
    // editingService is null for a new service.
    val editingService = remember { mutableStateOf<MobileService?>(null) }
    // Dialog visibility is tracked on its own because a null editingService means "new service",
    // not "closed".
    val showEditor = remember { mutableStateOf(false) }

    // Keyed on Unit, so the list is fetched once each time this tab enters composition; nothing
    // else triggers a reload.
    LaunchedEffect(Unit) {
        val result = apiClient.listBarberServices()
        loading.value = false
        // On failure the list stays empty, so the empty-state text shows together with the error
        // message.
        if (result.ok) services.value = result.data.orEmpty()
        else onMessage(result.error ?: "No se pudieron cargar los servicios.")
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Mis servicios", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // Clears editingService before opening, so the editor starts with blank fields and the
        // 30-minute default duration.
        Button(
            onClick = {
                editingService.value = null
                showEditor.value = true
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Agregar servicio") }
        if (loading.value) LoadingView("Cargando servicios...")
        else if (services.value.isEmpty()) Text("Aun no tienes servicios.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        services.value.forEach { service ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(service.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    if (service.description.isNotBlank()) Text(service.description, style = MaterialTheme.typography.bodySmall)
                    Text(
                        "${service.durationMinutes} min - RD$ ${String.format(Locale.US, "%.2f", service.price)}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    val homePricing = homePricingSummaryForService(service)
                    // A blank summary hides the home-pricing line entirely.
                    if (homePricing.isNotBlank()) {
                        Text(homePricing, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    if (!service.isActive) Text("Inactivo", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = BarberServicesTabEditClick(service, editingService, showEditor)) { Text("Editar") }
                }
            }
        }
    }

    if (showEditor.value) {
        val service = editingService.value
        // These states exist only while the dialog is shown, so closing it discards any typed
        // values. The key on service also resets every field if the edited service changes while
        // the dialog is open.
        val name = remember(service) { mutableStateOf(service?.name.orEmpty()) }
        val description = remember(service) { mutableStateOf(service?.description.orEmpty()) }
        val duration = remember(service) { mutableStateOf(service?.durationMinutes?.toString() ?: "30") }
        // Formats with Locale.US so the prefilled price always uses a dot, which the parsing below
        // reads back unchanged.
        val price = remember(service) { mutableStateOf(service?.price?.let { String.format(Locale.US, "%.2f", it) }.orEmpty()) }
        val active = remember(service) { mutableStateOf(service?.isActive ?: true) }
        // Re-parsed on every recomposition and null when the text is not a whole number. For
        // example, " 45 " gives 45, while "45.5" gives null and keeps Guardar disabled.
        val durationMinutes = duration.value.trim().toIntOrNull()
        // Accepts a comma as the decimal mark, so "250,5" parses as 250.5. "1,250.00" becomes
        // "1.250.00", which does not parse and gives null.
        val priceValue = price.value.trim().replace(',', '.').toDoubleOrNull()
        AlertDialog(
            onDismissRequest = { if (!saving.value) showEditor.value = false },
            title = { Text(if (service == null) "Nuevo servicio" else "Editar servicio") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Nombre") }, singleLine = true)
                    OutlinedTextField(value = description.value, onValueChange = { description.value = it }, label = { Text("Descripcion") })
                    OutlinedTextField(
                        value = duration.value,
                        onValueChange = { duration.value = it },
                        label = { Text("Duracion (min)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(
                        value = price.value,
                        onValueChange = { price.value = it },
                        label = { Text("Precio (RD$)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Activo", modifier = Modifier.weight(1f))
                        Switch(checked = active.value, onCheckedChange = { active.value = it }, colors = appSwitchColors())
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        saving.value = true
                        scope.launch {
                            // The 0 and 0.0 fallbacks cannot be reached through the button,
                            // because its enabled check requires both values to parse. The
                            // home-pricing fields are copied from the edited service; a new
                            // service is sent with mode "none", null fees and empty region JSON.
                            val result = apiClient.saveBarberService(
                                MobileBarberServiceUpdate(
                                    serviceId = service?.id,
                                    name = name.value,
                                    description = description.value,
                                    durationMinutes = durationMinutes ?: 0,
                                    price = priceValue ?: 0.0,
                                    homePricingMode = service?.homePricingMode ?: "none",
                                    homeBaseFee = service?.homeBaseFee,
                                    homePricePerKm = service?.homePricePerKm,
                                    homeRegionFeesJson = service?.homeRegionFeesJson.orEmpty(),
                                    isActive = active.value
                                )
                            )
                            // Cleared before the result is checked, so a failed save leaves the
                            // dialog open and editable for a retry.
                            saving.value = false
                            val saved = result.data
                            if (result.ok && saved != null) {
                                // Uses the server's returned copy, not the form values. If its id
                                // is already in the list, that entry is replaced where it stands;
                                // otherwise the new service is appended at the end.
                                services.value = if (services.value.any { it.id == saved.id }) {
                                    services.value.map { if (it.id == saved.id) saved else it }
                                } else {
                                    services.value + saved
                                }
                                showEditor.value = false
                                onMessage("Servicio guardado.")
                            } else {
                                // On failure the dialog stays open with the typed values intact.
                                onMessage(result.error ?: "No se pudo guardar el servicio.")
                            }
                        }
                    },
                    enabled = !saving.value && name.value.isNotBlank() && durationMinutes != null && durationMinutes > 0 && priceValue != null && priceValue >= 0.0
                ) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(onClick = { showEditor.value = false }, enabled = !saving.value) { Text("Cancelar") }
            }
        )
    }
}
