/*
 * Turns org.json objects and arrays into the app's mobile model types: a security overview, a
 * user, barbers with their services, badges and reviews. Each parser reads fields by key, and any
 * absent field takes a fixed default instead of failing. The list parsers walk an array and pass
 * each object element to a single-item parser; parseBarber in turn calls the services, badges and
 * reviews list parsers for its nested arrays. The parsers keep no state and can be called in any
 * order.
 */
package com.brimelix.tucortedo.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only private parsers that read a JSON value passed in and return a new model object, so
 * they do not depend on each other's results.
 */
class MobileApiClient {
    /**
     * Builds the overview from two optional arrays and a set of flat phone and email fields; a
     * missing array gives an empty list rather than null.
     */
    private fun parseSecurityOverview(json: JSONObject): MobileSecurityOverview {
        val activeSessions = mutableListOf<MobileSecuritySession>()
        val sessionsJson = json.optJSONArray("active_sessions")
        if (sessionsJson != null) {
            for (index in 0 until sessionsJson.length()) {
                // An element that is not a JSON object (a string, number or null) is skipped, so
                // the session list can be shorter than the array but keeps the order of the object
                // elements.
                val item = sessionsJson.optJSONObject(index) ?: continue
                activeSessions += MobileSecuritySession(
                    id = item.optInt("id", 0),
                    ipAddress = item.optString("ip_address", ""),
                    userAgent = item.optString("user_agent", ""),
                    createdAt = item.optString("created_at", ""),
                    lastSeenAt = item.optString("last_seen_at", ""),
                    isCurrent = item.optBoolean("is_current", false)
                )
            }
        }

        // Built the same way as the sessions: a missing array gives an empty list, and elements
        // that are not objects are dropped.
        val recentActivity = mutableListOf<MobileSecurityActivity>()
        val logsJson = json.optJSONArray("recent_activity")
        if (logsJson != null) {
            for (index in 0 until logsJson.length()) {
                val item = logsJson.optJSONObject(index) ?: continue
                recentActivity += MobileSecurityActivity(
                    eventType = item.optString("event_type", ""),
                    description = item.optString("description", ""),
                    ipAddress = item.optString("ip_address", ""),
                    userAgent = item.optString("user_agent", ""),
                    createdAt = item.optString("created_at", "")
                )
            }
        }

        // Booleans default to false and strings to empty, so an overview from an empty object
        // reports an unverified, unknown phone with no pending email change.
        return MobileSecurityOverview(
            phone = json.optString("phone", ""),
            phoneVerified = json.optBoolean("phone_verified", false),
            phoneVerifiedAt = json.optString("phone_verified_at", ""),
            phoneTestModeEnabled = json.optBoolean("phone_test_mode_enabled", false),
            phoneTestCodePreview = json.optString("phone_test_code_preview", ""),
            pendingEmail = json.optString("pending_email", ""),
            pendingEmailExpiresAt = json.optString("pending_email_expires_at", ""),
            hasPendingEmailChange = json.optBoolean("has_pending_email_change", false),
            activeSessions = activeSessions,
            recentActivity = recentActivity
        )
    }

