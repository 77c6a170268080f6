/*
 * Renders one section of the account options card, picked by the option string, and holds no state
 * of its own. Every editable value arrives as a MutableState and is delegated to a local var, so
 * typing or tapping writes straight back into the caller's state, and the caller's recomposition
 * redraws this card. Only the dark-mode switch saves from here: it builds a MobileProfileUpdate
 * from every current field through saveCurrentProfile and hands it to onSaveProfile. Photo
 * capture, gallery picking and permission requests go through launchers the caller created, so
 * their results are handled outside this function.
 */
package com.brimelix.tucortedo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobilePaymentsOverview
import com.brimelix.tucortedo.mobile.MobileProfileUpdate
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.MobileApiResult
import com.brimelix.tucortedo.mobile.MobileCheckoutLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Card body of the account options screen: renders the section selected by [option]
// (profile, barber profile, payments or client profile).
@Composable
internal fun AccountOptionCardContent(
    option: String,
    firstNameState: MutableState<String>,
    middleNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    phoneState: MutableState<String>,
    shopNameState: MutableState<String>,
    apiClient: MobileApiClient,
    isSavingAccount: Boolean,
    shopCountryState: MutableState<String>,
    shopStateState: MutableState<String>,
    shopCityState: MutableState<String>,
    shopAddressState: MutableState<String>,
    shopPlaceIdState: MutableState<String>,
    shopLatitudeState: MutableState<String>,
    shopLongitudeState: MutableState<String>,
    shopZoneState: MutableState<String>,
    availabilitySummary: AvailabilityScheduleSummary?,
    clientCountryState: MutableState<String>,
    clientStateState: MutableState<String>,
    clientCityState: MutableState<String>,
    clientAddressState: MutableState<String>,
    clientPlaceIdState: MutableState<String>,
    clientLatitudeState: MutableState<String>,
    clientLongitudeState: MutableState<String>,
    clientBuildingNumberState: MutableState<String>,
    clientFloorState: MutableState<String>,
    clientUnitNumberState: MutableState<String>,
    user: MobileUser,
    role: String,
    accountProfilePortrait: Bitmap?,
    localProfileBitmapState: MutableState<Bitmap?>,
    context: Context,
    captureNameState: MutableState<String>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    profilePhotoErrorState: MutableState<String>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    galleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    profilePhotoUploadingState: MutableState<Boolean>,
    galleryPermissionName: String,
    uiLanguageState: MutableState<String>,
    darkModeState: MutableState<Boolean>,
    onThemePreviewChange: (String) -> Unit,
    onSaveProfile: (MobileProfileUpdate) -> Unit,
    fullName: String,
    nativeLanguageState: MutableState<String>,
    secondaryLanguageState: MutableState<String>,
    availabilityStartState: MutableState<String>,
    availabilityEndState: MutableState<String>,
    workingDaysState: MutableState<String>,
    barberOffersHomeServiceState: MutableState<Boolean>,
    weeklyAvailabilityState: MutableState<Map<Int, AvailabilityDayEntry>>,
    paymentsOverviewState: MutableState<MobilePaymentsOverview?>,
    paymentsOverviewLoadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    paymentActionMessageState: MutableState<String>,
    paymentActionLoadingState: MutableState<Boolean>
) {
    // Each `by` delegation reads the caller's MutableState on access and writes to it on
    // assignment. These locals are therefore views onto shared state, not copies: assigning
    // firstName here updates firstNameState for every other reader in the same composition.
    var firstName by firstNameState
    var middleName by middleNameState
    var lastName by lastNameState
    var phone by phoneState
    var shopName by shopNameState
    var shopCountry by shopCountryState
    var shopState by shopStateState
    var shopCity by shopCityState
    var shopAddress by shopAddressState
    var shopPlaceId by shopPlaceIdState
    var shopLatitudeText by shopLatitudeState
    var shopLongitudeText by shopLongitudeState
    var shopZone by shopZoneState
    var clientCountry by clientCountryState
    var clientState by clientStateState
    var clientCity by clientCityState
    var clientAddress by clientAddressState
    var clientPlaceId by clientPlaceIdState
    var clientLatitudeText by clientLatitudeState
    var clientLongitudeText by clientLongitudeState
    var clientBuildingNumber by clientBuildingNumberState
    var clientFloor by clientFloorState
    var clientUnitNumber by clientUnitNumberState
    // Declared with val wherever this card only reads the value, such as the preview bitmap, the
    // upload flag, the availability strings and the payment data. Updates to those come from the
    // caller, never from this function.
    val localProfileBitmap by localProfileBitmapState
    var captureName by captureNameState
    var profilePhotoError by profilePhotoErrorState
    val profilePhotoUploading by profilePhotoUploadingState
    var uiLanguage by uiLanguageState
    var darkModeEnabled by darkModeState
    var nativeLanguage by nativeLanguageState
    var secondaryLanguage by secondaryLanguageState
    // This card never assigns the three availability strings. saveCurrentProfile sends whatever
    // values the caller last placed in those states, independent of the per-day editor drawn in
    // the barber section.
    val availabilityStartTime by availabilityStartState
    val availabilityEndTime by availabilityEndState
    val workingDays by workingDaysState
    var barberOffersHomeService by barberOffersHomeServiceState
    // Declared var because the weekly editor replaces the whole map on every change instead of
    // mutating it. Assigning a new map instance is what makes the state register the change.
    var weeklyAvailabilityDays by weeklyAvailabilityState
    val paymentsOverview by paymentsOverviewState
    val paymentsOverviewLoading by paymentsOverviewLoadingState
    val paymentActionMessage by paymentActionMessageState
    val paymentActionLoading by paymentActionLoadingState

    // Snapshots every field of the card into one MobileProfileUpdate at the moment it is called.
    // Its only caller is the dark-mode switch, so themeMode always carries the value that switch
    // has just chosen. The name goes in as the fullName parameter exactly as passed. The
    // firstName, middleName and lastName fields edited in the profile section are not read here.
    fun saveCurrentProfile(themeMode: String) {
        onSaveProfile(
            MobileProfileUpdate(
                fullName = fullName,
                phone = phone.trim(),
                nativeLanguage = nativeLanguage.trim(),
                secondaryLanguage = secondaryLanguage.trim(),
                themePreference = themeMode,
                shopName = shopName.trim(),
                shopCountry = shopCountry.trim().ifBlank { null },
                shopState = shopState.trim().ifBlank { null },
                shopCity = shopCity.trim().ifBlank { null },
                shopAddress = shopAddress.trim(),
                shopPlaceId = shopPlaceId.trim(),
                shopLatitude = shopLatitudeText.trim(),
                shopLongitude = shopLongitudeText.trim(),
                shopZone = shopZone.trim(),
                availabilityStart = availabilityStartTime.trim(),
                availabilityEnd = availabilityEndTime.trim(),
                workingDays = workingDays.trim(),
                barberOffersHomeService = barberOffersHomeService,
                clientCountry = clientCountry.trim().ifBlank { null },
                clientState = clientState.trim().ifBlank { null },
                clientCity = clientCity.trim().ifBlank { null },
                clientAddress = clientAddress.trim(),
                clientPlaceId = clientPlaceId.trim(),
                clientLatitude = clientLatitudeText.trim(),
                clientLongitude = clientLongitudeText.trim(),
                clientBuildingNumber = clientBuildingNumber.trim(),
                clientFloor = clientFloor.trim(),
                clientUnitNumber = clientUnitNumber.trim()
            )
        )
    }

    // A single padded column hosts whichever section matches option. The when below matches exact
    // strings only: "profile", "barber_profile", "payments" and "client_profile". Any other value
    // leaves the column empty.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when (option) {
            "profile" -> {
                Text("Foto de perfil", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // One modifier is shared by the photo and the placeholder so both occupy the
                    // same 96dp circle with a 1dp outline. Clipping to the circle keeps the
                    // cropped photo's corners inside that outline.
                    val avatarModifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    // A local bitmap, from a fresh capture or gallery pick, takes priority over
                    // the account's stored portrait. When both are null, the "Sin foto"
                    // placeholder box is drawn instead.
                    val preview = localProfileBitmap ?: accountProfilePortrait
                    if (preview != null) {
                        // ContentScale.Crop fills the square 96dp box and trims the overflow,
                        // which the circle clip then rounds off.
                        Image(
                            bitmap = preview.asImageBitmap(),
                            contentDescription = "Foto de perfil",
                            modifier = avatarModifier,
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The placeholder uses the same avatar modifier plus a surfaceVariant
                        // background, so the layout does not shift when a photo appears.
                        Box(
                            modifier = avatarModifier.background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "Sin foto",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Camera flow. If CAMERA is already granted, a target URI is created and
                        // the capture is launched. Otherwise only the permission request is
                        // launched; what follows a grant is up to the caller's permission
                        // callback. The button is disabled while profilePhotoUploading is true.
                        Button(
                            onClick = {
                                val hasCameraPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED
                                if (hasCameraPermission) {
                                    // createProfileImageUri can return null. In that case an error
                                    // message is shown and nothing is launched, so the capture
                                    // never starts without a target.
                                    val uri = createProfileImageUri(context)
                                    if (uri == null) {
                                        profilePhotoError = "No fue posible abrir la camara."
                                    } else {
                                        // The URI string is stored before launching because the
                                        // take-picture launcher reports back only a Boolean.
                                        // captureNameState is the only place the target location
                                        // is kept for whoever handles that result.
                                        captureName = uri.toString()
                                        takePictureLauncher.launch(uri)
                                    }
                                } else {
                                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !profilePhotoUploading
                        ) {
                            Text("Tomar foto")
                        }
                        OutlinedButton(
                            onClick = {
                                val hasPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    galleryPermissionName
                                ) == PackageManager.PERMISSION_GRANTED
                                if (hasPermission) {
                                    galleryLauncher.launch("image/*")
                                } else {
                                    galleryPermissionLauncher.launch(galleryPermissionName)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !profilePhotoUploading
                        ) {
                            Text("Galeria")
                        }
                    }
                    // The spinner row shows only while the upload flag is set. The same flag
                    // disables both photo buttons, so a second pick cannot start during an upload.
                    if (profilePhotoUploading) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Text("Subiendo foto...", style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    // This hint is purely informational; nothing in this card checks file type or
                    // size.
                    Text(
                        text = "JPG o PNG. Si pesa mucho, la optimizamos automaticamente (limite final 3MB).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The error text shows only when non-blank. Within this card it is set only
                    // for the null-URI camera case and is never cleared here.
                    if (profilePhotoError.isNotBlank()) {
                        Text(
                            profilePhotoError,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }

                // Each edit goes through take(60), so the first, middle and last names are capped
                // at 60 characters. Pasting 80 characters keeps the first 60.
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { value -> firstName = value.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = middleName,
                    onValueChange = { value -> middleName = value.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Segundo nombre") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = lastName,
                    onValueChange = { value -> lastName = value.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Apellido") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Phone is stored exactly as typed, with no length cap. It is trimmed only when
                // saveCurrentProfile builds the update.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { value -> phone = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Telefono") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Modo oscuro", style = MaterialTheme.typography.bodyMedium)
                    // The order inside the handler matters. The state is updated first so the
                    // switch shows the new position, then the theme preview is applied, then the
                    // whole profile is saved with the matching "dark" or "light" mode. As a
                    // result, toggling the theme also sends every other field currently edited on
                    // the card.
                    Switch(
                        checked = darkModeEnabled,
                        onCheckedChange = { nextValue ->
                            darkModeEnabled = nextValue
                            val themeMode = if (nextValue) "dark" else "light"
                            onThemePreviewChange(themeMode)
                            saveCurrentProfile(themeMode)
                        },
                        colors = appSwitchColors()
                    )
                }

                Text("Idioma nativo", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // LANGUAGE_OPTIONS is destructured into (code, label) pairs. Picking a native
                    // language also sets the UI language. If the same code was chosen as
                    // secondary, secondary is cleared to "": with secondary X, choosing native X
                    // leaves secondary blank, so these chips never leave the two equal.
                    LANGUAGE_OPTIONS.forEach { (code, label) ->
                        FilterChip(
                            selected = nativeLanguage == code,
                            onClick = {
                                nativeLanguage = code
                                uiLanguage = code
                                if (secondaryLanguage == code) secondaryLanguage = ""
                            },
                            label = { Text(label) }
                        )
                    }
                }
                Text(
                    "Idioma secundario (opcional)",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // "Ninguno" counts as selected whenever secondary is blank, and tapping it
                    // sets secondary to "". saveCurrentProfile then sends that empty value.
                    FilterChip(
                        selected = secondaryLanguage.isBlank(),
                        onClick = { secondaryLanguage = "" },
                        label = { Text("Ninguno") }
                    )
                    // The chip matching the current native language is disabled. Together with the
                    // clearing in the native-language handler, this keeps native and secondary
                    // distinct.
                    LANGUAGE_OPTIONS.forEach { (code, label) ->
                        FilterChip(
                            selected = secondaryLanguage == code,
                            onClick = { secondaryLanguage = code },
                            enabled = nativeLanguage != code,
                            label = { Text(label) }
                        )
                    }
                }
            }

            "barber_profile" -> {
                // One rounded shape is shared by the business-name and zone fields in this
                // section.
                val fieldShape = RoundedCornerShape(12.dp)
                OutlinedTextField(
                    value = shopName,
                    onValueChange = { shopName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre del negocio") },
                    singleLine = true,
                    shape = fieldShape
                )
                // NativeProfileGeography receives the shop fields as plain values plus four
                // callbacks, in this order: region change, typed address, picked point and
                // resolved location. Each callback decides which dependent fields to reset, so a
                // changed address never keeps a place id or coordinates from a different location.
                NativeProfileGeography(
                    apiClient,
                    uiLanguage,
                    shopCountry,
                    shopState,
                    shopCity,
                    shopAddress,
                    shopPlaceId,
                    shopLatitudeText,
                    shopLongitudeText,
                    isSavingAccount,
                    { country, state, city ->
                        shopCountry = country
                        // Changing country, state or city wipes the address, place id, coordinates
                        // and zone. All of those belonged to the previous region.
                        shopState = state
                        shopCity = city
                        shopAddress = ""
                        shopPlaceId = ""
                        shopLatitudeText = ""
                        shopLongitudeText = ""
                        shopZone = ""
                    },
                    { typed ->
                        shopAddress = typed.take(255)
                        // Free typing keeps the text, capped at 255 characters, but drops the
                        // place id and coordinates because they no longer match the typed address.
                        // The zone is left as it was.
                        shopPlaceId = ""
                        shopLatitudeText = ""
                        shopLongitudeText = ""
                    },
                    { point ->
                        if (point.address.isNotBlank()) {
                            // A picked point overwrites the address only when it carries a
                            // non-blank one. Picking an unnamed spot therefore keeps whatever
                            // address text is already there.
                            shopAddress = point.address.take(255)
                        }
                        // The place id is cleared because a point is bare coordinates, not a
                        // resolved place. formatCoordinateValue turns the numeric latitude and
                        // longitude into text for the string-backed coordinate state.
                        shopPlaceId = ""
                        shopLatitudeText = formatCoordinateValue(point.latitude)
                        shopLongitudeText = formatCoordinateValue(point.longitude)
                    },
                    { location ->
                        shopAddress = location.address.take(255)
                        // A resolved location fills every field, including zone, overwriting any
                        // zone typed by hand before it.
                        shopPlaceId = location.placeId
                        shopLatitudeText = location.latitude
                        shopLongitudeText = location.longitude
                        shopZone = location.zone
                    }
                )
                // The zone stays editable by hand after a location or region change has set or
                // cleared it.
                OutlinedTextField(
                    value = shopZone,
                    onValueChange = { shopZone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Zona") },
                    singleLine = true,
                    shape = fieldShape
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            "Servicio a domicilio",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "Activa esta opcion para recibir citas en casa del cliente.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The switch only flips the flag; it is sent when the profile is saved.
                    Switch(
                        checked = barberOffersHomeService,
                        onCheckedChange = { nextValue -> barberOffersHomeService = nextValue },
                        colors = appSwitchColors()
                    )
                }

                Text("Horario por dia", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // WEEK_DAY_OPTIONS supplies (dayIndex, dayLabel) pairs. A day missing from the map
                // is displayed as enabled from 08:00 to 20:00. That default is written into the
                // map only when one of that day's controls is changed.
                WEEK_DAY_OPTIONS.forEach { (dayIndex, dayLabel) ->
                    val entry = weeklyAvailabilityDays[dayIndex]
                        ?: AvailabilityDayEntry(true, "08:00", "20:00")
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(dayLabel, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                Switch(
                                    checked = entry.enabled,
                                    onCheckedChange = { isEnabled ->
                                        weeklyAvailabilityDays = weeklyAvailabilityDays.toMutableMap().apply {
                                            // Each edit copies the map, replaces one day's entry
                                            // and assigns the new map. The state then receives a
                                            // different instance and recomposes; changing the
                                            // existing map in place would leave the state's value
                                            // identical and trigger nothing.
                                            this[dayIndex] = entry.copy(enabled = isEnabled)
                                        }
                                    },
                                    colors = appSwitchColors()
                                )
                            }
                            // Time fields appear only for enabled days. Disabling a day copies the
                            // entry with only enabled changed, so its times are kept and come back
                            // when the day is re-enabled.
                            if (entry.enabled) {
                                OutlinedTextField(
                                    value = entry.start,
                                    onValueChange = { value ->
                                        weeklyAvailabilityDays = weeklyAvailabilityDays.toMutableMap().apply {
                                            // take(5) caps input at the length of HH:mm, so
                                            // "08:305" is stored as "08:30". The format itself is
                                            // not checked in this handler.
                                            this[dayIndex] = entry.copy(start = value.take(5))
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Desde (HH:mm)") },
                                    shape = RoundedCornerShape(12.dp)
                                )
                                OutlinedTextField(
                                    value = entry.end,
                                    onValueChange = { value ->
                                        weeklyAvailabilityDays = weeklyAvailabilityDays.toMutableMap().apply {
                                            // The end time follows the same rule as the start: a
                                            // five-character cap, stored as typed within that
                                            // limit.
                                            this[dayIndex] = entry.copy(end = value.take(5))
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Hasta (HH:mm)") },
                                    shape = RoundedCornerShape(12.dp)
                                )
                            } else {
                                Text(
                                    text = "Cerrado este dia.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                // A null availabilitySummary is treated as an invalid schedule and shows the
                // error. The message is only displayed; nothing in this card blocks saving because
                // of it.
                val availabilityError = availabilitySummary == null
                if (availabilityError) {
                    Text(
                        text = "Debes habilitar al menos un dia con horario valido (HH:mm).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Text(
                    text = "La geolocalizacion precisa se guarda automaticamente al elegir una direccion valida.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

            }

            "payments" -> {
                // The delegated state is read once into a local. That gives the null check and
                // smart cast below one stable value, which a delegated property cannot provide.
                val overview = paymentsOverview
                // The portal entry gets the user's UI language, falling back to the native
                // language when that is blank. It gets the seller link status only for role
                // "barber"; other roles get null. Before the overview loads, the ?. chain also
                // yields null for barbers.
                PaymentPortalEntry(
                    user.uiLanguage.ifBlank { user.nativeLanguage },
                    if (role == "barber") {
                        overview?.paymentProfile?.sellerLinkStatus
                    } else {
                        null
                    }
                )
                // Only role "client" gets the history-only wording. Every other role, including
                // unknown ones, gets the wording that also mentions collections.
                Text(
                    if (role == "client") {
                        "Consulta tu historial de pagos."
                    } else {
                        "Consulta el estado de tus cobros y el historial de pagos."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Loading takes precedence over data, so a refresh shows the spinner even when an
                // older overview is still held. With neither loading nor data, only the portal
                // entry, the intro text and any action message appear.
                when {
                    paymentsOverviewLoading -> LoadingView("Cargando pagos...")
                    overview != null -> {
                        val barberPaymentsEnabled = overview.paypalCheckoutEnabled
                        val clientOnlyPaymentsView = role == "client"
                        // The currency falls back in three steps: the overview's summary currency,
                        // then the first item's paymentCurrency, then the literal "dop". The last
                        // step applies when the list is empty or that currency is null. A blank
                        // paymentCurrency on the first item is used as is.
                        val summaryCurrency = overview.summaryCurrency.ifBlank {
                            overview.items.firstOrNull()?.paymentCurrency ?: "dop"
                        }

                        if (role == "barber") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                AccountOptionSummaryContent(overview, summaryCurrency)
                                // Payouts go through the barber's PayPal account: linking it and its
                                // dashboard both open in the browser.
                                if (barberPaymentsEnabled) {
                                    Column(
                                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Button(
                                            onClick = { scope.launch { openPaymentsLink(context, paymentActionLoadingState, paymentActionMessageState) { apiClient.paymentsConnectOnboarding() } } },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !paymentActionLoading
                                        ) { Text("Configurar cobros con PayPal") }
                                        OutlinedButton(
                                            onClick = { scope.launch { openPaymentsLink(context, paymentActionLoadingState, paymentActionMessageState) { apiClient.paymentsConnectDashboard() } } },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !paymentActionLoading
                                        ) { Text("Abrir panel de PayPal") }
                                    }
                                }
                            }
                        } else if (clientOnlyPaymentsView) {
                            OutlinedButton(
                                onClick = { scope.launch { openPaymentsLink(context, paymentActionLoadingState, paymentActionMessageState) { apiClient.paymentsSetupMethod() } } },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !paymentActionLoading
                            ) { Text("Guardar metodo de pago en PayPal") }
                        }

                        // The divider is drawn for every role except "client", matching the
                        // non-client intro text above.
                        if (!clientOnlyPaymentsView) {
                            HorizontalDivider()
                        }
                        Text(
                            "Historial de pagos",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            if (clientOnlyPaymentsView) {
                                "Movimientos recientes de tus citas."
                            } else {
                                "Movimientos recientes de tus citas pagadas y pendientes."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // With no items, a single card takes the place of the history list.
                        if (overview.items.isEmpty()) {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = appointmentHistoryCardContainerColor()),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                Text(
                                    "Aun no hay pagos registrados.",
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // At most six items are shown, in list order. Anything past the sixth is
                        // not displayed on this card.
                        overview.items.take(6).forEach { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = appointmentHistoryCardContainerColor()),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(item.serviceName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        "${item.counterpartName} - ${item.startTime}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Text(
                                        "${formatPaymentAmount(item.paymentAmountTotal, item.paymentCurrency)} - ${item.paymentStatusLabel}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // Only items the server marks payable offer the PayPal checkout.
                                    if (item.paymentCanPay) {
                                        Button(
                                            onClick = { scope.launch { startPaymentCheckout(apiClient, item, context, paymentActionLoadingState, paymentActionMessageState) } },
                                            enabled = !paymentActionLoading
                                        ) { Text("Pagar con PayPal") }
                                    }
                                }
                            }
                        }
                    }
                }

                // The colour depends on a prefix. A message starting with "No fue posible" uses
                // the error colour, and any other message the muted colour. Failure is therefore
                // signalled purely by that wording.
                if (paymentActionMessage.isNotBlank()) {
                    Text(
                        paymentActionMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (paymentActionMessage.startsWith("No fue posible")) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }

            "client_profile" -> {
                // The shape is shared by the building, floor and unit fields below.
                val fieldShape = RoundedCornerShape(12.dp)
                // This uses the same four-callback contract as the shop section, minus the zone.
                // The callbacks reset or fill only the client address, place id and coordinates.
                NativeProfileGeography(
                    apiClient,
                    uiLanguage,
                    clientCountry,
                    clientState,
                    clientCity,
                    clientAddress,
                    clientPlaceId,
                    clientLatitudeText,
                    clientLongitudeText,
                    isSavingAccount,
                    { country, state, city ->
                        clientCountry = country
                        // A region change clears the address, place id and coordinates, which
                        // belonged to the previous region.
                        clientState = state
                        clientCity = city
                        clientAddress = ""
                        clientPlaceId = ""
                        clientLatitudeText = ""
                        clientLongitudeText = ""
                    },
                    { typed ->
                        clientAddress = typed.take(255)
                        // Typed text is capped at 255 characters. The place id and coordinates are
                        // dropped because they no longer describe the typed address.
                        clientPlaceId = ""
                        clientLatitudeText = ""
                        clientLongitudeText = ""
                    },
                    { point ->
                        if (point.address.isNotBlank()) {
                            // The address is replaced only by a non-blank point address. The place
                            // id is cleared and the coordinates are taken from the point.
                            clientAddress = point.address.take(255)
                        }
                        clientPlaceId = ""
                        clientLatitudeText = formatCoordinateValue(point.latitude)
                        clientLongitudeText = formatCoordinateValue(point.longitude)
                    },
                    { location ->
                        clientAddress = location.address.take(255)
                        // A resolved location supplies the address, place id and both coordinates
                        // as strings. There is no zone field on the client side.
                        clientPlaceId = location.placeId
                        clientLatitudeText = location.latitude
                        clientLongitudeText = location.longitude
                    }
                )
                Text(
                    text = "La geolocalizacion precisa se guarda automaticamente al elegir una direccion valida.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Building, floor and unit are stored as typed, with no length cap.
                // saveCurrentProfile trims them.
                OutlinedTextField(
                    value = clientBuildingNumber,
                    onValueChange = { clientBuildingNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Edificio") },
                    singleLine = true,
                    shape = fieldShape
                )
                OutlinedTextField(
                    value = clientFloor,
                    onValueChange = { clientFloor = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Piso") },
                    singleLine = true,
                    shape = fieldShape
                )
                OutlinedTextField(
                    value = clientUnitNumber,
                    onValueChange = { clientUnitNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Apartamento/casa") },
                    singleLine = true,
                    shape = fieldShape
                )

                // The warning shows while any of the three fields is blank after trimming, so "  "
                // counts as missing. It is advisory only and does not stop any save.
                if (clientBuildingNumber.trim().isBlank() || clientFloor.trim().isBlank() || clientUnitNumber.trim().isBlank()) {
                    Text(
                        "Para citas a domicilio debes completar edificio, piso y apartamento/casa.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }

    }
}

// The native and secondary language chips: the interface languages the server accepts.
internal val LANGUAGE_OPTIONS: List<Pair<String, String>> = listOf(
    "es" to "Español",
    "en" to "English",
    "fr" to "Français",
    "zh" to "中文",
    "ht" to "Kreyòl ayisyen"
)

@Composable
internal fun LoadingView(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

// Coordinates are kept as text with seven decimals and a dot, as the server sends them.
internal fun formatCoordinateValue(value: Double): String = String.format(Locale.US, "%.7f", value)

// Opens a PayPal link the server hands out (payouts onboarding, dashboard, saved payment method),
// reporting through the same two states as the appointment checkout.
private suspend fun openPaymentsLink(
    context: Context,
    paymentActionLoading: MutableState<Boolean>,
    paymentActionMessage: MutableState<String>,
    request: suspend () -> MobileApiResult<MobileCheckoutLink>
) {
    paymentActionLoading.value = true
    val result = request()
    paymentActionLoading.value = false
    val link = result.data
    paymentActionMessage.value = if (result.ok && link != null) {
        if (openExternalUrl(context, link.url)) "Se abrió PayPal." else "No fue posible abrir el navegador."
    } else {
        result.error ?: "No fue posible abrir PayPal."
    }
}
