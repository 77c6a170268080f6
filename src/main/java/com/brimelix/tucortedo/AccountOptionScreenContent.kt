package com.brimelix.tucortedo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobilePaymentsOverview
import com.brimelix.tucortedo.mobile.MobileProfileUpdate
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.CoroutineScope

// Content of the account options card, holding the state and references it captures.
internal class AccountOptionScreenContent(
    val option: String,
    val firstNameDelegate: MutableState<String>,
    val middleNameDelegate: MutableState<String>,
    val lastNameDelegate: MutableState<String>,
    val phoneDelegate: MutableState<String>,
    val shopNameDelegate: MutableState<String>,
    val apiClient: MobileApiClient,
    val isSaving: Boolean,
    val shopCountryDelegate: MutableState<String>,
    val shopStateDelegate: MutableState<String>,
    val shopCityDelegate: MutableState<String>,
    val shopAddressDelegate: MutableState<String>,
    val shopPlaceIdDelegate: MutableState<String?>,
    val shopLatitudeDelegate: MutableState<String>,
    val shopLongitudeDelegate: MutableState<String>,
    val shopZoneDelegate: MutableState<String>,
    val availabilitySummary: AvailabilityScheduleSummary,
    val clientCountryDelegate: MutableState<String>,
    val clientStateDelegate: MutableState<String>,
    val clientCityDelegate: MutableState<String>,
    val clientAddressDelegate: MutableState<String>,
    val clientPlaceIdDelegate: MutableState<String?>,
    val clientLatitudeDelegate: MutableState<String>,
    val clientLongitudeDelegate: MutableState<String>,
    val clientBuildingNumberDelegate: MutableState<String>,
    val clientFloorDelegate: MutableState<String>,
    val clientUnitNumberDelegate: MutableState<String>,
    val user: MobileUser,
    val role: String,
    val accountProfilePortrait: Bitmap?,
    val localProfileBitmapDelegate: MutableState<Bitmap?>,
    val context: Context,
    val captureNameDelegate: MutableState<String?>,
    val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    val profilePhotoErrorDelegate: MutableState<String?>,
    val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val galleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val profilePhotoUploadingDelegate: MutableState<Boolean>,
    val galleryPermission: String,
    val uiLanguageDelegate: MutableState<String>,
    val darkModeDelegate: MutableState<Boolean>,
    val onThemePreviewChange: (String) -> Unit,
    val onSaveProfile: (MobileProfileUpdate) -> Unit,
    val fullName: String,
    val nativeLanguageDelegate: MutableState<String>,
    val secondaryLanguageDelegate: MutableState<String>,
    val availabilityStartDelegate: MutableState<String>,
    val availabilityEndDelegate: MutableState<String>,
    val workingDaysDelegate: MutableState<String>,
    val barberOffersHomeServiceDelegate: MutableState<Boolean>,
    val weeklyAvailabilityDelegate: MutableState<Map<Int, AvailabilityDayEntry>>,
    val paymentsOverviewDelegate: MutableState<MobilePaymentsOverview?>,
    val paymentsOverviewLoadingDelegate: MutableState<Boolean>,
    val scope: CoroutineScope,
    val paymentActionMessageDelegate: MutableState<String?>,
    val paymentActionLoadingDelegate: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit
