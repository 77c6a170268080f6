/*
 * Stand-in for the booking backend's account side (api.md §3.1, §3.2, §3.3 geography and maps,
 * §3.8): password, provider and browser sign-in, guest registration, password recovery, consent
 * and onboarding, profile, photo, language, push tokens, security codes and sessions; with plain
 * stand-ins of Firebase ID-token checks, of the maps provider (places of seed.json) and of mail
 * and SMS (the outbox).
 *
 * Firebase ID tokens: the stand-in accepts `stub-idtoken:<provider>:<subject>` (no signature), as
 * the app's Firebase Auth stand-in makes them: provider `google.com`, `apple.com` or `password`
 * with the account's e-mail as subject, or `phone` with the verified phone number (+1809...).
 */
package com.brimelix.tucortedo.stub

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal class StubToken(val provider: String, val subject: String)

/** Reads a stand-in Firebase ID token; the provider loses a trailing ".com" (google.com = google). */
internal fun parseIdToken(raw: String): StubToken? {
    val parts = raw.trim().split(':', limit = 3)
    if (parts.size != 3 || parts[0] != "stub-idtoken" || parts[2].isBlank()) return null
    /**
     * A real Firebase ID token is a signed JWT whose sub claim is the account's uid, with the
     * e-mail and phone number in separate email and phone_number claims. Here the third field
     * stands in for either one. It is lowercased, which leaves a phone subject's + and digits
     * unchanged.
     */
    return StubToken(parts[1].lowercase().removeSuffix(".com"), parts[2].trim().lowercase())
}

internal fun normalizePhone(raw: String): String {
    val d = raw.filter { it.isDigit() }
    return when {
        d.isEmpty() -> ""
        d.length == 10 -> "+1$d"
        else -> "+$d"
    }
}

