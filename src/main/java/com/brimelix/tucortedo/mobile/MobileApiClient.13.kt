/*
 * Wraps the mobile backend's auth and barber-gallery endpoints in suspend calls that return
 * MobileApiResult. Registration-style flows first send a GET to the register endpoint, then a POST
 * or multipart request that relies on the shared csrfToken. Native registration ends by fetching
 * the current user through me().
 */
package com.brimelix.tucortedo.mobile

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject

class MobileApiClient {
    private val client: OkHttpClient

    /**
     * Volatile so a token written on one thread is seen by requests running on another.
     */
    @Volatile
    private var csrfToken: String = ""

    /**
     * Holding this lock makes each password-recovery GET and POST pair finish before another
     * caller's pair starts.
     */
    private val guestRegistrationLock = Mutex()

    suspend fun nativeRecoverPassword(email: String, language: String): MobileApiResult<JSONObject> = guestRegistrationLock.withLock {
        val prepared = requestJson("GET", "api/mobile/auth/register")
        // Fails when the GET fails or no token is held afterwards, and passes on only the GET's
        // error.
        if (!prepared.ok || csrfToken.isBlank()) return@withLock MobileApiResult(false, error = prepared.error)
        requestJson(
            "POST",
            "api/mobile/auth/forgot-password",
            body = JSONObject().put("email", email).put("language", language),
            authed = true,
        )
    }

    suspend fun nativeGoogleRegistration(grant: String): MobileApiResult<JSONObject> {
        val prepared = requestJson("GET", "api/mobile/auth/register")
        // Returns the GET's own result, so its error passes through unchanged.
        if (!prepared.ok) return prepared
        return requestJson(
            "POST",
            "api/mobile/auth/google-registration",
            body = JSONObject().put("grant", grant),
            authed = true,
        )
    }

    /** Skips the fresh session and the register bootstrap when [google] is set. */
    suspend fun nativeRegister(fields: Map<String, String>, photo: ByteArray, mime: String, google: Boolean): MobileApiResult<MobileUser> {
        if (!google && !beginFreshSession()) {
            return MobileApiResult(false, error = "Secure session storage is temporarily unavailable.")
        }
        // Google registration skips this GET, so the token sent below is whatever the client
        // already holds.
        if (!google) requestJson("GET", "api/mobile/auth/register")
            .let { if (!it.ok) return MobileApiResult(false, error = it.error) }
        // Adds _token to the multipart fields; an existing _token key in fields is replaced,
        // because the right-hand map wins.
        val payload = fields + ("_token" to csrfToken)
        val upload = requestMultipart(
            "api/mobile/auth/register",
            "profile_photo",
            photo,
            if (mime == "image/png") "photo.png" else "photo.jpg",
            mime,
            payload,
        )
        if (!upload.ok) return MobileApiResult(false, error = upload.error)
        // After a successful upload the result is the user from me(), not the upload response.
        return me()
    }

    suspend fun galleryList(barberId: Int): MobileApiResult<JSONObject> = requestJson("GET", "api/mobile/barber/gallery", query = mapOf("barber_id" to barberId.toString()))

    /**
     * Sends size=thumb when thumbnail is true and size=full otherwise.
     */
    suspend fun galleryImage(barberId: Int, photoId: Int, thumbnail: Boolean): MobileApiResult<JSONObject> = requestJson("GET", "api/mobile/barber/gallery/image", query = mapOf("barber_id" to barberId.toString(), "photo_id" to photoId.toString(), "size" to if (thumbnail) "thumb" else "full"))

    suspend fun galleryDelete(barberId: Int, photoId: Int): MobileApiResult<JSONObject> = requestJson("POST", "api/mobile/barber/gallery", query = mapOf("barber_id" to barberId.toString()), body = JSONObject().put("action", "delete").put("photo_id", photoId), authed = true)

    /**
     * Always sends JPEG metadata and consent=1 along with the category.
     */
    suspend fun galleryUpload(bytes: ByteArray, category: String): MobileApiResult<JSONObject> = requestMultipart("api/mobile/barber/gallery", "photo", bytes, "gallery.jpg", "image/jpeg", mapOf("action" to "upload", "category" to category, "consent" to "1"))

}