    /**
     * Maps every user key one to one; the non-empty defaults are role "client", theme "light" and
     * native language "en", while base_rate goes through optDoubleOrNull rather than a 0.0
     * default.
     */
    private fun parseUser(json: JSONObject): MobileUser {
        return MobileUser(
            id = json.optInt("id", 0),
            name = json.optString("name", ""),
            email = json.optString("email", ""),
            role = json.optString("role", "client"),
            phone = json.optString("phone", ""),
            profilePhotoPath = json.optString("profile_photo_path", ""),
            shopName = json.optString("shop_name", ""),
            shopAddress = json.optString("shop_address", ""),
            shopZone = json.optString("shop_zone", ""),
            shopPlaceId = json.optString("shop_place_id", ""),
            shopLatitude = json.optString("shop_latitude", ""),
            shopLongitude = json.optString("shop_longitude", ""),
            baseRate = json.optDoubleOrNull("base_rate"),
            availabilityStart = json.optString("availability_start", ""),
            availabilityEnd = json.optString("availability_end", ""),
            workingDays = json.optString("working_days", ""),
            availabilitySchedule = json.optString("availability_schedule", ""),
            clientAddress = json.optString("client_address", ""),
            clientPlaceId = json.optString("client_place_id", ""),
            clientLatitude = json.optString("client_latitude", ""),
            clientLongitude = json.optString("client_longitude", ""),
            clientBuildingNumber = json.optString("client_building_number", ""),
            clientFloor = json.optString("client_floor", ""),
            clientUnitNumber = json.optString("client_unit_number", ""),
            barberOffersHomeService = json.optBoolean("barber_offers_home_service", false),
            themePreference = json.optString("theme_preference", "light"),
            nativeLanguage = json.optString("native_language", "en"),
            secondaryLanguage = json.optString("secondary_language", ""),
            // The field after the secondary language is also filled from native_language.
            json.optString("native_language", "en"),
            hasSavedPaymentMethod = json.optBoolean("has_saved_payment_method", false),
            legalTermsVersion = json.optString("legal_terms_version", ""),
            legalPrivacyVersion = json.optString("legal_privacy_version", ""),
            legalCookiesVersion = json.optString("legal_cookies_version", ""),
            legalConsentedAt = json.optString("legal_consented_at", ""),
            termsAcceptedAt = json.optString("terms_accepted_at", ""),
            privacyAcceptedAt = json.optString("privacy_accepted_at", ""),
            cookiesAcceptedAt = json.optString("cookies_accepted_at", ""),
            onboardingVersion = json.optString("onboarding_version", ""),
            onboardingCompletedAt = json.optString("onboarding_completed_at", ""),
            requiresLegalConsent = json.optBoolean("requires_legal_consent", false),
            requiresOnboarding = json.optBoolean("requires_onboarding", false),
            clientCountry = json.optString("client_country", ""),
            clientState = json.optString("client_state", ""),
            clientCity = json.optString("client_city", ""),
            shopCountry = json.optString("shop_country", ""),
            shopState = json.optString("shop_state", ""),
            shopCity = json.optString("shop_city", ""),
            firstName = json.optString("first_name", ""),
            middleName = json.optString("middle_name", ""),
            lastName = json.optString("last_name", ""),
            publicProfileRef = json.optString("public_profile_ref", "")
        )
    }