internal val DR_PHONE = Regex("^\\+1(809|829|849)[2-9][0-9]{6}$")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal fun Routes.account(s: StubState) {
    fun userByEmail(email: String) = s.users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun realtimeConfig(session: Session): JSONObject {
        val url = java.net.URI(s.baseUrl)
        return JSONObject().put("token", session.realtimeToken).put("socket_url", "wss://${url.host}:${url.port}/notifications")
            .put("socket_host", url.host).put("socket_port", url.port).put("socket_path", "/notifications")
    }

    fun signedIn(c: Call, u: User, how: String): JSONObject {
        c.session?.takeIf { it.user == null }?.revoked = true
        val session = s.openSession(u, c.header("User-Agent"))
        c.session = session
        s.log(u.id, "login", "Inicio de sesión ($how)", session)
        return JSONObject().put("user", s.userJson(u)).put("realtime_config", realtimeConfig(session))
    }

    fun registrationRequired(provider: String, email: String): Nothing {
        val grant = Grant(hex(32), provider, email)
        s.grants[grant.token] = grant
        fail("Completa tu registro para continuar.", 409, JSONObject().put("code", "REGISTRATION_REQUIRED").put("registration_grant", grant.token))
    }

    post("api/mobile/login") { c ->
        val u = userByEmail(c.arg("email"))?.takeIf { it.password == c.body.optString("password") }
            ?: fail("Correo o contraseña incorrectos.")
        signedIn(c, u, "contraseña")
    }

    post("api/mobile/login/provider") { c ->
        val provider = c.arg("provider").lowercase().removeSuffix(".com")
        val token = parseIdToken(c.arg("id_token"))?.takeIf { it.provider == provider && EMAIL.matches(it.subject) }
            ?: fail("No se pudo verificar la cuenta del proveedor.", 401)
        userByEmail(token.subject)?.let { signedIn(c, it, provider) } ?: registrationRequired(provider, token.subject)
    }

    post("api/mobile/login/browser") { c ->
        when (c.arg("action")) {
            "start" -> {
                val challenge = c.arg("challenge").ifBlank { fail("Falta el desafío de inicio de sesión.") }
                val ticket = BrowserTicket(hex(32), challenge, parseIdToken(c.arg("id_token"))?.subject.orEmpty())
                s.tickets[ticket.ticket] = ticket
                JSONObject().put("ticket", ticket.ticket).put("url", "${s.baseUrl}/?route=auth/google/browser&ticket=${ticket.ticket}")
            }
            "poll" -> {
                val ticket = s.tickets[c.arg("ticket")] ?: fail("El inicio de sesión expiró. Vuelve a empezar.", 404)
                val verifier = c.arg("verifier")
                val digest = sha256(verifier)
                val matches = ticket.challenge == verifier || ticket.challenge == Base64.getUrlEncoder().withoutPadding().encodeToString(digest) ||
                    ticket.challenge == digest.joinToString("") { "%02x".format(it) }
                if (!matches) fail("Verificador de inicio de sesión inválido.", 403)
                if (ticket.confirmedEmail.isBlank()) return@post JSONObject().put("pending", true)
                s.tickets.remove(ticket.ticket)
                userByEmail(ticket.confirmedEmail)?.let { signedIn(c, it, "google") } ?: registrationRequired("google", ticket.confirmedEmail)
            }
            else -> fail("Acción desconocida.")
        }
    }

    get("api/mobile/me") { c -> JSONObject().put("user", s.userJson(c.user)).put("realtime_config", realtimeConfig(c.session!!)) }

    post("api/mobile/logout") { c ->
        val session = c.session!!
        session.user?.let { s.log(it.id, "logout", "Cierre de sesión", session) }
        session.revoked = true
        c.clearCookie = true
        JSONObject()
    }

    post("api/mobile/compliance/accept") { c ->
        val u = c.user
        if (!c.bool("accept_terms") || !c.bool("accept_privacy")) fail("Debes aceptar los términos y la política de privacidad.")
        val now = s.now().ts()
        for (doc in listOf("terms", "privacy", "cookies").filter { it != "cookies" || c.bool("accept_cookies") }) {
            u.data.put("legal_${doc}_version", s.legalVersion).put("${doc}_accepted_at", now)
        }
        u.data.put("legal_consented_at", now)
        s.log(u.id, "legal_consent", "Aceptó los documentos legales ${s.legalVersion}", c.session)
        JSONObject().put("user", s.userJson(u))
    }

    post("api/mobile/onboarding/complete") { c ->
        val u = c.user
        u.data.put("onboarding_completed_at", s.now().ts()).put("onboarding_version", s.onboardingVersion)
        JSONObject().put("user", s.userJson(u))
    }

    // ---- registration (guest session), recovery

    get("api/mobile/auth/register") { c ->
        if (c.session == null) c.session = s.openSession(null, c.header("User-Agent"))
        JSONObject().put("legal_version", s.legalVersion).put("roles", JSONArray(listOf("client", "barber")))
    }

    post("api/mobile/auth/register") { c ->
        val session = c.session!!
        if (session.user != null) fail("Ya tienes una sesión iniciada.")
        val grant = session.grant
        val email = (grant?.email ?: c.arg("email")).lowercase()
        val role = c.arg("role").ifBlank { "client" }
        if (role !in setOf("client", "barber")) fail("Tipo de cuenta inválido.")
        if (c.arg("first_name").isBlank() || c.arg("last_name").isBlank()) fail("Escribe tu nombre y apellido.")
        if (c.body.keySet().any { c.arg(it).length > 255 }) fail("Un campo supera los 255 caracteres.")
        if (!EMAIL.matches(email)) fail("Escribe un correo válido.")
        if (userByEmail(email) != null) fail("Ya existe una cuenta con ese correo.")
        val password = c.body.optString("password")
        if (grant == null && password.length < 8) fail("La contraseña debe tener al menos 8 caracteres.")
        if (grant == null && password != c.body.optString("password_confirm")) fail("Las contraseñas no coinciden.")
        if (role == "barber" && c.arg("shop_name").isBlank()) fail("Escribe el nombre de tu negocio.")
        val data = JSONObject().put("role", role).put("email", email).put("theme_preference", "light")
        for (key in c.body.keySet()) {
            if (key.startsWith("client_") || key.startsWith("shop_") || key in listOf("first_name", "middle_name", "last_name", "native_language", "secondary_language")) data.put(key, c.arg(key))
        }
        data.put("phone", normalizePhone(c.arg("phone"))).put("barber_offers_home_service", c.bool("home_service"))
        if (grant != null) data.put("email_verified_at", s.now().ts())
        if (role == "barber") data.put("availability_schedule", s.scheduleJson(s.parseSchedule(c.arg("availability_slots"), "", "", "")))
        val u = User(s.nextId(), if (grant == null) password else hex(16), data)
        c.files["profile_photo"]?.takeIf { isImage(it) }?.let { u.photo = it; u.photoVersion = 1 }
        if (c.body.keySet().any { (it.startsWith("legal") || it.startsWith("accept")) && c.bool(it) }) {
            val now = s.now().ts()
            listOf("terms", "privacy", "cookies").forEach { data.put("legal_${it}_version", s.legalVersion).put("${it}_accepted_at", now) }
            data.put("legal_consented_at", now)
        }
        s.users[u.id] = u
        grant?.let { s.grants.remove(it.token) }
        session.grant = null
        session.user = u
        s.log(u.id, "register", "Cuenta creada", session)
        JSONObject().put("user", s.userJson(u)).put("message", "Cuenta creada.")
    }

    post("api/mobile/auth/forgot-password") { c ->
        userByEmail(c.arg("email"))?.let { u ->
            u.resetToken = hex(16)
            val link = "${s.baseUrl}/?route=auth/reset-password&token=${u.resetToken}"
            s.send("mail", u.email, "Restablece tu contraseña", "Abre $link para elegir una contraseña nueva.", link)
        }
        JSONObject().put("message", "Si el correo está registrado, te enviamos un enlace para restablecer la contraseña.")
    }

    post("api/mobile/auth/google-registration") { c ->
        val grant = s.grants[c.arg("grant")] ?: fail("El registro expiró. Vuelve a iniciar sesión con Google.")
        c.session!!.grant = grant
        JSONObject().put("fields", JSONObject().put("email", grant.email).put("provider", grant.provider))
    }

    // ---- account

    post("api/mobile/account/language") { c ->
        val language = c.arg("ui_language")
        if (language !in setOf("es", "en", "fr", "zh", "ht")) fail("Idioma no disponible.")
        c.user.data.put("native_language", language)
        JSONObject()
    }

    post("api/mobile/account/update") { c ->
        val u = c.user
        val names = listOf("first_name", "middle_name", "last_name")
        if (names.any { c.arg(it).length > 60 }) fail("Los nombres admiten hasta 60 caracteres.")
        if (names.none { c.body.has(it) } && c.arg("full_name").isNotBlank()) {
            val parts = c.arg("full_name").split(Regex("\\s+"))
            u.data.put("first_name", parts.first()).put("middle_name", "").put("last_name", parts.drop(1).joinToString(" "))
        }
        if (c.body.has("first_name") && c.arg("first_name").isBlank()) fail("Escribe tu nombre.")
        val phone = normalizePhone(c.arg("phone"))
        if (phone != u.str("phone")) u.data.put("phone", phone).put("phone_verified_at", "")
        val keys = names + listOf("theme_preference", "native_language", "secondary_language", "availability_start", "availability_end", "working_days") +
            c.body.keySet().filter { it.startsWith("shop_") || it.startsWith("client_") }
        keys.filter { c.body.has(it) }.forEach { u.data.put(it, c.arg(it)) }
        u.data.put("barber_offers_home_service", c.bool("barber_offers_home_service"))
        u.data.put("base_rate", c.arg("base_rate").toDoubleOrNull() ?: JSONObject.NULL)
        if (u.role == "barber") {
            u.data.put("availability_schedule", s.scheduleJson(s.parseSchedule(c.arg("availability_schedule"), c.arg("availability_start"), c.arg("availability_end"), c.arg("working_days"))))
        }
        JSONObject().put("user", s.userJson(u))
    }

    post("api/mobile/account/photo") { c ->
        val u = c.user
        val bytes = c.files["profile_photo"]?.takeIf { isImage(it) } ?: fail("Debes seleccionar una foto válida.")
        if (bytes.size > 3 * 1024 * 1024) fail("La foto supera 3 MB.")
        u.photo = bytes
        u.photoVersion++
        JSONObject().put("user", s.userJson(u))
    }

    post("api/mobile/push/register") { c ->
        val token = c.arg("token").ifBlank { fail("Token push invalido.") }
        s.users.values.forEach { it.pushTokens.remove(token) }
        c.user.pushTokens[token] = JSONObject().put("platform", c.arg("platform")).put("device_name", c.arg("device_name")).put("app_version", c.arg("app_version"))
        JSONObject()
    }

    post("api/mobile/push/unregister") { c -> c.user.pushTokens.remove(c.arg("token")); JSONObject() }

    // ---- security

    get("api/mobile/security/overview") { c ->
        val u = c.user
        val sessions = s.sessions.values.filter { it.user === u && !it.revoked }.map {
            JSONObject().put("id", it.id).put("ip_address", it.ip).put("user_agent", it.userAgent).put("created_at", it.createdAt)
                .put("last_seen_at", it.lastSeenAt).put("is_current", it === c.session)
        }
        val activity = s.activity.filter { it.userId == u.id }.takeLast(20).reversed().map {
            JSONObject().put("event_type", it.type).put("description", it.description).put("ip_address", it.ip).put("user_agent", it.ua).put("created_at", it.createdAt)
        }
        JSONObject().put("security", JSONObject().put("phone", u.str("phone")).put("phone_verified", u.str("phone_verified_at").isNotBlank())
            .put("phone_verified_at", u.str("phone_verified_at")).put("phone_test_mode_enabled", false).put("phone_test_code_preview", "")
            .put("pending_email", u.pendingEmail).put("pending_email_expires_at", u.emailCodeExpires?.ts().orEmpty())
            .put("has_pending_email_change", u.pendingEmail.isNotBlank()).put("active_sessions", JSONArray(sessions)).put("recent_activity", JSONArray(activity))
            .put("phone_providers_available", true).put("phone_providers", JSONArray(listOf("password", "google.com", "apple.com")))
            .put("phone_sms_enabled", true).put("phone_sms_available", DR_PHONE.matches(u.str("phone"))))
    }

    post("api/mobile/security/change-password") { c ->
        val u = c.user
        val next = c.body.optString("new_password")
        if (c.body.optString("current_password") != u.password) fail("La contraseña actual no es correcta.")
        if (next.length < 8) fail("La contraseña nueva debe tener al menos 8 caracteres.")
        if (next != c.body.optString("new_password_confirm")) fail("Las contraseñas no coinciden.")
        u.password = next
        s.log(u.id, "password_changed", "Contraseña cambiada", c.session)
        s.send("mail", u.email, "Tu contraseña cambió", "La contraseña de tu cuenta TuCorteDO se cambió el ${s.now().ts()}.")
        JSONObject().put("message", "Contraseña actualizada.")
    }

    post("api/mobile/security/send-phone-code") { c ->
        val u = c.user
        val phone = u.str("phone")
        val idToken = c.arg("firebase_id_token")
        if (idToken.isNotBlank() && c.bool("prepare_only")) {
            val token = parseIdToken(idToken)?.takeIf { it.subject == u.email.lowercase() || normalizePhone(it.subject) == phone }
                ?: fail("No se pudo confirmar tu identidad.", 403)
            return@post JSONObject().put("identity_confirmed", token.subject.isNotBlank())
        }
        if (!DR_PHONE.matches(phone)) fail("Agrega un teléfono dominicano válido en tu perfil.")
        val since = u.phoneCodeSentAt?.let { java.time.Duration.between(it, s.now()).seconds } ?: Long.MAX_VALUE
        if (since < 60) fail("Espera antes de pedir otro código.", 429, JSONObject().put("retry_after", 60 - since).put("reason", "RATE_LIMITED"))
        u.phoneCodeSentAt = s.now()
        if (idToken.isNotBlank()) {
            parseIdToken(idToken) ?: fail("No se pudo confirmar tu identidad.", 403)
            return@post JSONObject().put("phone", phone).put("expires_in", 300).put("retry_after", 60)
        }
        u.phoneCode = digits(6)
        s.send("sms", phone, "Código de verificación", "Tu código de TuCorteDO es ${u.phoneCode}", u.phoneCode)
        s.log(u.id, "phone_code_sent", "Código enviado por SMS", c.session)
        JSONObject().put("message", "Te enviamos un código por SMS.")
    }

    post("api/mobile/security/verify-phone-code") { c ->
        val u = c.user
        val token = parseIdToken(c.arg("firebase_id_token"))
        val verified = if (token != null) token.provider == "phone" && normalizePhone(token.subject) == u.str("phone")
        else u.phoneCode.isNotBlank() && c.arg("phone_verification_code") == u.phoneCode &&
            (u.phoneCodeSentAt?.plusMinutes(10)?.isAfter(s.now()) == true)
        if (!verified) fail("El código no es válido o expiró.")
        u.phoneCode = ""
        u.data.put("phone_verified_at", s.now().ts())
        s.log(u.id, "phone_verified", "Teléfono verificado", c.session)
        JSONObject().put("message", "Teléfono verificado.")
    }

    post("api/mobile/security/send-email-code") { c ->
        val u = c.user
        val email = c.arg("new_email").lowercase()
        if (!EMAIL.matches(email)) fail("Escribe un correo válido.")
        if (userByEmail(email) != null) fail("Ese correo ya está en uso.")
        u.pendingEmail = email
        u.emailCode = digits(6)
        u.emailCodeExpires = s.now().plusMinutes(15)
        s.send("mail", email, "Confirma tu nuevo correo", "Tu código de TuCorteDO es ${u.emailCode}", u.emailCode)
        s.log(u.id, "email_change_requested", "Cambio de correo solicitado", c.session)
        JSONObject().put("message", "Te enviamos un código a $email.")
    }

    post("api/mobile/security/verify-email-code") { c ->
        val u = c.user
        if (u.pendingEmail.isBlank() || c.arg("email_change_code") != u.emailCode || u.emailCodeExpires?.isAfter(s.now()) != true) {
            fail("El código no es válido o expiró.")
        }
        u.data.put("email", u.pendingEmail).put("email_verified_at", s.now().ts())
        u.pendingEmail = ""
        u.emailCode = ""
        s.log(u.id, "email_changed", "Correo cambiado", c.session)
        JSONObject().put("message", "Correo actualizado.")
    }

    fun revoke(targets: List<Session>, c: Call): JSONObject {
        targets.forEach { it.revoked = true; s.revoked(it) }
        s.log(c.user.id, "session_revoked", "Sesiones cerradas: ${targets.size}", c.session)
        return JSONObject().put("closed_sessions", targets.size).put("message", "Sesiones cerradas: ${targets.size}.")
    }

    post("api/mobile/security/revoke-session") { c ->
        val target = s.sessions.values.firstOrNull { it.id == c.int("target_session_record_id") && it.user === c.user && !it.revoked }
            ?: fail("Sesión no encontrada.", 404)
        if (target === c.session) fail("Para cerrar esta sesión usa Cerrar sesión.")
        revoke(listOf(target), c)
    }

    post("api/mobile/security/revoke-other-sessions") { c ->
        revoke(s.sessions.values.filter { it.user === c.user && !it.revoked && it !== c.session }, c)
    }

    // ---- geography and maps (the maps provider's stand-in answers from seed.json's places)

    fun items(list: List<JSONObject>, c: Call) = JSONObject().put("items", JSONArray(list.filter { norm(it.optString("name")).contains(norm(c.arg("q"))) }
        .map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("iso", it.optString("iso")) }))

    get("api/geo/countries") { c -> items(s.countries, c) }
    get("api/geo/states") { c -> items(s.countries.firstOrNull { it.optInt("id") == c.int("country_id") }?.optJSONArray("states").objects(), c) }
    get("api/geo/cities") { c ->
        items(s.countries.flatMap { it.optJSONArray("states").objects() }.firstOrNull { it.optInt("id") == c.int("state_id") }?.optJSONArray("cities").objects(), c)
    }

    fun description(p: JSONObject) = "${p.optString("main_text")}, ${p.optString("secondary_text")}"

    get("api/public/maps/autocomplete") { c ->
        val words = norm(c.arg("q")).split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        if (c.arg("q").length < 2) fail("Escribe al menos 2 caracteres.")
        val country = c.arg("country").ifBlank { "do" }.lowercase()
        // Only seed.json places in the requested country match, and only those whose text contains
        // every typed word, so a word spelled differently from the stored text finds nothing.
        // Google's Places autocomplete answers from its own place data instead.
        val found = s.places.filter { p -> p.optString("country", "do") == country && words.all { norm(description(p)).contains(it) } }.take(5)
        JSONObject().put("provider", "google").put("suggestions", JSONArray(found.map { p ->
            JSONObject().put("description", description(p)).put("main_text", p.optString("main_text")).put("secondary_text", p.optString("secondary_text"))
                .put("place_id", p.optString("place_id")).put("latitude", p.optDouble("latitude")).put("longitude", p.optDouble("longitude"))
        }))
    }

    get("api/public/maps/place-details") { c ->
        val p = s.places.firstOrNull { it.optString("place_id") == c.arg("place_id") } ?: fail("Dirección no encontrada.", 404)
        JSONObject().put("location", JSONObject().put("place_id", p.optString("place_id")).put("address", description(p))
            .put("zone", p.optString("zone")).put("latitude", p.optDouble("latitude")).put("longitude", p.optDouble("longitude")))
    }
}

internal fun isImage(bytes: ByteArray) = bytes.size > 4 &&
    ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) || (bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()))
