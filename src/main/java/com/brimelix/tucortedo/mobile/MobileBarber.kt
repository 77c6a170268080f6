/*
 * Holds one barber's profile as a single immutable value, bundling identity, shop location, rate
 * and ratings, badges, reviews, services and availability, so a change goes through copy rather
 * than mutation.
 */
package com.brimelix.tucortedo.mobile

/**
 * As a data class, equality, hashCode and copy cover every constructor field, lists included.
 * Fields with defaults may be omitted. distanceKm and estimatedWaitMinutes can be null, and the
 * shop coordinates are held as strings, not numbers.
 */
data class MobileBarber(
    val id: Int,
    val fullName: String,
    val phone: String,
    val profilePhotoPath: String,
    val shopName: String,
    val shopAddress: String,
    val shopZone: String,
    val shopLatitude: String,
    val shopLongitude: String,
    val barberOffersHomeService: Boolean = false,
    val baseRate: Double,
    val barberRating: Double,
    val barberRatingCount: Int,
    val servicesCount: Int = 0,
    val experienceLabel: String = "",
    val badges: List<MobileBadge> = emptyList(),
    val reviewsTop: List<MobileReview> = emptyList(),
    val reviews: List<MobileReview> = emptyList(),
    val availabilityStart: String,
    val availabilityEnd: String,
    val nextAvailableAt: String,
    val scheduleState: String = "unknown",
    val estimatedWaitMinutes: Int? = null,
    val highlyRated: Boolean = false,
    val distanceKm: Double?,
    val services: List<MobileService>,
    val publicProfileRef: String = "",
    val bio: String = "",
    val hasPortrait: Boolean = false
)
