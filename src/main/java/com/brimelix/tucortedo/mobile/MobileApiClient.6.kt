/*
 * Wraps the mobile notification and support endpoints. It turns their JSON replies into feed
 * objects inside MobileApiResult. The three list methods clamp their paging inputs, then build
 * both the query and a cache key from the clamped values. Unless forceRefresh is set, they return
 * a cached feed. Only parsed successes are stored. The write calls, marking notifications read and
 * creating a case, send requiresAuth and never touch the caches, so callers must pass forceRefresh
 * to see their effect in later list calls.
 */
package com.brimelix.tucortedo.mobile

import org.json.JSONObject

class MobileApiClient {
    /**
     * Keyed by "limit|offset" built from clamped values. Entries live as long as the client and
     * are never evicted.
     */
    private val notificationsCache = mutableMapOf<String, MobileNotificationFeed>()
    private val supportCasesCache = mutableMapOf<String, MobileSupportCaseFeed>()
    private val supportMessagesCache = mutableMapOf<String, MobileSupportThread>()
    suspend fun listNotifications(
        limit: Int,
        offset: Int,
        forceRefresh: Boolean,
    ): MobileApiResult<MobileNotificationFeed> {
        // Out-of-range limits are clamped, so 0 becomes 1 and 500 becomes 200. Because the key
        // uses the clamped value, a request for 500 and one for 200 share a cache entry.
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val query = mapOf(
            "limit" to safeLimit.toString(),
            "offset" to safeOffset.toString(),
        )
        val cacheKey = "$safeLimit|$safeOffset"
        if (!forceRefresh) {
            notificationsCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            path = "api/mobile/notifications",
            query = query,
        )
        val data = result.data
        return if (!result.ok || data == null) {
            MobileApiResult(false, error = result.error)
        } else {
            val notifications = parseNotifications(data.optJSONArray("notifications"))
            // These fallbacks apply only when the server omits a field. The unread count is taken
            // from this page alone. hasMore assumes a full page means more, so limit 20 with 20
            // items gives true. nextOffset advances by the page size, so offset 40 plus 20 items
            // gives 60.
            val unreadCount = data.optInt("unread_count", notifications.count { !it.isRead }).coerceAtLeast(0)
            val hasMore = data.optBoolean("has_more", notifications.size >= safeLimit)
            val nextOffset = data.optInt("next_offset", safeOffset + notifications.size).coerceAtLeast(0)
            val feed = MobileNotificationFeed(
                notifications = notifications,
                unreadCount = unreadCount,
                hasMore = hasMore,
                nextOffset = nextOffset,
            )
            // Failed requests are returned without being stored, so the next call retries the
            // network.
            notificationsCache[cacheKey] = feed
            MobileApiResult(true, feed)
        }
    }
    /**
     * Posts an empty JSON object and returns read_count, defaulting to 0 and floored at 0. Cached
     * notification feeds are not updated, so they keep their old read flags until refreshed.
     */
    suspend fun markAllNotificationsRead(): MobileApiResult<Int> =
        requestJson(
            method = "POST",
            path = "api/mobile/notifications/read",
            body = JSONObject(),
            requiresAuth = true,
        ).let { result ->
            val data = result.data
            if (!result.ok || data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, data.optInt("read_count", 0).coerceAtLeast(0))
            }
        }
    suspend fun listSupportCases(
        status: String = "all",
        limit: Int = 20,
        offset: Int = 0,
        forceRefresh: Boolean = false,
    ): MobileApiResult<MobileSupportCaseFeed> {
        // The minimum here is 20, not 1, so a limit of 5 still asks for 20 cases.
        val safeLimit = limit.coerceIn(20, 300)
        val safeOffset = offset.coerceAtLeast(0)
        // A blank status leaves out the status parameter but still adds an empty first segment to
        // the key, giving for example "|20|0". The default "all" is sent as written.
        val normalizedStatus = status.trim() 
        val query = linkedMapOf<String, String>().apply {
            if (normalizedStatus.isNotBlank()) {
                put("status", normalizedStatus)
            }
            put("limit", safeLimit.toString())
            put("offset", safeOffset.toString())
        }
        val cacheKey = listOf(
            normalizedStatus,
            safeLimit.toString(),
            safeOffset.toString(),
        ).joinToString("|")
        if (!forceRefresh) {
            supportCasesCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            path = "api/mobile/support/cases",
            query = query,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        // Any exception thrown while parsing becomes the generic support error instead of
        // propagating to the caller.
        return try {
            val cases = parseSupportCases(data.optJSONArray("cases"))
            MobileApiResult(true, MobileSupportCaseFeed(
                cases = cases,
                hasMore = data.optBoolean("has_more", cases.size >= safeLimit),
                nextOffset = data.optInt("next_offset", safeOffset + cases.size).coerceAtLeast(0),
            ).also { feed ->
                supportCasesCache[cacheKey] = feed
            })
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }
    suspend fun createSupportCase(
        subject: String,
        category: String,
        priority: String,
        message: String,
        appointmentId: Int? = null,
        requestOrigin: String? = null,
    ): MobileApiResult<MobileSupportCase> {
        val body = JSONObject()
            .put("subject", subject.trim())
            .put("category", category.trim())
            .put("priority", priority.trim())
            .put("message", message.trim())
        // A null, zero or negative appointmentId is left out of the body.
        if ((appointmentId ?: 0) > 0) {
            body.put("appointment_id", appointmentId)
        }
        // request_origin is sent only when it is non-blank after trimming.
        requestOrigin?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("request_origin", it) }
        val result = requestJson(
            method = "POST",
            path = "api/mobile/support/cases",
            body = body,
            requiresAuth = true,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        // A successful reply with no "case" object is still reported as a failure.
        val caseObject = data.optJSONObject("case")
            ?: return MobileApiResult(false, error = "Respuesta de soporte inválida.")
        return try {
            MobileApiResult(true, parseSupportCase(caseObject))
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }
    suspend fun listSupportMessages(
        caseId: Int,
        limit: Int = 20,
        beforeId: Int? = null,
        forceRefresh: Boolean = false,
    ): MobileApiResult<MobileSupportThread> {
        // beforeId values of 0 or below count as absent. So null and 0 both produce a key with an
        // empty last segment, such as "7|20|".
        val safeLimit = limit.coerceIn(20, 800)
        val safeBeforeId = beforeId?.takeIf { it > 0 }
        val query = linkedMapOf<String, String>(
            "case_id" to caseId.toString(),
            "limit" to safeLimit.toString(),
        ).apply {
            if (safeBeforeId != null) {
                put("before_id", safeBeforeId.toString())
            }
        }
        val cacheKey = listOf(
            caseId.toString(),
            safeLimit.toString(),
            safeBeforeId?.toString().orEmpty(),
        ).joinToString("|")
        if (!forceRefresh) {
            supportMessagesCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            path = "api/mobile/support/messages",
            query = query,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        return try {
            val supportCase = data.optJSONObject("case")
            val messages = parseSupportMessages(data.optJSONArray("messages"))
            MobileApiResult(true, MobileSupportThread(
                // A case that fails to parse is left out instead of failing the whole thread.
                supportCase = supportCase?.let { runCatching { parseSupportCase(it) }.getOrNull() },
                messages = messages,
                hasMore = data.optBoolean("has_more", false),
                nextBeforeId = data.optInt("next_before_id", 0).coerceAtLeast(0),
            ).also { thread ->
                supportMessagesCache[cacheKey] = thread
            })
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }
}
