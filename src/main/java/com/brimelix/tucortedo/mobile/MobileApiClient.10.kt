/*
 * Wraps account calls to the mobile backend as suspend functions. updateProfile and
 * uploadProfilePhoto send the user's edits through requestJson or requestMultipart and turn the
 * reply into a MobileApiResult holding the parsed user. The portrait readers fetch image bytes on
 * Dispatchers.IO and return null on any problem. portraitSessionGeneration is read before and
 * after the portrait download, so a change made while the download runs drops the result.
 */
package com.brimelix.tucortedo.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MobileApiClient {
    /**
     * Volatile because the IO thread running accountPortrait reads it while other threads may
     * change it.
     */
    @Volatile
    internal var portraitSessionGeneration: Long = 0L

    /**
     * When null, accountPortrait returns null without any network call.
     */
    internal val rootHttpUrl: HttpUrl?

    private val client: OkHttpClient

    suspend fun updateProfile(update: MobileProfileUpdate): MobileApiResult<MobileUser> {
            // Every string field is trimmed before it is sent.
            val body = JSONObject()
                .put("full_name", update.fullName.trim())
                .put("phone", update.phone.trim())
                .put("theme_preference", update.themePreference.trim())
                .put("native_language", update.nativeLanguage.trim())
                .put("secondary_language", update.secondaryLanguage.trim())
                .put("ui_language", update.nativeLanguage.trim())
                .put("shop_name", update.shopName.trim())
                .put("shop_address", update.shopAddress.trim())
                .put("shop_zone", update.shopZone.trim())
                .put("shop_place_id", update.shopPlaceId.trim())
                .put("shop_latitude", update.shopLatitude.trim())
                .put("shop_longitude", update.shopLongitude.trim())
                .put("availability_start", update.availabilityStart.trim())
                .put("availability_end", update.availabilityEnd.trim())
                .put("working_days", update.workingDays.trim())
                .put("availability_schedule", update.availabilitySchedule.trim())
                .put("client_address", update.clientAddress.trim())
                .put("client_place_id", update.clientPlaceId.trim())
                .put("client_latitude", update.clientLatitude.trim())
                .put("client_longitude", update.clientLongitude.trim())
                .put("client_building_number", update.clientBuildingNumber.trim())
                .put("client_floor", update.clientFloor.trim())
                .put("client_unit_number", update.clientUnitNumber.trim())
                .put("barber_offers_home_service", update.barberOffersHomeService)
            // Keys for null optional fields are left out of the body entirely, not sent as empty
            // strings.
            update.clientCountry?.let { body.put("client_country", it.trim()) }
            update.clientState?.let { body.put("client_state", it.trim()) }
            update.clientCity?.let { body.put("client_city", it.trim()) }
            update.shopCountry?.let { body.put("shop_country", it.trim()) }
            update.shopState?.let { body.put("shop_state", it.trim()) }
            update.shopCity?.let { body.put("shop_city", it.trim()) }
            update.firstName?.let { body.put("first_name", it.trim()) }
            update.middleName?.let { body.put("middle_name", it.trim()) }
            update.lastName?.let { body.put("last_name", it.trim()) }
            // Sin tarifa base se envía base_rate vacío.
            update.baseRate?.let { body.put("base_rate", it) } ?: body.put("base_rate", "")
            val response = requestJson("POST", "api/mobile/account/update", emptyMap(), body, true, false)
            val data = response.data
            // The data null check makes the result a failure even when ok is true.
            if (!response.ok || data == null) {
                return MobileApiResult(false, error = response.error)
            }
            // updateCsrfFrom and persistCookiesToStorage run only after a user object is found, so
            // a malformed reply skips both.
            val userSource = data.optJSONObject("user") ?: return MobileApiResult(false, error = "Respuesta de perfil inválida.")
            updateCsrfFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(true, parseUser(userSource))
        }

        suspend fun accountPortrait(): ByteArray? = withContext(Dispatchers.IO) {
            val base = rootHttpUrl ?: return@withContext null
            // The base URL must be https on TLS_HOST, port 443, with no user name or password.
            // Otherwise the method returns null before building a request.
            if (!(base.scheme == "https" && base.host == TLS_HOST && base.port == 443 && base.username.isEmpty() && base.password.isEmpty())) {
                return@withContext null
            }
            // Recorded so the download can be dropped if the generation changes while the request
            // runs.
            val generationAtStart = portraitSessionGeneration

            val request = Request.Builder()
                .url("https://$TLS_HOST/api/mobile/account/portrait")
                .header("Accept", "image/jpeg, image/png")
                .header("Cache-Control", "no-store")
                .header("X-Requested-With", "TuCorteDO-Android")
                .get()
            applyKeepSessionHeaders(request)

            // 3 × 1024 × 1024 = 3,145,728 bytes.
            val maxPortraitBytes = 3L * 1024 * 1024
            return@withContext try {
                getPortraitClient().newCall(request.build()).execute().use { response ->
                    if (response.code != 200 || generationAtStart != portraitSessionGeneration) return@withContext null
                    val body = response.body ?: return@use null
                    val mediaType = body.contentType() ?: return@use null
                    // Only image/jpeg and image/png are accepted. Any other or missing content
                    // type gives null.
                    if (mediaType.type != "image" || mediaType.subtype !in listOf("jpeg", "png")) return@withContext null
                    // contentLength is -1 when the size is unknown, so this passes and the
                    // buffered check below applies.
                    if (body.contentLength() > maxPortraitBytes) return@withContext null
                    val source = body.source()
                    // request returns true only when at least limit + 1 bytes can be buffered. A
                    // 3,145,729-byte body is refused, while a body of exactly 3,145,728 bytes is
                    // read.
                    if (source.request(maxPortraitBytes + 1L)) return@withContext null
                    // An empty body gives null. The generation is checked again after reading.
                    source.readByteArray().takeIf { it.isNotEmpty() && generationAtStart == portraitSessionGeneration }
            }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Runs barberPortraitRequest on the IO dispatcher.
         */
        suspend fun barberPortrait(barberId: Int): ByteArray? = withContext(Dispatchers.IO) { barberPortraitRequest(barberId) }

        /**
         * Runs nearbyPortraitRequest on the IO dispatcher.
         */
        suspend fun nearbyPortrait(ref: String): ByteArray? = withContext(Dispatchers.IO) { nearbyPortraitRequest(ref) }

        suspend fun uploadProfilePhoto(
            photoBytes: ByteArray,
            filename: String = "profile.jpg"
        ): MobileApiResult<MobileUser> {
            // Empty input fails at once, with no request sent.
            if (photoBytes.isEmpty()) return MobileApiResult(false, error = "Debes seleccionar una foto válida.")
            // The part is always labelled image/jpeg, whatever the filename says.
            val response = requestMultipart("api/mobile/account/photo", "profile_photo", photoBytes, filename, "image/jpeg")
            if (!response.ok || response.data == null) return MobileApiResult(false, error = response.error)
            val userSource = response.data.optJSONObject("user") ?: return MobileApiResult(false, error = "Respuesta de foto inválida.")
            updateCsrfFrom(response.data)
            persistCookiesToStorage()
            return MobileApiResult(true, parseUser(userSource))
        }

        companion object {
            /**
             * Used both to check rootHttpUrl and to build the portrait URL.
             */
            private const val TLS_HOST = "app.example"
        }
}
