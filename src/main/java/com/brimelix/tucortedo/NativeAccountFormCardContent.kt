/*
 * Renders the body of the recovery card and the multi-page registration card, and submits it. The
 * caller owns all the state: the snapshot maps and mutable states passed in are read for display
 * and written by the controls. Every edit therefore recomposes this content and feeds the caller's
 * pageValid and valid flags. Registration shows the page named by page, and step moves through
 * pages until the last one, where the submit button replaces Next. Geo pickers chain country,
 * state and city through geoIds. Submission copies the separate states into fields, then calls
 * api.nativeRegister, or api.nativeRecoverPassword.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
internal fun ColumnScope.NativeAccountFormCardContent(
    registration: Boolean,
    page: String,
    supportedLanguages: List<Pair<String, String>>,
    onGuestLanguageChange: (String) -> Unit,
    required: List<String>,
    pageFields: List<String>,
    availabilitySummary: AvailabilityScheduleSummary?,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    pages: List<String>,
    pageValid: Boolean,
    valid: Boolean,
    scope: CoroutineScope,
    google: Boolean,
    api: MobileApiClient,
    onRegistered: (MobileUser) -> Unit,
    language: String,
    busy: MutableState<Boolean>,
    role: MutableState<String>,
    nativeLanguage: MutableState<String>,
    secondaryLanguage: MutableState<String>,
    hasSecondaryLanguage: MutableState<Boolean>,
    offersHomeService: MutableState<Boolean>,
    geoIds: SnapshotStateMap<String, Int>,
    fields: SnapshotStateMap<String, String>,
    geoCountryCodes: SnapshotStateMap<String, String>,
    weeklyAvailability: MutableState<Map<Int, AvailabilityDayEntry>>,
    photo: MutableState<ByteArray?>,
    consent: SnapshotStateMap<String, Boolean>,
    legal: List<String>,
    context: Context,
    step: MutableIntState,
    statusKey: MutableState<String>,
    mime: MutableState<String>,
) {
    // Shared by every plain text field below so their corners match.
    val authFieldShape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the account page carries the role, language and home-service controls. Their values
        // live in separate states and reach fields only when the form is submitted.
        if (registration && page == "account") {
            Text(
                text = translate(language, "section_account"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two buttons act as a toggle: tapping one writes its option into role, and
                // the one matching role.value is tinted primary.
                listOf("client", "barber").forEach { roleOption ->
                    OutlinedButton(
                        onClick = { role.value = roleOption },
                        enabled = !busy.value,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(
                            translate(language, if (roleOption == "client") "role_client" else "role_barber"),
                            color = if (role.value == roleOption) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
            // selectedLabel uses first, so nativeLanguage.value must be a code present in
            // supportedLanguages. Choosing a native language equal to the current secondary clears
            // the secondary, which keeps the two distinct. The choice is also passed to
            // onGuestLanguageChange.
            RegistrationLanguageField(
                label = translate(language, "native_language"),
                selectedLabel = supportedLanguages.first { it.first == nativeLanguage.value }.second,
                languages = supportedLanguages,
                busy = busy.value,
                onSelect = { code ->
                    nativeLanguage.value = code
                    if (secondaryLanguage.value == code) secondaryLanguage.value = ""
                    onGuestLanguageChange(code)
                },
            )
            // Unchecking clears the secondary code, so ticking the box again starts with no
            // language selected.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = hasSecondaryLanguage.value,
                    onCheckedChange = { checked ->
                        hasSecondaryLanguage.value = checked
                        if (!checked) secondaryLanguage.value = ""
                    },
                    enabled = !busy.value,
                )
                Text(translate(language, "secondary_language"), modifier = Modifier.weight(1f))
            }
            if (hasSecondaryLanguage.value) {
                // The list leaves out the native language, and firstOrNull yields an empty label
                // while no secondary code is chosen.
                RegistrationLanguageField(
                    label = translate(language, "secondary_language"),
                    selectedLabel = supportedLanguages.firstOrNull { it.first == secondaryLanguage.value }?.second.orEmpty(),
                    languages = supportedLanguages.filter { it.first != nativeLanguage.value },
                    busy = busy.value,
                    onSelect = { code -> secondaryLanguage.value = code },
                )
            }
            // The checkbox is shown only for barbers, but its state is kept and is still submitted
            // if role switches back to client.
            if (role.value == "barber") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = offersHomeService.value,
                        onCheckedChange = { offersHomeService.value = it },
                        enabled = !busy.value,
                    )
                    Text(translate(language, "home_service"), modifier = Modifier.weight(1f))
                }
            }
        }
        // Registration submits the middle name right after the first required field.
        val renderedRequired = if (registration) required.take(1) + listOf("middle_name") + required.drop(1) else required
        // Each field of the current page becomes a geo picker, an address picker or a plain text
        // field, chosen by its name. For required = [first_name, last_name, email],
        // renderedRequired above is [first_name, middle_name, last_name, email], and an empty list
        // gives [middle_name].
        pageFields.forEach { field ->
            val section =
                if (registration) {
                    // These fields open a titled group during registration, so the heading appears
                    // just above that group's first field; for example, first_name is preceded by
                    // the personal heading.
                    when (field) {
                        "shop_name" -> "shop"
                        "client_country" -> "address"
                        "first_name" -> "personal"
                        "password" -> "credentials"
                        else -> null
                    }
                } else {
                    null
                }
            section?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = translate(language, "section_$it"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The kind is the text after the last underscore, and the prefix keys values per
            // address owner. For example, shop_state gives kind state and prefix shop_, and any
            // name without client_ falls back to shop_.
            val geoKind = field.substringAfterLast('_')
            val geoPrefix = if (field.startsWith("client_")) "client_" else "shop_"
            // Only prefixed country, state or city fields become geo pickers.
            if ((field.startsWith("client_") || field.startsWith("shop_")) && geoKind in setOf("country", "state", "city")) {
                // The parent is the id picked one level up: null for a country, the country id for
                // a state, the state id for a city. It stays null until that level is chosen.
                val parentId = when (geoKind) {
                    "state" -> geoIds[geoPrefix + "country"]
                    "city" -> geoIds[geoPrefix + "state"]
                    else -> null
                }
                NativeRegistrationGeoPicker(
                    api = api,
                    language = language,
                    label = translate(language, field),
                    geoKind = geoKind,
                    parentId = parentId,
                    value = fields[field].orEmpty(),
                    busy = busy.value,
                    onSelected = { geoId, geoName, countryIso ->
                        if (geoIds[field] != geoId) {
                            // Reached only when the picked id differs from the stored one, so
                            // choosing the same place again wipes nothing.
                            geoIds[field] = geoId
                            fields[field] = geoName
                            // Only a country pick records its ISO code, lowercased and keyed by
                            // prefix, which the address picker below receives as countryCode.
                            if (geoKind == "country") geoCountryCodes[geoPrefix] = countryIso.lowercase()
                            // A new parent selection invalidates the dependent levels and the picked address.
                            val childKeys = when (geoKind) {
                                "country" -> listOf("state", "city")
                                "state" -> listOf("city")
                                else -> emptyList()
                            }
                            // For example, a new client_country removes the ids and names of
                            // client_state and client_city.
                            childKeys.forEach { key ->
                                geoIds.remove(geoPrefix + key)
                                fields.remove(geoPrefix + key)
                            }
                            // This runs for a city change too, so a new city also drops the
                            // address, place_id, coordinates and zone.
                            listOf("address", "place_id", "latitude", "longitude", "zone").forEach { key ->
                                fields.remove(geoPrefix + key)
                            }
                        }
                    },
                )
            } else if (field == "client_address" || field == "shop_address") {
                // The address fields reuse geoPrefix, so client_address reads client_ keys and
                // shop_address reads shop_ keys.
                val prefix = geoPrefix
                // cityState joins the non-blank city and state, so city Springfield and state
                // Illinois give "Springfield, Illinois", and a lone state gives just the state.
                // Typing clears place_id, the coordinates and the zone, so a hand-edited address
                // never keeps an earlier suggestion's location. A selected suggestion writes all
                // of them, and the zone only for shop_.
                NativeRegistrationAddressPicker(
                    api = api,
                    language = language,
                    label = translate(language, field),
                    countryCode = geoCountryCodes[prefix].orEmpty(),
                    cityState =
                        listOf(
                            fields[prefix + "city"].orEmpty(),
                            fields[prefix + "state"].orEmpty(),
                        ).filter { it.isNotBlank() }.joinToString(", "),
                    value = fields[field].orEmpty(),
                    placeId = fields[prefix + "place_id"].orEmpty(),
                    busy = busy.value,
                    onValueChange = { value ->
                        fields[field] = value.take(255)
                        listOf("place_id", "latitude", "longitude", "zone").forEach { key ->
                            fields.remove(prefix + key)
                        }
                    },
                    onSelected = { selected ->
                        fields[field] = selected.address.take(255)
                        fields[prefix + "place_id"] = selected.placeId
                        fields[prefix + "latitude"] = selected.latitude
                        fields[prefix + "longitude"] = selected.longitude
                        if (prefix == "shop_") fields[prefix + "zone"] = selected.zone
                    },
                )
            } else {
                // Input is capped at 255 characters. Email is locked during Google sign-up, and
                // every field starting with password is masked, password_confirm included.
                OutlinedTextField(
                    value = fields[field].orEmpty(),
                    onValueChange = { fields[field] = it.take(255) },
                    enabled = !busy.value && (!google || field != "email"),
                    label = { Text(translate(language, field)) },
                    shape = authFieldShape,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = when (field) {
                            "email" -> KeyboardType.Email
                            "phone" -> KeyboardType.Phone
                            "password", "password_confirm" -> KeyboardType.Password
                            else -> KeyboardType.Text
                        },
                    ),
                    visualTransformation = if (field.startsWith("password")) PasswordVisualTransformation() else VisualTransformation.None,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        if (registration && page == "schedule") {
            Text(
                text = translate(language, "section_schedule"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = translate(language, "schedule_help"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Every weekday gets a card. A day missing from weeklyAvailability is shown as an
            // unavailable 09:00 to 18:00 default, which this code does not write back.
            WEEK_DAY_OPTIONS.forEach { (day, _) ->
                val dayEntry = weeklyAvailability.value[day] ?: AvailabilityDayEntry(false, "09:00", "18:00")
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
                ) {
                    ScheduleDayRow(day, dayEntry, language, weeklyAvailability, busy)
                }
            }
            // The warning stays visible for as long as the caller's availabilitySummary is null.
            if (availabilitySummary == null) {
                Text(
                    text = translate(language, "schedule_required"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (registration && page == "consent") {
            Text(
                text = translate(language, "section_consent"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(
                    photo.value?.let {
                        "${translate(language, "profile_photo")} (${translate(language, "selected")})"
                    } ?: translate(language, "profile_photo"),
                    color = if (photo.value != null) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // The document paths pair by index with legal, so legal needs at least three keys in
            // this order. Each key is both the consent map key and the translated label.
            listOf("legal/terms", "legal/privacy", "legal/cookies").forEachIndexed { index, documentPath ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = consent[legal[index]] == true,
                        onCheckedChange = { consent[legal[index]] = it },
                        enabled = !busy.value,
                    )
                    Text(translate(language, legal[index]), modifier = Modifier.weight(1f))
                    // Opens the matching document path through openExternalAuthRoute, separately
                    // from ticking the box.
                    TextButton(
                        onClick = { openExternalAuthRoute(context, documentPath) },
                        enabled = !busy.value,
                    ) {
                        Text(
                            translate(language, "view"),
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
            }
        }
        // Before the last page the button advances step and clears the status. On the last page,
        // and always in recovery, it submits instead. For example, with four pages, steps 0 to 2
        // show Next and step 3 shows create account.
        if (registration && step.intValue < pages.lastIndex) {
            Button(
                onClick = {
                    step.intValue += 1
                    statusKey.value = ""
                },
                enabled = pageValid && !busy.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(translate(language, "next")) }
            // Explains why Next is disabled while the current page is incomplete.
            if (!pageValid) {
                Text(
                    translate(language, "required_fields"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // busy is set before the coroutine starts, so every control is disabled at once and a
            // second tap cannot submit twice.
            Button(
                onClick = {
                    busy.value = true
                    statusKey.value = ""
                    scope.launch {
                        if (registration) {
                            // The separate states are copied into fields inside runCatching, so an
                            // exception while encoding is reported the same way as a failed
                            // request.
                            runCatching {
                                fields["role"] = role.value
                                fields["native_language"] = nativeLanguage.value
                                // The secondary code is sent only while the checkbox is ticked,
                                // and an empty string otherwise.
                                fields["secondary_language"] = if (hasSecondaryLanguage.value) secondaryLanguage.value else ""
                                fields["home_service"] = offersHomeService.value.toString()
                                consent.forEach { (key, accepted) -> fields[key] = if (accepted) "1" else "0" }
                                // fields holds only strings, so the availability slots are sent as
                                // a JSON-encoded string.
                                fields["availability_slots"] =
                                    Json.encodeToString(
                                        weeklyAvailabilityToSlots(
                                            weeklyAvailability.value,
                                            preserveLegacy = false,
                                        )
                                    )
                                // Google sign-up registers through its grant and adds role
                                // explicitly to the fields chosen by requiredRegistrationFields
                                // from renderedRequired. Photo bytes (none: an empty part) and
                                // mime are passed along either way.
                                api.nativeRegister(requiredRegistrationFields(fields, renderedRequired, google).plus(if (google) mapOf("role" to role.value) else emptyMap()), photo.value ?: ByteArray(0), mime.value, google)
                                    .let { result -> result.data ?: error(result.error ?: "auth_error") }
                            }.onSuccess { user ->
                                if (user.emailVerifiedAt.isNullOrBlank()) statusKey.value = "auth_verify_email"
                                // onRegistered runs even while email verification is pending. A
                                // verified user leaves the status empty here.
                                onRegistered(user)
                            }.onFailure { statusKey.value = it.message?.messageKey() ?: "auth_error" }
                        } else runCatching {
                            // Recovery asks the server to mail a reset link to the typed address.
                            // A failure reaches onFailure, where the message is mapped with
                            // messageKey, or to auth_error when it is null.
                            api.nativeRecoverPassword(fields["email"].orEmpty().trim(), language)
                                .let { result -> result.data?.takeIf { result.ok } ?: error(result.error ?: "auth_error") }
                        }.onSuccess { reply ->
                            // The server's own message says what happens next.
                            statusKey.value = reply.optString("message").messageKey()
                        }.onFailure { statusKey.value = it.message?.messageKey() ?: "auth_error" }
                        // runCatching absorbs every failure, so this line runs after either
                        // outcome and the controls are enabled again.
                        busy.value = false
                    }
                },
                enabled = valid && !busy.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(translate(language, if (registration) "create_account" else "send_reset_link")) }
        }
        if (busy.value) CircularProgressIndicator()
        // statusKey holds a translation key rather than text, and both Next and each submit clear
        // it.
        if (statusKey.value.isNotBlank()) Text(translate(language, statusKey.value), color = MaterialTheme.colorScheme.onSurface)
    }
}
