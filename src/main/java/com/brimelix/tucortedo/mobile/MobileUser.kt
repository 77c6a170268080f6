/*
 * Holds one user's account data as a single immutable value: identity, shop location and rates,
 * client address, availability, language choices and legal-consent and onboarding state; as a data
 * class, its equals, hashCode and copy all work over every constructor property.
 */
package com.brimelix.tucortedo.mobile

/**
 * Fields without a default must be passed at every construction, while the others fall back to
 * false or an empty string. Latitude and longitude are kept as strings, so numeric use needs
 * parsing. baseRate is the only field that may be null.
 */
data class MobileUser(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
    val phone: String,
    val profilePhotoPath: String,
    val shopName: String,
    val shopAddress: String,
    val shopZone: String,
    val shopPlaceId: String,
    val shopLatitude: String,
    val shopLongitude: String,
    val baseRate: Double?,
    val availabilityStart: String,
    val availabilityEnd: String,
    val workingDays: String,
    val availabilitySchedule: String,
    val clientAddress: String,
    val clientPlaceId: String,
    val clientLatitude: String,
    val clientLongitude: String,
    val clientBuildingNumber: String,
    val clientFloor: String,
    val clientUnitNumber: String,
    val barberOffersHomeService: Boolean = false,
    val themePreference: String,
    val nativeLanguage: String,
    val secondaryLanguage: String,
    val uiLanguage: String,
    val hasSavedPaymentMethod: Boolean = false,
    val legalTermsVersion: String = "",
    val legalPrivacyVersion: String = "",
    val legalCookiesVersion: String = "",
    val legalConsentedAt: String = "",
    val termsAcceptedAt: String = "",
    val privacyAcceptedAt: String = "",
    val cookiesAcceptedAt: String = "",
    val onboardingVersion: String = "",
    val onboardingCompletedAt: String = "",
    val requiresLegalConsent: Boolean = false,
    val requiresOnboarding: Boolean = false,
    val clientCountry: String = "",
    val clientState: String = "",
    val clientCity: String = "",
    val shopCountry: String = "",
    val shopState: String = "",
    val shopCity: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val publicProfileRef: String = "",
    val emailVerifiedAt: String = ""
)
