/*
 * Holds, as one immutable value, the profile fields a mobile client can change, spanning personal
 * details, languages, shop location and hours, and client address.
 */
package com.brimelix.tucortedo.mobile

/**
 * Only fullName, phone and themePreference have no default and must be given; every other field
 * defaults to an empty string, null, false or "en", so a caller can set just the fields it needs.
 * Coordinates are kept as strings, while baseRate is a nullable Double.
 */
data class MobileProfileUpdate(
    val fullName: String,
    val phone: String,
    val themePreference: String,
    val nativeLanguage: String = "en",
    val secondaryLanguage: String = "",
    val uiLanguage: String = "en",
    val shopName: String = "",
    val shopAddress: String = "",
    val shopZone: String = "",
    val shopPlaceId: String = "",
    val shopLatitude: String = "",
    val shopLongitude: String = "",
    val baseRate: Double? = null,
    val availabilityStart: String = "",
    val availabilityEnd: String = "",
    val workingDays: String = "",
    val availabilitySchedule: String = "",
    val clientAddress: String = "",
    val clientPlaceId: String = "",
    val clientLatitude: String = "",
    val clientLongitude: String = "",
    val clientBuildingNumber: String = "",
    val clientFloor: String = "",
    val clientUnitNumber: String = "",
    val barberOffersHomeService: Boolean = false,
    val clientCountry: String? = null,
    val clientState: String? = null,
    val clientCity: String? = null,
    val shopCountry: String? = null,
    val shopState: String? = null,
    val shopCity: String? = null,
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null
)
