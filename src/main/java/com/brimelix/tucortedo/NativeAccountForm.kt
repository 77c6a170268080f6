/*
 * The native account screen the root shows before sign-in: registration (isRegister) as pages —
 * account and role, the fields, the weekly schedule (barbers only), consent and photo — or password
 * recovery, a single e-mail field. It owns the form's state and works out which fields each page
 * shows and requires, whether the page may move on and whether the form may be sent; the card
 * draws and submits it. initialGoogleFields come from a provider sign-in that needs an account:
 * they prefill the form, which then registers through that grant, without a password.
 */
package com.brimelix.tucortedo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

// The three legal documents to accept, in the card's order (terms, privacy, cookies).
private val REGISTRATION_LEGAL = listOf("accept_terms", "accept_privacy", "accept_cookies")

/**
 * Only these fields may stay blank: `required` filters them out, so the fields page can move on
 * without them, while every other rendered field must be non-blank.
 */
private val OPTIONAL_REGISTRATION_FIELDS = setOf("middle_name", "phone", "client_address")

/**
 * Accepts only zero-padded 24-hour HH:mm, so "8:00" and "24:00" fail. Because both sides share
 * this fixed width, comparing the strings orders them the same way as the times: "08:00" <
 * "17:00".
 */
private val TIME_OF_DAY = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

// The fields page: personal data, then the client's address or the barber's shop, then the
// password (none for a provider sign-up).
internal fun registrationPageFields(barber: Boolean, google: Boolean): List<String> = buildList {
    // Every role fills these first. Middle name and phone are the optional ones.
    addAll(listOf("first_name", "middle_name", "last_name", "email", "phone"))
    // A barber gets the shop fields and a client the client address fields, never both. A client's
    // address is optional, and a barber's shop address is required.
    if (barber) {
        addAll(listOf("shop_name", "shop_country", "shop_state", "shop_city", "shop_address"))
    } else {
        addAll(listOf("client_country", "client_state", "client_city", "client_address"))
    }
    // A provider sign-up has no password, so neither password field is rendered or required.
    if (!google) addAll(listOf("password", "password_confirm"))
}

// What registration sends: every field, with each required one present even if untouched; a
// provider sign-up has no password.
internal fun requiredRegistrationFields(
    fields: Map<String, String>,
    renderedRequired: List<String>,
    google: Boolean,
): Map<String, String> {
    // On a duplicate key the right-hand map wins, but it holds the same value, so typed values are
    // kept. Only missing required keys gain "". Example: fields {first_name: "Ana"} with required
    // [first_name, last_name] gives {first_name: "Ana", last_name: ""}. Every other key already in
    // fields is sent as it is.
    val sent = fields + renderedRequired.associateWith { fields[it].orEmpty() }
    // Drops both password keys even if the prefill or earlier typing put them in the map.
    return if (google) sent - setOf("password", "password_confirm") else sent
}

// The open days with valid hours, summed up; null while there are none.
internal fun availabilityScheduleSummary(weeklyAvailability: Map<Int, AvailabilityDayEntry>): AvailabilityScheduleSummary? {
    // Sorting by day number keeps workingDays ascending. A day counts only if it is enabled, both
    // times are valid and the start is strictly before the end. Example: {6: 08:00–15:00, 1:
    // 08:00–17:00, 0: disabled} gives start 08:00, end 17:00 and workingDays "1,6".
    val open = weeklyAvailability.toSortedMap().filterValues {
        it.enabled && TIME_OF_DAY.matches(it.start) && TIME_OF_DAY.matches(it.end) && it.start < it.end
    }
    // The schedule page reads a null summary as incomplete.
    if (open.isEmpty()) return null
    // The summary spans the earliest start and the latest end over all open days; the hours of
    // each day are not kept here.
    return AvailabilityScheduleSummary(
        availabilityStart = open.values.minOf { it.start },
        availabilityEnd = open.values.maxOf { it.end },
        workingDays = open.keys.joinToString(","),
    )
}