    /**
     * A null array yields an empty list; otherwise each object element becomes one barber through
     * parseBarber.
     */
    private fun parseBarbers(array: JSONArray?): List<MobileBarber> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileBarber>()
        for (index in 0 until array.length()) {
            // Non-object elements are skipped without an error, so one bad entry does not discard
            // the rest of the list.
            val item = array.optJSONObject(index) ?: continue
            result += parseBarber(item)
        }
        return result
    }

    /**
     * Unlike parseUser, base_rate here defaults to 0.0 through optDouble, and schedule_state
     * defaults to "unknown" when absent.
     */
    private fun parseBarber(item: JSONObject): MobileBarber {
        // Parsed first so the nested list is ready before the barber is built; a missing services
        // key gives an empty list.
        val services = parseServices(item.optJSONArray("services"))
        return MobileBarber(
            id = item.optInt("id", 0),
            fullName = item.optString("full_name", ""),
            phone = item.optString("phone", ""),
            profilePhotoPath = item.optString("profile_photo_path", ""),
            shopName = item.optString("shop_name", ""),
            shopAddress = item.optString("shop_address", ""),
            shopZone = item.optString("shop_zone", ""),
            shopLatitude = item.optString("shop_latitude", ""),
            shopLongitude = item.optString("shop_longitude", ""),
            barberOffersHomeService = item.optBoolean("barber_offers_home_service", false),
            baseRate = item.optDouble("base_rate", 0.0),
            barberRating = item.optDouble("barber_rating", 0.0),
            barberRatingCount = item.optInt("barber_rating_count", 0),
            servicesCount = item.optInt("services_count", 0),
            experienceLabel = item.optString("experience_label", ""),
            badges = parseBadges(item.optJSONArray("badges")),
            reviewsTop = parseReviews(item.optJSONArray("reviews_top")),
            reviews = parseReviews(item.optJSONArray("reviews")),
            availabilityStart = item.optString("availability_start", ""),
            availabilityEnd = item.optString("availability_end", ""),
            nextAvailableAt = item.optString("next_available_at", ""),
            scheduleState = item.optString("schedule_state", "unknown"),
            estimatedWaitMinutes = item.takeIf {
                // The wait is null unless the key exists, is not JSON null and reads as a
                // non-negative int. For example, 15 gives 15; -3, or a value optInt cannot read as
                // an int (it then returns the -1 default), gives null through the final takeIf.
                it.has("estimated_wait_minutes") && !it.isNull("estimated_wait_minutes")
            }?.optInt("estimated_wait_minutes", -1)?.takeIf { it >= 0 },
            highlyRated = item.optBoolean("highly_rated", false),
            distanceKm = item.optDoubleOrNull("distance_km"),
            services = services,
            publicProfileRef = item.optString("public_profile_ref", ""),
            bio = item.optString("bio", ""),
            hasPortrait = item.optBoolean("has_portrait", false)
        )
    }

    /**
     * Yields only badges that have an id or a label after trimming, with the label falling back to
     * the id.
     */
    private fun parseBadges(array: JSONArray?): List<MobileBadge> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileBadge>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Each text field is trimmed before the blank checks, so a whitespace-only id or label
            // counts as missing.
            val id = item.optString("id", "").trim()
            val label = item.optString("label", "").trim()
            val detail = item.optString("detail", "").trim()
            // Drops a badge only when both id and label are blank; one with just a detail is
            // discarded.
            if (id.isBlank() && label.isBlank()) continue

            // For example, {"id":"top","label":"  "} becomes id "top" and label "top", while the
            // detail may stay empty.
            result += MobileBadge(
                id = id,
                label = label.ifBlank { id },
                detail = detail
            )
        }
        return result
    }

    /**
     * Shared by the barber's "reviews_top" and "reviews" arrays; a null array gives an empty list.
     */
    private fun parseReviews(array: JSONArray?): List<MobileReview> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileReview>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Every text field is trimmed, and a missing rating becomes 0. Unlike badges, no
            // review is filtered out for having blank text.
            result += MobileReview(
                rating = item.optInt("rating", 0),
                comment = item.optString("comment", "").trim(),
                serviceName = item.optString("service_name", "").trim(),
                clientName = item.optString("client_name", "").trim(),
                createdAt = item.optString("created_at", "").trim(),
                updatedAt = item.optString("updated_at", "").trim()
            )
        }
        return result
    }


    /**
     * Same pattern as the other list parsers: a null array gives an empty list, and each object
     * element goes to parseService.
     */
    private fun parseServices(array: JSONArray?): List<MobileService> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileService>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            result += parseService(item)
        }
        return result
    }

    /**
     * Builds one service and is called only from parseServices.
     */
    private fun parseService(item: JSONObject): MobileService {
        // A service with no is_active key counts as active (default true), and home_pricing_mode
        // defaults to "none". The two home fees use optDoubleOrNull rather than a numeric default,
        // and the region fees stay a raw string here.
        return MobileService(
            id = item.optInt("id", 0),
            barberId = item.optInt("barber_id", 0),
            name = item.optString("name", ""),
            description = item.optString("description", ""),
            durationMinutes = item.optInt("duration_minutes", 0),
            price = item.optDouble("price", 0.0),
            homePricingMode = item.optString("home_pricing_mode", "none"),
            homeBaseFee = item.optDoubleOrNull("home_base_fee"),
            homePricePerKm = item.optDoubleOrNull("home_price_per_km"),
            homeRegionFeesJson = item.optString("home_region_fees_json", ""),
            isActive = item.optBoolean("is_active", true)
        )
    }

}
