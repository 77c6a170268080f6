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
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.brimelix.tucortedo.mobile.MobileProfileUpdate

// Content of the account options screen, holding the state captured from AccountOptionScreen.
private class AccountOptionScreenContent(
    private val option: String, private val firstNameState: androidx.compose.runtime.MutableState<String>, private val middleNameState: androidx.compose.runtime.MutableState<String>, private val lastNameState: androidx.compose.runtime.MutableState<String>, private val phoneState: androidx.compose.runtime.MutableState<String>, private val shopNameState: androidx.compose.runtime.MutableState<String>, private val apiClient: com.brimelix.tucortedo.mobile.MobileApiClient, private val isSaving: Boolean, private val shopCountryState: androidx.compose.runtime.MutableState<String>, private val shopStateState: androidx.compose.runtime.MutableState<String>, private val shopCityState: androidx.compose.runtime.MutableState<String>, private val shopAddressState: androidx.compose.runtime.MutableState<String>, private val shopPlaceIdState: androidx.compose.runtime.MutableState<String>, private val shopLatitudeState: androidx.compose.runtime.MutableState<String>, private val shopLongitudeState: androidx.compose.runtime.MutableState<String>, private val shopZoneState: androidx.compose.runtime.MutableState<String>, private val availabilitySummary: AvailabilityScheduleSummary, private val clientCountryState: androidx.compose.runtime.MutableState<String>, private val clientStateState: androidx.compose.runtime.MutableState<String>, private val clientCityState: androidx.compose.runtime.MutableState<String>, private val clientAddressState: androidx.compose.runtime.MutableState<String>, private val clientPlaceIdState: androidx.compose.runtime.MutableState<String>, private val clientLatitudeState: androidx.compose.runtime.MutableState<String>, private val clientLongitudeState: androidx.compose.runtime.MutableState<String>, private val clientBuildingNumberState: androidx.compose.runtime.MutableState<String>, private val clientFloorState: androidx.compose.runtime.MutableState<String>, private val clientUnitNumberState: androidx.compose.runtime.MutableState<String>, private val user: com.brimelix.tucortedo.mobile.MobileUser, private val role: String, private val accountProfilePortrait: android.graphics.Bitmap, private val localProfileBitmapState: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>, private val context: android.content.Context, private val captureNameState: androidx.compose.runtime.MutableState<String>, private val cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>, private val profilePhotoErrorState: androidx.compose.runtime.MutableState<String>, private val cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, private val galleryLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>, private val galleryPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, private val profilePhotoUploadingState: androidx.compose.runtime.MutableState<Boolean>, private val galleryPermission: String, private val uiLanguageState: androidx.compose.runtime.MutableState<String>, private val darkModeState: androidx.compose.runtime.MutableState<Boolean>, private val onThemePreviewChange: (String) -> Unit, private val onSaveProfile: (com.brimelix.tucortedo.mobile.MobileProfileUpdate) -> Unit, private val fullName: String, private val nativeLanguageState: androidx.compose.runtime.MutableState<String>, private val secondaryLanguageState: androidx.compose.runtime.MutableState<String>, private val availabilityStartState: androidx.compose.runtime.MutableState<String>, private val availabilityEndState: androidx.compose.runtime.MutableState<String>, private val workingDaysState: androidx.compose.runtime.MutableState<String>, private val barberOffersHomeServiceState: androidx.compose.runtime.MutableState<Boolean>, private val weeklyAvailabilityState: androidx.compose.runtime.MutableState<Map<Int, AvailabilityDayEntry>>, private val paymentsOverviewState: androidx.compose.runtime.MutableState<com.brimelix.tucortedo.mobile.MobilePaymentsOverview?>, private val paymentsOverviewLoadingState: androidx.compose.runtime.MutableState<Boolean>, private val scope: kotlinx.coroutines.CoroutineScope, private val paymentActionMessageState: androidx.compose.runtime.MutableState<String?>, private val paymentActionLoadingState: androidx.compose.runtime.MutableState<Boolean>
) {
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
