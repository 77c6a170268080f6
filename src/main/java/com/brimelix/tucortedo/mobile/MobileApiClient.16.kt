/*
 * Turns JSON arrays and objects from the server into the app's appointment, appointment chat,
 * notification, address and support case models, and keeps the session cookie and realtime tokens
 * of the client. Each parser walks its array by index, skips entries that are not objects, and
 * fills every field from a fallback when the key is missing, so a partial payload never throws.
 * The session state lives in the in-memory cookie store and the volatile token fields.
 * persistCookiesToStorage copies that state to secure storage only while keepSessionOpen is true,
 * and the two clear methods wipe the runtime copy and the stored copy separately.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieManager
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one cookie store and one set of tokens for all calls made through this instance, so every
 * request and save sees the same session.
 */
class MobileApiClient(context: Context) {
    /**
     * Null when WEB_URL does not parse as a URL; the scheme and host checks in
     * persistCookiesToStorage then never match, and no cookie is saved.
     */
    private val rootHttpUrl: HttpUrl? = NativeAppConfig.WEB_URL.toHttpUrlOrNull()

    private val preferences: SharedPreferences
    private val secureSessionStorage: SecureSessionStorage
    private val cookieManager: CookieManager
    /**
     * The volatile token and flag fields below give threads that read them without the lock the
     * latest value. Only persistCookiesToStorage is synchronized.
     */
    @Volatile
    private var csrfToken: String = ""
    @Volatile
    private var realtimeToken: String = ""
    @Volatile
    private var realtimeSocketUrl: String = ""
    @Volatile
    private var keepSessionOpen: Boolean = false

