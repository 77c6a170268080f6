/*
 * The account screen ("account" and "payments" in NativeHomeContent): a list of the account's
 * sections, and the section picked, drawn by AccountOptionScreenContent. This is where the
 * section's state lives: the profile fields start from the user and start over whenever a new user
 * arrives (after a save or a reload), the profile photo goes up as soon as it is taken or picked,
 * and the payments overview loads when the payments section opens. Saving hands the whole profile
 * to onSaveProfile; the caller sends it and reports.
 */
package com.brimelix.tucortedo

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobilePaymentsOverview
import com.brimelix.tucortedo.mobile.MobileProfileUpdate
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.update.WebUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

private const val MAX_PROFILE_PHOTO_BYTES = 3 * 1024 * 1024

@Composable
internal fun AccountTab(
    apiClient: MobileApiClient,
    user: MobileUser,
    currentThemePreference: String?,
    isSavingProfile: Boolean,
    onPreviewTheme: (String) -> Unit,
    onSaveProfile: (MobileProfileUpdate) -> Unit,
    onRefreshUser: () -> Unit,
    selectedSection: String,
    onBackToParent: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val role = user.role
    val language = user.uiLanguage.ifBlank { user.nativeLanguage }
    // "" shows the list of sections; the "payments" screen opens straight on its section.
    val option = remember(selectedSection) { mutableStateOf(selectedSection) }

    val firstName = remember(user) { mutableStateOf(user.firstName.ifBlank { user.name }.take(60)) }
    val middleName = remember(user) { mutableStateOf(user.middleName.take(60)) }
    val lastName = remember(user) { mutableStateOf(user.lastName.take(60)) }
    val phone = remember(user) { mutableStateOf(user.phone) }
    val shopName = remember(user) { mutableStateOf(user.shopName) }
    val shopCountry = remember(user) { mutableStateOf(user.shopCountry) }
    val shopState = remember(user) { mutableStateOf(user.shopState) }
    val shopCity = remember(user) { mutableStateOf(user.shopCity) }
    val shopAddress = remember(user) { mutableStateOf(user.shopAddress) }
    val shopPlaceId = remember(user) { mutableStateOf(user.shopPlaceId) }
    val shopLatitude = remember(user) { mutableStateOf(user.shopLatitude) }
    val shopLongitude = remember(user) { mutableStateOf(user.shopLongitude) }
    val shopZone = remember(user) { mutableStateOf(user.shopZone) }
    val clientCountry = remember(user) { mutableStateOf(user.clientCountry) }
    val clientState = remember(user) { mutableStateOf(user.clientState) }
    val clientCity = remember(user) { mutableStateOf(user.clientCity) }
    val clientAddress = remember(user) { mutableStateOf(user.clientAddress) }
    val clientPlaceId = remember(user) { mutableStateOf(user.clientPlaceId) }
    val clientLatitude = remember(user) { mutableStateOf(user.clientLatitude) }
    val clientLongitude = remember(user) { mutableStateOf(user.clientLongitude) }
    val clientBuildingNumber = remember(user) { mutableStateOf(user.clientBuildingNumber) }
    val clientFloor = remember(user) { mutableStateOf(user.clientFloor) }
    val clientUnitNumber = remember(user) { mutableStateOf(user.clientUnitNumber) }
    val uiLanguage = remember(user) { mutableStateOf(language) }
    val darkMode = remember(user, currentThemePreference) { mutableStateOf((currentThemePreference ?: user.themePreference) == "dark") }
    val nativeLanguage = remember(user) { mutableStateOf(user.nativeLanguage) }
    val secondaryLanguage = remember(user) { mutableStateOf(user.secondaryLanguage) }
    val barberOffersHomeService = remember(user) { mutableStateOf(user.barberOffersHomeService) }
    val weeklyAvailability = remember(user) { mutableStateOf(if (role == "barber") availabilityDays(user) else emptyMap()) }
    val availabilityStart = remember(user) { mutableStateOf(user.availabilityStart) }
    val availabilityEnd = remember(user) { mutableStateOf(user.availabilityEnd) }
    val workingDays = remember(user) { mutableStateOf(user.workingDays) }
    // The summary of the days switched on; start, end and working days follow it.
    val availabilitySummary = summarizeAvailability(weeklyAvailability.value)
    LaunchedEffect(availabilitySummary) {
        if (availabilitySummary != null) {
            availabilityStart.value = availabilitySummary.availabilityStart
            availabilityEnd.value = availabilitySummary.availabilityEnd
            workingDays.value = availabilitySummary.workingDays
        }
    }
    val fullName = listOf(firstName.value, middleName.value, lastName.value).map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ")

    val accountPortrait = remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(user.profilePhotoPath) {
        accountPortrait.value = apiClient.accountPortrait()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    val localProfileBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val captureName = remember { mutableStateOf("") }
    val profilePhotoError = remember { mutableStateOf("") }
    val profilePhotoUploading = remember { mutableStateOf(false) }
    val uploadPhoto: (Uri) -> Unit = { uri ->
        scope.launch {
            profilePhotoUploading.value = true
            profilePhotoError.value = ""
            val bytes = withContext(Dispatchers.IO) { profilePhotoBytes(context, uri) }
            val result = if (bytes == null) null else apiClient.uploadProfilePhoto(bytes)
            profilePhotoUploading.value = false
            if (bytes != null && result?.ok == true) {
                localProfileBitmap.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                profilePhotoError.value = result?.error ?: "Debes seleccionar una foto válida."
            }
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && captureName.value.isNotBlank()) uploadPhoto(Uri.parse(captureName.value))
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openProfileCamera(context, cameraLauncher, captureName, profilePhotoError)
        else profilePhotoError.value = "No fue posible abrir la camara."
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadPhoto(uri)
    }
    val galleryPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openGalleryPicker(galleryLauncher)
    }
    val galleryPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    val paymentsOverview = remember { mutableStateOf<MobilePaymentsOverview?>(null) }
    val paymentsOverviewLoading = remember { mutableStateOf(false) }
    val paymentActionMessage = remember { mutableStateOf("") }
    val paymentActionLoading = remember { mutableStateOf(false) }
    LaunchedEffect(option.value) {
        if (option.value == "payments") {
            paymentsOverviewLoading.value = true
            val result = apiClient.paymentsOverview()
            paymentsOverviewLoading.value = false
            if (result.ok) paymentsOverview.value = result.data
            else paymentActionMessage.value = result.error ?: "No fue posible cargar los pagos."
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (option.value.isBlank()) {
            Text("Mi cuenta", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(user.email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            accountSections(role).forEach { (key, label) ->
                OutlinedButton(onClick = { option.value = key }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
            OutlinedButton(onClick = onRefreshUser, modifier = Modifier.fillMaxWidth()) { Text("Recargar datos") }
            Text("Documentos legales", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            listOf(
                "legal/terms" to "Terminos y condiciones",
                "legal/privacy" to "Politica de privacidad",
                "legal/cookies" to "Politica de cookies"
            ).forEach { (route, label) ->
                TextButton(onClick = { openExternalAuthRoute(context, route) }) { Text(label) }
            }
            WebUpdater.SettingsEntry(language)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (selectedSection.isNotBlank()) onBackToParent() else option.value = "" }) { Text("Volver") }
                Text(
                    accountSections(role).firstOrNull { it.first == option.value }?.second.orEmpty(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                AccountOptionScreenContent(
                    option.value, firstName, middleName, lastName, phone, shopName, apiClient, isSavingProfile,
                    shopCountry, shopState, shopCity, shopAddress, shopPlaceId, shopLatitude, shopLongitude, shopZone,
                    availabilitySummary, clientCountry, clientState, clientCity, clientAddress, clientPlaceId,
                    clientLatitude, clientLongitude, clientBuildingNumber, clientFloor, clientUnitNumber, user, role,
                    accountPortrait.value, localProfileBitmap, context, captureName, cameraLauncher, profilePhotoError,
                    cameraPermissionLauncher, galleryLauncher, galleryPermissionLauncher, profilePhotoUploading,
                    galleryPermission, uiLanguage, darkMode, onPreviewTheme, onSaveProfile, fullName, nativeLanguage,
                    secondaryLanguage, availabilityStart, availabilityEnd, workingDays, barberOffersHomeService,
                    weeklyAvailability, paymentsOverview, paymentsOverviewLoading, scope, paymentActionMessage,
                    paymentActionLoading
                )(this)
            }
        }
    }
}

private fun accountSections(role: String): List<Pair<String, String>> = listOfNotNull(
    "profile" to "Perfil",
    if (role == "barber") "barber_profile" to "Perfil del negocio" else null,
    if (role == "client") "client_profile" to "Mi direccion" else null,
    "payments" to "Pagos"
)

// The stored schedule ({"1":{"enabled":true,"start":"09:00","end":"18:00"},...}), or else the
// common hours on the working days. Every day of the week gets an entry, closed where none is stored;
// with nothing stored, every day shows the card's default.
private fun availabilityDays(user: MobileUser): Map<Int, AvailabilityDayEntry> {
    val stored = runCatching { JSONObject(user.availabilitySchedule) }.getOrNull()
    val days = mutableMapOf<Int, AvailabilityDayEntry>()
    stored?.keys()?.forEach { key ->
        val day = key.toIntOrNull()
        val entry = stored.optJSONObject(key)
        if (day != null && entry != null) {
            days[day] = AvailabilityDayEntry(entry.optBoolean("enabled", true), entry.optString("start").take(5), entry.optString("end").take(5))
        }
    }
    if (days.isEmpty() && user.availabilityStart.isNotBlank() && user.availabilityEnd.isNotBlank()) {
        user.workingDays.split(',').mapNotNull { it.trim().toIntOrNull() }.forEach { day ->
            days[day] = AvailabilityDayEntry(true, user.availabilityStart.take(5), user.availabilityEnd.take(5))
        }
    }
    return WEEK_DAY_OPTIONS.associate { (day, _) ->
        day to (days[day] ?: AvailabilityDayEntry(days.isEmpty(), "08:00", "20:00"))
    }
}

private val HH_MM = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

// Null when no day is switched on with a valid HH:mm range.
private fun summarizeAvailability(days: Map<Int, AvailabilityDayEntry>): AvailabilityScheduleSummary? {
    val open = days.toSortedMap().filterValues { it.enabled && HH_MM.matches(it.start) && HH_MM.matches(it.end) && it.start < it.end }
    if (open.isEmpty()) return null
    return AvailabilityScheduleSummary(open.values.minOf { it.start }, open.values.maxOf { it.end }, open.keys.joinToString(","))
}

// The picked or taken photo as it goes up: as it is up to 3 MB, re-encoded as JPEG when larger.
private fun profilePhotoBytes(context: android.content.Context, uri: Uri): ByteArray? {
    val raw = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    if (raw == null || raw.isEmpty()) return null
    if (raw.size <= MAX_PROFILE_PHOTO_BYTES) return raw
    val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
    val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    for (quality in 85 downTo 45 step 10) {
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        if (out.size() <= MAX_PROFILE_PHOTO_BYTES) return out.toByteArray()
    }
    return null
}
