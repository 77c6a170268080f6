/*
 * Holds the account options screen's Compose state holders, activity-result launchers and
 * callbacks, and provides helpers that act on them. The camera and gallery helpers check the
 * relevant runtime permission first, then either open the picker or start a permission request.
 * saveProfile applies the dark-mode choice locally, previews the theme, then builds one
 * MobileProfileUpdate from the trimmed text states. The language helpers mutate the shared native,
 * secondary and UI language states so that the secondary language never stays equal to the new
 * native one. Every helper takes its state holders as arguments, so it writes straight into the
 * same MutableState objects the screen reads.
 */
package com.brimelix.tucortedo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobilePaymentsOverview
import com.brimelix.tucortedo.mobile.MobileProfileUpdate
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

// Content of the account options card, holding the state and references it captures.
internal class AccountOptionScreenContent(
    val option: String,
    val firstNameState: MutableState<String>,
    val middleNameState: MutableState<String>,
    val lastNameState: MutableState<String>,
    val phoneState: MutableState<String>,
    val shopNameState: MutableState<String>,
    val apiClient: MobileApiClient,
    val isSaving: Boolean,
    val shopCountryState: MutableState<String>,
    val shopStateState: MutableState<String>,
    val shopCityState: MutableState<String>,
    val shopAddressState: MutableState<String>,
    val shopPlaceIdState: MutableState<String>,
    val shopLatitudeState: MutableState<String>,
    val shopLongitudeState: MutableState<String>,
    val shopZoneState: MutableState<String>,
    val availabilitySummary: AvailabilityScheduleSummary?,
    val clientCountryState: MutableState<String>,
    val clientStateState: MutableState<String>,
    val clientCityState: MutableState<String>,
    val clientAddressState: MutableState<String>,
    val clientPlaceIdState: MutableState<String>,
    val clientLatitudeState: MutableState<String>,
    val clientLongitudeState: MutableState<String>,
    val clientBuildingNumberState: MutableState<String>,
    val clientFloorState: MutableState<String>,
    val clientUnitNumberState: MutableState<String>,
    val user: MobileUser,
    val role: String,
    val accountProfilePortrait: Bitmap?,
    val localProfileBitmapState: MutableState<Bitmap?>,
    val context: Context,
    val captureNameState: MutableState<String>,
    val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    val profilePhotoErrorState: MutableState<String>,
    val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val galleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val profilePhotoUploadingState: MutableState<Boolean>,
    val galleryPermission: String,
    val uiLanguageState: MutableState<String>,
    val darkModeState: MutableState<Boolean>,
    val onThemePreviewChange: (String) -> Unit,
    val onSaveProfile: (MobileProfileUpdate) -> Unit,
    val fullName: String,
    val nativeLanguageState: MutableState<String>,
    val secondaryLanguageState: MutableState<String>,
    val availabilityStartState: MutableState<String>,
    val availabilityEndState: MutableState<String>,
    val workingDaysState: MutableState<String>,
    val barberOffersHomeServiceState: MutableState<Boolean>,
    val weeklyAvailabilityState: MutableState<Map<Int, AvailabilityDayEntry>>,
    val paymentsOverviewState: MutableState<MobilePaymentsOverview?>,
    val paymentsOverviewLoadingState: MutableState<Boolean>,
    val scope: CoroutineScope,
    val paymentActionMessageState: MutableState<String>,
    val paymentActionLoadingState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    // The body is the options card; the sections that edit the profile end with the save button,
    // which sends the whole profile through saveProfile with the dark-mode value as it stands.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        AccountOptionCardContent(
            option, firstNameState, middleNameState, lastNameState, phoneState, shopNameState, apiClient, isSaving,
            shopCountryState, shopStateState, shopCityState, shopAddressState, shopPlaceIdState, shopLatitudeState,
            shopLongitudeState, shopZoneState, availabilitySummary, clientCountryState, clientStateState, clientCityState,
            clientAddressState, clientPlaceIdState, clientLatitudeState, clientLongitudeState, clientBuildingNumberState,
            clientFloorState, clientUnitNumberState, user, role, accountProfilePortrait, localProfileBitmapState, context,
            captureNameState, cameraLauncher, profilePhotoErrorState, cameraPermissionLauncher, galleryLauncher,
            galleryPermissionLauncher, profilePhotoUploadingState, galleryPermission, uiLanguageState, darkModeState,
            onThemePreviewChange, onSaveProfile, fullName, nativeLanguageState, secondaryLanguageState,
            availabilityStartState, availabilityEndState, workingDaysState, barberOffersHomeServiceState,
            weeklyAvailabilityState, paymentsOverviewState, paymentsOverviewLoadingState, scope,
            paymentActionMessageState, paymentActionLoadingState
        )
        if (option == "profile" || option == "barber_profile" || option == "client_profile") {
            Button(
                onClick = {
                    // The name parts go out as typed, so the server need not split fullName.
                    saveProfile(
                        onThemePreviewChange, { onSaveProfile(it.copy(firstName = firstNameState.value, middleName = middleNameState.value, lastName = lastNameState.value)) }, fullName, option, darkModeState, clientCountryState,
                        clientStateState, clientCityState, shopCountryState, shopStateState, shopCityState, phoneState,
                        nativeLanguageState, secondaryLanguageState, shopNameState, shopAddressState, shopZoneState,
                        shopPlaceIdState, shopLatitudeState, shopLongitudeState, availabilityStartState,
                        availabilityEndState, workingDaysState, weeklyAvailabilityState, clientAddressState,
                        clientPlaceIdState, clientLatitudeState, clientLongitudeState, clientBuildingNumberState,
                        clientFloorState, clientUnitNumberState, barberOffersHomeServiceState, darkModeState.value
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                enabled = !isSaving
            ) {
                Text(if (isSaving) "Guardando..." else "Guardar cambios")
            }
        }
    }

    // These helpers are private to the companion and keep no fields of their own; all state they
    // touch arrives through their parameters.
    private companion object {
        private fun invokeCameraOrRequestPermission(context: Context, cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, captureNameState: MutableState<String>, profilePhotoErrorState: MutableState<String>) {
            // The CAMERA permission is checked at call time on every tap, so a grant or revoke
            // made since the last tap is honoured.
            val permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                openProfileCamera(context, cameraLauncher, captureNameState, profilePhotoErrorState)
            } else {
                // The camera does not open on this path: the grant result goes to
                // cameraPermissionLauncher's callback, and this method does nothing more.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        private fun invokeGalleryOrRequestPermission(context: Context, galleryPermission: String, galleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, galleryLauncher: ManagedActivityResultLauncher<String, Uri?>) {
            // galleryPermission is checked exactly as passed in; this method does not choose which
            // permission string applies.
            val hasGalleryPermission = ContextCompat.checkSelfPermission(context, galleryPermission) == PackageManager.PERMISSION_GRANTED
            if (hasGalleryPermission) {
                openGalleryPicker(galleryLauncher)
            } else {
                // As with the camera, the picker is not opened here when permission is missing;
                // only the request is launched.
                galleryPermissionLauncher.launch(galleryPermission)
            }
        }

        /**
         * Takes the new dark-mode toggle value as checked, so the theme sent always matches the
         * toggle and not the older darkModeState value.
         */
        private fun saveProfile(onThemePreviewChange: (String) -> Unit, onSaveProfile: (MobileProfileUpdate) -> Unit, fullName: String, option: String, darkModeState: MutableState<Boolean>, clientCountryState: MutableState<String>, clientStateState: MutableState<String>, clientCityState: MutableState<String>, shopCountryState: MutableState<String>, shopStateState: MutableState<String>, shopCityState: MutableState<String>, phoneState: MutableState<String>, nativeLanguageState: MutableState<String>, secondaryLanguageState: MutableState<String>, shopNameState: MutableState<String>, shopAddressState: MutableState<String>, shopZoneState: MutableState<String>, shopPlaceIdState: MutableState<String>, shopLatitudeState: MutableState<String>, shopLongitudeState: MutableState<String>, availabilityStartState: MutableState<String>, availabilityEndState: MutableState<String>, workingDaysState: MutableState<String>, weeklyAvailabilityState: MutableState<Map<Int, AvailabilityDayEntry>>, clientAddressState: MutableState<String>, clientPlaceIdState: MutableState<String>, clientLatitudeState: MutableState<String>, clientLongitudeState: MutableState<String>, clientBuildingNumberState: MutableState<String>, clientFloorState: MutableState<String>, clientUnitNumberState: MutableState<String>, barberOffersHomeServiceState: MutableState<Boolean>, checked: Boolean) {
            // The local state and theme preview are updated before the save callback runs, so the
            // UI switches theme even if the save later fails.
            darkModeState.value = checked
            // The toggle maps to exactly two theme strings: true gives "dark", false gives
            // "light"; the same mapping is used in the update below.
            onThemePreviewChange(if (checked) "dark" else "light")
            // Arguments are positional. The native language is passed twice. A secondary language
            // equal to the native one is sent as "": native "es" with secondary "es" gives "".
            // Start and end times are cut to five characters, so "09:30:00" becomes "09:30".
            // Address, place, coordinate and home-service values go out for every option. Only the
            // country, state and city triples depend on option: "client_profile" sends the client
            // triple and nulls the shop triple, "barber_profile" does the reverse, and any other
            // option nulls all six.
            onSaveProfile(
                MobileProfileUpdate(
                    fullName.trim(),
                    phoneState.value.trim(),
                    if (checked) "dark" else "light",
                    nativeLanguageState.value,
                    if (secondaryLanguageState.value == nativeLanguageState.value) "" else secondaryLanguageState.value,
                    nativeLanguageState.value,
                    shopNameState.value.trim(),
                    shopAddressState.value.trim(),
                    shopZoneState.value.trim(),
                    shopPlaceIdState.value.trim(),
                    shopLatitudeState.value.trim(),
                    shopLongitudeState.value.trim(),
                    null,
                    availabilityStartState.value.trim().take(5),
                    availabilityEndState.value.trim().take(5),
                    workingDaysState.value.trim(),
                    serializeAvailabilitySchedule(weeklyAvailabilityState.value),
                    clientAddressState.value.trim(),
                    clientPlaceIdState.value.trim(),
                    clientLatitudeState.value.trim(),
                    clientLongitudeState.value.trim(),
                    clientBuildingNumberState.value.trim(),
                    clientFloorState.value.trim(),
                    clientUnitNumberState.value.trim(),
                    barberOffersHomeServiceState.value,
                    if (option == "client_profile") clientCountryState.value else null,
                    if (option == "client_profile") clientStateState.value else null,
                    if (option == "client_profile") clientCityState.value else null,
                    if (option == "barber_profile") shopCountryState.value else null,
                    if (option == "barber_profile") shopStateState.value else null,
                    if (option == "barber_profile") shopCityState.value else null,
                )
            )
        }

        /**
         * Sets the native language and keeps the secondary and UI languages consistent with it.
         */
        private fun selectNativeLanguage(code: String, nativeLanguageState: MutableState<String>, secondaryLanguageState: MutableState<String>, uiLanguageState: MutableState<String>) {
            // The old native code has to be captured before the overwrite; the UI-language check
            // below compares against it.
            val previousNative = nativeLanguageState.value
            nativeLanguageState.value = code
            // Clears the secondary language when it would duplicate the new native one. For
            // example, secondary "en" with new native "en" leaves secondary "".
            if (secondaryLanguageState.value == code) {
                secondaryLanguageState.value = ""
            }
            // The UI language follows the native language only when it was blank or still matched
            // the previous native one. Native "en" with UI "en", changed to "es", moves UI to
            // "es". With UI "fr" instead, UI stays "fr", because the user had chosen it
            // separately.
            if (uiLanguageState.value.isBlank() || uiLanguageState.value == previousNative) {
                uiLanguageState.value = code
            }
        }

        /**
         * Sets the secondary language with no comparison to the native one; saveProfile drops a
         * matching value at save time instead.
         */
        private fun selectSecondaryLanguage(code: String, secondaryLanguageState: MutableState<String>) {
            // An empty code is stored as given, which leaves the secondary language unset.
            secondaryLanguageState.value = code
        }
    }
}