    /**
     * A null array yields an empty list. Any element that is not an object is dropped, so the
     * result can be shorter than the array.
     */
    private fun parseAppointments(array: JSONArray?): List<MobileAppointment> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // The payment totals fall back to "price" when their own key is missing: with no
                // payment_amount_total and price 500, the total is 500.0. review_rating is tested
                // with isNull because optInt would turn a JSON null into 0, which reads as a real
                // rating. A negative unread count such as -3 is raised to 0.
                add(
                    MobileAppointment(
                        id = item.optInt("id", 0),
                        clientId = item.optInt("client_id", 0),
                        barberId = item.optInt("barber_id", 0),
                        startTime = item.optString("start_time", ""),
                        endTime = item.optString("end_time", ""),
                        status = item.optString("status", ""),
                        locationType = item.optString("location_type", "shop"),
                        notes = item.optString("notes", ""),
                        homeBasePrice = item.optDoubleOrNull("home_base_price"),
                        homeTravelPrice = item.optDoubleOrNull("home_travel_price"),
                        homeTotalPrice = item.optDoubleOrNull("home_total_price"),
                        homeDistanceKm = item.optDoubleOrNull("home_distance_km"),
                        homeClientAddress = item.optString("home_client_address", ""),
                        homeClientBuildingNumber = item.optString("home_client_building_number", ""),
                        homeClientFloor = item.optString("home_client_floor", ""),
                        homeClientUnitNumber = item.optString("home_client_unit_number", ""),
                        serviceName = item.optString("service_name", ""),
                        servicePrice = item.optDouble("price", 0.0),
                        barberName = item.optString("barber_name", ""),
                        clientName = item.optString("client_name", ""),
                        clientPhone = item.optString("client_phone", ""),
                        reviewRating = if (item.isNull("review_rating")) null else item.optInt("review_rating", 0),
                        reviewComment = item.optString("review_comment", ""),
                        canReview = item.optBoolean("can_review", false),
                        canReport = item.optBoolean("can_report", false),
                        reportedUserId = item.optInt("reported_user_id", 0),
                        unreadMessageCount = item.optInt("unread_message_count", 0).coerceAtLeast(0),
                        paymentStatus = item.optString("payment_status", "pending"),
                        paymentStatusLabel = item.optString("payment_status_label", "Pendiente"),
                        paymentAmountTotal = item.optDouble("payment_amount_total", item.optDouble("price", 0.0)),
                        paymentBarberAmount = item.optDouble("payment_barber_amount", item.optDouble("price", 0.0)),
                        paymentCurrency = item.optString("payment_currency", "dop"),
                        paymentCanPay = item.optBoolean("payment_can_pay", false),
                        canConfirm = item.optBoolean("can_confirm", false),
                        canStart = item.optBoolean("can_start", false)
                    )
                )
            }
        }
    }

    /**
     * Builds each chat message from flat keys. isMine comes only from the server's is_mine flag
     * and defaults to false; it is never worked out by comparing sender ids.
     */
    private fun parseAppointmentMessages(array: JSONArray?): List<MobileAppointmentMessage> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    MobileAppointmentMessage(
                        id = item.optInt("id", 0),
                        appointmentId = item.optInt("appointment_id", 0),
                        senderUserId = item.optInt("sender_id", 0),
                        senderName = item.optString("sender_name", ""),
                        senderRole = item.optString("sender_role", ""),
                        senderProfilePhotoPath = item.optString("sender_profile_photo_path", ""),
                        message = item.optString("message", ""),
                        createdAt = item.optString("created_at", ""),
                        isMine = item.optBoolean("is_mine", false)
                    )
                )
            }
        }
    }

    /**
     * Uses the same skip and default rules as parseAppointments.
     */
    private fun parseNotifications(array: JSONArray?): List<MobileNotification> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // When is_read is missing, the read state comes from read_at instead: any
                // non-blank read_at makes isRead true, and a missing or blank one makes it false.
                add(
                    MobileNotification(
                        id = item.optInt("id", 0),
                        appointmentId = item.optInt("appointment_id", 0),
                        supportCaseId = item.optInt("support_case_id", 0),
                        channel = item.optString("channel", ""),
                        type = item.optString("type", ""),
                        title = item.optString("title", ""),
                        message = item.optString("message", ""),
                        scheduledAt = item.optString("scheduled_at", ""),
                        sentAt = item.optString("sent_at", ""),
                        status = item.optString("status", ""),
                        createdAt = item.optString("created_at", ""),
                        readAt = item.optString("read_at", ""),
                        isRead = item.optBoolean("is_read", item.optString("read_at", "").isNotBlank()),
                        iconKey = item.optString("icon_key", "")
                    )
                )
            }
        }
    }

    /**
     * Trims every text field before it is used. A suggestion with both description and main_text
     * blank is dropped, so each kept item has visible text even when placeId is empty.
     */
    private fun parseAddressSuggestions(array: JSONArray?): List<MobileAddressSuggestion> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val description = item.optString("description", "").trim()
                val mainText = item.optString("main_text", "").trim()
                val placeId = item.optString("place_id", "").trim()
                // description wins over main_text. With description blank and main_text "Calle 5",
                // both description and mainText become "Calle 5".
                val safeDescription = when {
                    description.isNotBlank() -> description
                    mainText.isNotBlank() -> mainText
                    else -> ""
                }
                if (safeDescription.isBlank()) continue

                add(
                    MobileAddressSuggestion(
                        description = safeDescription,
                        placeId = placeId,
                        mainText = mainText.ifBlank { safeDescription },
                        secondaryText = item.optString("secondary_text", "").trim(),
                        latitude = item.optDoubleOrNull("latitude"),
                        longitude = item.optDoubleOrNull("longitude")
                    )
                )
            }
        }
    }

    /**
     * Returns the coordinates as strings, not doubles, and a missing coordinate becomes an empty
     * string.
     */
    private fun parseAddressLocation(item: JSONObject): MobileAddressLocation {
        val latitude = item.optDoubleOrNull("latitude")
        val longitude = item.optDoubleOrNull("longitude")
        // Locale.US forces a dot as the decimal separator on devices of any locale. The fixed
        // seven decimals turn 18.4861 into "18.4861000".
        return MobileAddressLocation(
            placeId = item.optString("place_id", "").trim(),
            address = item.optString("address", "").trim(),
            zone = item.optString("zone", "").trim(),
            latitude = latitude?.let { String.format(Locale.US, "%.7f", it) } ?: "",
            longitude = longitude?.let { String.format(Locale.US, "%.7f", it) } ?: ""
        )
    }

    /**
     * Gives trimmed, non-blank and unique values. buildSet drops repeats and keeps the order in
     * which values first appear, so ["a", " a ", 3] gives ["a", "3"].
     */
    private fun parseSimpleStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildSet {
            for (index in 0 until array.length()) {
                // Non-string entries such as numbers are turned into text with toString, and a
                // Kotlin null becomes an empty string that the blank check then drops.
                val value = array.opt(index).let { raw -> if (raw is String) raw else raw?.toString() }
                    ?.trim()
                    .orEmpty()
                if (value.isNotBlank()) add(value)
            }
        }.toList()
    }

    /**
     * Uses parseSupportCase for each object entry, so the list parser and the single-case parser
     * build identical records.
     */
    private fun parseSupportCases(array: JSONArray?): List<MobileSupportCase> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseSupportCase(item))
            }
        }
    }

    /**
     * The category, priority and status defaults ("general", "medium", "open") apply only when the
     * key is missing.
     */
    private fun parseSupportCase(item: JSONObject): MobileSupportCase {
        return MobileSupportCase(
            id = item.optInt("id", 0),
            requesterUserId = item.optInt("requester_user_id", 0),
            assignedAnalystUserId = if (item.isNull("assigned_analyst_user_id")) null else item.optInt("assigned_analyst_user_id", 0).takeIf { it > 0 },
            subject = item.optString("subject", ""),
            category = item.optString("category", "general"),
            priority = item.optString("priority", "medium"),
            status = item.optString("status", "open"),
            requesterName = item.optString("requester_name", ""),
            requesterEmail = item.optString("requester_email", ""),
            requesterRole = item.optString("requester_role", ""),
            assignedAnalystName = item.optString("assigned_analyst_name", ""),
            lastMessagePreview = item.optString("last_message_preview", ""),
            lastMessageSenderRole = item.optString("last_message_sender_role", ""),
            lastMessageCreatedAt = item.optString("last_message_created_at", ""),
            lastMessageAt = item.optString("last_message_at", ""),
            closedAt = item.optString("closed_at", ""),
            createdAt = item.optString("created_at", ""),
            updatedAt = item.optString("updated_at", "")
        )
    }

    /**
     * Reads the sender id from sender_user_id. The appointment chat parser reads it from sender_id
     * instead.
     */
    private fun parseSupportMessages(array: JSONArray?): List<MobileSupportMessage> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    MobileSupportMessage(
                        id = item.optInt("id", 0),
                        supportCaseId = item.optInt("support_case_id", 0),
                        senderUserId = item.optInt("sender_user_id", 0),
                        senderRole = item.optString("sender_role", ""),
                        senderName = item.optString("sender_name", ""),
                        senderAccountRole = item.optString("sender_account_role", ""),
                        senderProfilePhotoPath = item.optString("sender_profile_photo_path", ""),
                        message = item.optString("message", ""),
                        createdAt = item.optString("created_at", ""),
                        isMine = item.optBoolean("is_mine", false)
                    )
                )
            }
        }
    }

    /**
     * Empties the in-memory cookie store and the realtime token and URL. It leaves the stored
     * snapshot, csrfToken and keepSessionOpen as they are; clearPersistedCookies handles storage.
     */
    private fun clearRuntimeCookies() {
        cookieManager.cookieStore.removeAll()
        realtimeToken = ""
        realtimeSocketUrl = ""
    }

    /**
     * The result reports only whether the secure storage was cleared. The plain-preference removal
     * runs with commit, which blocks until the write finishes, and its result is not checked.
     */
    private fun clearPersistedCookies(): Boolean {
        val clearedSecureSession = secureSessionStorage.clear()
        preferences.edit()
            .remove(KEY_COOKIES_JSON)
            .remove(KEY_REALTIME_TOKEN)
            .remove(KEY_REALTIME_SOCKET_URL)
            .commit()

        return clearedSecureSession
    }

    /**
     * Synchronized so that two saves cannot interleave while reading the cookie store and writing
     * the snapshot. While keepSessionOpen is false, the method writes nothing and leaves existing
     * storage as it is.
     */
    @Synchronized
    private fun persistCookiesToStorage() {
        if (!keepSessionOpen) return
        val array = JSONArray()
        // Only the secure, host-only session cookie of the trusted HTTPS host is kept.
        cookieManager.cookieStore.cookies.forEach { cookie ->
            if (rootHttpUrl?.scheme != "https") return@forEach
            // Both the configured root URL and the cookie's domain, with a leading dot removed and
            // lowercased, must equal the same fixed host. Cookies set by any other site are
            // therefore never stored.
            if (rootHttpUrl?.host != "app.barberia.example") return@forEach
            val domain = cookie.domain.orEmpty().trimStart('.').lowercase(Locale.ROOT)
            if (domain != "app.barberia.example") return@forEach
            // The __Host- name prefix requires a cookie that is Secure, has path "/" and sets no
            // Domain. The next line checks those attributes, as well as HttpOnly and expiry,
            // before a cookie is kept.
            if (cookie.name != "__Host-TCDNative") return@forEach
            if (cookie.path != "/" || !cookie.secure || !cookie.isHttpOnly || cookie.hasExpired()) return@forEach
            array.put(
                JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("domain", cookie.domain.orEmpty())
                    .put("path", cookie.path.orEmpty())
                    .put("max_age", cookie.maxAge)
                    .put("secure", cookie.secure)
                    .put("http_only", cookie.isHttpOnly)
            )
        }

        // Blank tokens are written as null rather than as empty strings. The array is saved even
        // when it is empty, so the stored cookie list always matches the current filtered set.
        val storedSecurely = secureSessionStorage.update(
            snapshot = mapOf(
                "cookies" to array.toString(),
                KEY_CSRF_TOKEN to csrfToken.ifBlank { null },
                KEY_REALTIME_TOKEN to realtimeToken.ifBlank { null },
                "realtime_url" to realtimeSocketUrl.ifBlank { null }
            )
        )
        // A failed secure write only logs a warning and is not retried; the in-memory session
        // keeps working.
        if (!storedSecurely) {
            Log.w("TuCorteDOSession", "Secure session snapshot not updated")
        }

        // Removes the same three keys from plain preferences whether or not the secure update
        // succeeded, so the cookie JSON and realtime values are not kept in plain preferences.
        // apply writes in the background, so the method does not wait for it.
        preferences.edit()
            .remove(KEY_COOKIES_JSON)
            .remove(KEY_REALTIME_TOKEN)
            .remove(KEY_REALTIME_SOCKET_URL)
            .apply()
    }


    companion object {
        /**
         * Key names used in plain preferences. KEY_CSRF_TOKEN and KEY_REALTIME_TOKEN also serve as
         * keys inside the secure snapshot.
         */
        private const val KEY_COOKIES_JSON = "session_cookies_json"
        private const val KEY_CSRF_TOKEN = "csrf_token"
        private const val KEY_REALTIME_TOKEN = "realtime_token"
        private const val KEY_REALTIME_SOCKET_URL = "realtime_socket_url"
    }
}