/**
 * All form state is remembered here and handed to NativeAccountFormCardContent as mutable holders,
 * so the card both reads and writes it. Pages, required fields, the schedule summary and validity
 * are derived again from that state on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NativeAccountForm(
    isRegister: Boolean,
    initialGoogleFields: Map<String, String>,
    apiClient: MobileApiClient,
    effectiveUiLanguage: String,
    onBack: () -> Unit,
    onLanguageChange: (String) -> Unit,
    toggleTheme: () -> Unit,
    onAuthenticated: (MobileUser) -> Unit,
) {
    // The normalized code is used for every label and as the first native language.
    val language = normalizeLanguageCode(effectiveUiLanguage)
    // Only registration counts as a provider sign-up. In recovery the prefill still lands in
    // fields, but the password rules are unaffected.
    val google = isRegister && initialGoogleFields.isNotEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val role = remember { mutableStateOf("client") }
    // Taken from the UI language once, on first composition. A later language change does not move
    // it.
    val nativeLanguage = remember { mutableStateOf(language) }
    val secondaryLanguage = remember { mutableStateOf("") }
    val hasSecondaryLanguage = remember { mutableStateOf(false) }
    val offersHomeService = remember { mutableStateOf(false) }
    val geoIds = remember { mutableStateMapOf<String, Int>() }
    // The provider's values are copied in once. After that the user's edits win.
    val fields = remember { mutableStateMapOf<String, String>().apply { putAll(initialGoogleFields) } }
    val geoCountryCodes = remember { mutableStateMapOf<String, String>() }
    // The whole map is held in one state and must be replaced, not mutated, for this form to
    // recompose and refresh the summary.
    val weeklyAvailability = remember { mutableStateOf(mapOf<Int, AvailabilityDayEntry>()) }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    // Stays "image/jpeg" until a picked file reports its own type.
    val mime = remember { mutableStateOf("image/jpeg") }
    val consent = remember { mutableStateMapOf<String, Boolean>() }
    // Indexes into `pages`. Switching to client drops the schedule page, so the index can outrun
    // the list; see the coerceIn below.
    val step = remember { mutableIntStateOf(0) }
    val statusKey = remember { mutableStateOf("") }
    // A cancelled pick returns a null uri and leaves any earlier photo in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Both an exception while reading and a null stream give null, and the previous photo is
        // kept.
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes != null) {
            photo.value = bytes
            // The resolver may not know the type; JPEG is then assumed.
            mime.value = context.contentResolver.getType(uri) ?: "image/jpeg"
        }
    }

    // A barber has 4 pages and a client 3: account, fields, optionally schedule, consent. Recovery
    // has the single "reset" page.
    val pages = if (isRegister) {
        listOfNotNull("account", "fields", "schedule".takeIf { role.value == "barber" }, "consent")
    } else {
        listOf("reset")
    }
    // Clamps a stale step. Example: step 3 with only 3 client pages shows index 2, the consent
    // page.
    val page = pages[step.intValue.coerceIn(0, pages.lastIndex)]
    // Recovery asks only for the e-mail address.
    val formFields = if (isRegister) registrationPageFields(role.value == "barber", google) else listOf("email")
    // In recovery this is just ["email"].
    val required = formFields.filter { it !in OPTIONAL_REGISTRATION_FIELDS }
    val availabilitySummary = availabilityScheduleSummary(weeklyAvailability.value)
    // The "fields" and "reset" pages, and any other name, fall to the last branch, which checks
    // every required field, not only those of one page. The account page passes unless a secondary
    // language is switched on and left blank.
    val pageComplete = { name: String ->
        when (name) {
            "account" -> !hasSecondaryLanguage.value || secondaryLanguage.value.isNotBlank()
            "schedule" -> availabilitySummary != null
            "consent" -> REGISTRATION_LEGAL.all { consent[it] == true }
            else -> required.all { fields[it].orEmpty().isNotBlank() }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    NativeAccountBackButton(
                        goBack = {
                            if (isRegister && step.intValue > 0) {
                                // Goes back one page and clears the status, so a message from a
                                // later page is not shown on the earlier one.
                                step.intValue -= 1
                                statusKey.value = ""
                            } else {
                                // On the first page, and always in recovery, back leaves the form.
                                onBack()
                            }
                        },
                        busy = busy,
                        registration = isRegister,
                        step = step,
                        language = language,
                    )
                },
                title = { Text(translate(language, if (isRegister) "register_title" else "reset_title")) },
                actions = { LoginTopBarActions(onLanguageChange, toggleTheme) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(appBackgroundBrush())
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Registration shows progress such as "Paso 2 / 4"; recovery shows the help text
            // instead.
            Text(
                text = if (isRegister) {
                    "${translate(language, "step")} ${step.intValue + 1} / ${pages.size}"
                } else {
                    translate(language, "reset_help")
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
            )
            Card(modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                // pageValid gates moving to the next page and valid gates sending. pageFields is
                // non-empty only on the fields and reset pages.
                NativeAccountFormCardContent(
                    registration = isRegister,
                    page = page,
                    supportedLanguages = LANGUAGE_OPTIONS,
                    onGuestLanguageChange = onLanguageChange,
                    required = required,
                    pageFields = if (page == "fields" || page == "reset") formFields else emptyList(),
                    availabilitySummary = availabilitySummary,
                    picker = picker,
                    pages = pages,
                    pageValid = pageComplete(page),
                    valid = pages.all(pageComplete),
                    scope = scope,
                    google = google,
                    api = apiClient,
                    onRegistered = onAuthenticated,
                    language = language,
                    busy = busy,
                    role = role,
                    nativeLanguage = nativeLanguage,
                    secondaryLanguage = secondaryLanguage,
                    hasSecondaryLanguage = hasSecondaryLanguage,
                    offersHomeService = offersHomeService,
                    geoIds = geoIds,
                    fields = fields,
                    geoCountryCodes = geoCountryCodes,
                    weeklyAvailability = weeklyAvailability,
                    photo = photo,
                    consent = consent,
                    legal = REGISTRATION_LEGAL,
                    context = context,
                    step = step,
                    statusKey = statusKey,
                    mime = mime,
                )
            }
        }
    }
}