// The camera writes into a file of the app's cache, handed out through the app's FileProvider
// (res/xml/web_update_paths.xml names the folder). Null when the file or its URI can't be made.
internal fun createProfileImageUri(context: Context): Uri? = runCatching {
    val folder = File(context.cacheDir, "profile-photos").apply { mkdirs() }
    val file = File.createTempFile("profile_", ".jpg", folder)
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}.getOrNull()

// Starts the capture into a new file; its URI is kept in captureNameState because the result
// only says whether a picture was taken.
internal fun openProfileCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    captureNameState: MutableState<String>,
    profilePhotoErrorState: MutableState<String>
) {
    val uri = createProfileImageUri(context)
    if (uri == null) {
        profilePhotoErrorState.value = "No fue posible abrir la camara."
    } else {
        captureNameState.value = uri.toString()
        cameraLauncher.launch(uri)
    }
}

internal fun openGalleryPicker(galleryLauncher: ManagedActivityResultLauncher<String, Uri?>) {
    galleryLauncher.launch("image/*")
}

// The weekly schedule as the server reads it: {"1":{"enabled":true,"start":"09:00","end":"18:00"},...}
// keyed by day number, closed days included with enabled false.
internal fun serializeAvailabilitySchedule(schedule: Map<Int, AvailabilityDayEntry>): String {
    val json = JSONObject()
    schedule.toSortedMap().forEach { (day, entry) ->
        json.put(day.toString(), JSONObject().put("enabled", entry.enabled).put("start", entry.start.trim()).put("end", entry.end.trim()))
    }
    return json.toString()
}
