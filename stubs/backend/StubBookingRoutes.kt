/*
 * Stand-in for the booking backend's booking side (api.md §3.3–§3.7): home summary, barber search,
 * profiles and directory suggestions, free slots from the barber's schedule and bookings,
 * appointments and their status actions, chat (with a stand-in translator that tags the text with
 * the target language), reviews and reports, barber services and gallery, payments (PayPal links
 * are made, billing is not rebuilt: nothing is ever marked paid), notifications and support cases.
 */
package com.brimelix.tucortedo.stub

import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the booking routes on Routes as get and post handlers that share one StubState, so any
 * change a handler makes to users, appointments, services, photos, chat, notifications or cases is
 * seen by later calls. Local helpers find a barber, find an appointment the caller takes part in,
 * and parse a date from its first ten characters, where blank input gives null. Other helpers
 * clamp list limits and match text word by word; a failed lookup or bad input calls fail with a
 * Spanish message. Appointment status changes go through transition, which checks the allowed
 * source states, sets the new state and notifies the other party. Booking, review, report, chat
 * and support posts also call s.notify, and chat and support posts push a realtime event as well.
 * Lists are paged by offset with has_more and next_offset, except support messages, which page
 * backwards from before_id.
 */
internal fun Routes.booking(s: StubState) {
    fun barber(id: Int) = s.users[id]?.takeIf { it.role == "barber" } ?: fail("Barbero no encontrado.", 404)
    fun barberSelf(c: Call) = c.user.takeIf { it.role == "barber" } ?: fail("Solo disponible para barberos.", 403)
    fun mine(c: Call, id: Int) = s.appointments[id]?.takeIf { c.user.id == it.clientId || c.user.id == it.barberId } ?: fail("Cita no encontrada.", 404)
    fun date(raw: String): LocalDate? = raw.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() ?: fail("Fecha inválida.") }
    fun limit(c: Call, default: Int, range: IntRange) = (c.int("limit").takeIf { it > 0 } ?: default).coerceIn(range.first, range.last)
    fun matches(needle: String, vararg hay: String): Boolean {
        val text = norm(hay.joinToString(" "))
        return norm(needle).split(Regex("\\s+")).filter { it.isNotBlank() }.all { text.contains(it) }
    }
    fun page(list: List<JSONObject>, key: String, offset: Int, limit: Int): JSONObject {
        val part = list.drop(offset).take(limit)
        return JSONObject().put(key, JSONArray(part)).put("has_more", offset + part.size < list.size).put("next_offset", offset + part.size)
    }
    fun barbers() = s.users.values.filter { it.role == "barber" }

    get("api/mobile/home") { c ->
        val u = c.user
        val type = c.arg("establishment_type").ifBlank { "all" }
        val mine = s.appointments.values.filter { it.clientId == u.id || it.barberId == u.id }
        val upcoming = mine.filter { it.status in StubState.BUSY && it.end.isAfter(s.now()) }.sortedBy { it.start }
        val lat = u.str("client_latitude").toDoubleOrNull()
        val lon = u.str("client_longitude").toDoubleOrNull()
        val featured = barbers().filter { type == "all" || it.str("establishment_type").ifBlank { "barber" } == type }
            .map { s.barberJson(it, lat, lon) }.sortedByDescending { it.optDouble("barber_rating") }.take(6)
        JSONObject().put("home", JSONObject().put("role", u.role).put("name", u.name).put("establishment_type", type)
            .put("upcoming_count", upcoming.size).put("upcoming_appointments", JSONArray(upcoming.take(3).map { s.appointmentJson(it, u) }))
            .put("pending_confirmations", mine.count { it.barberId == u.id && it.status == "pending" })
            .put("unread_notifications", s.notifications.count { it.userId == u.id && it.readAt.isBlank() })
            .put("open_support_cases", s.cases.values.count { (u.isStaff || it.requesterId == u.id) && it.status != "closed" })
            .put("featured_barbers", JSONArray(featured)))
    }

    get("api/mobile/barbers/search") { c ->
        val lat = c.arg("client_latitude").toDoubleOrNull()
        val lon = c.arg("client_longitude").toDoubleOrNull()
        val day = date(c.arg("date"))
        val from = s.minutes(c.arg("time_from"))
        val to = s.minutes(c.arg("time_to"))
        val found = barbers().filter { b ->
            val services = s.activeServices(b)
            matches(c.arg("quick"), b.name, b.str("shop_name"), b.str("shop_zone"), b.str("shop_address"), services.joinToString(" ") { it.name }) &&
                matches(c.arg("shop_name"), b.str("shop_name")) && matches(c.arg("barber_name"), b.name) &&
                matches(c.arg("address"), b.str("shop_address"), b.str("shop_zone")) &&
                (day == null && from == null && to == null || services.any { sv ->
                    s.slots(b, sv.duration, day ?: s.now().toLocalDate()).any { t ->
                        val m = t.hour * 60 + t.minute
                        (from == null || m >= from) && (to == null || m + sv.duration <= to)
                    }
                })
        }
        val sorted = if (lat != null && lon != null) found.sortedBy { s.distanceKm(it, lat, lon) ?: Double.MAX_VALUE }
        else found.sortedByDescending { b -> s.appointments.values.filter { it.barberId == b.id }.mapNotNull { it.reviewRating }.average().takeIf { !it.isNaN() } ?: 0.0 }
        JSONObject().put("barbers", JSONArray(sorted.take(limit(c, 60, 10..120)).map { s.barberJson(it, lat, lon) }))
    }

    get("api/mobile/barbers/profile") { c ->
        val ref = c.arg("discover_profile")
        val b = if (ref.isNotBlank()) barbers().firstOrNull { it.ref == ref } ?: fail("Perfil no encontrado.", 404) else barber(c.int("barber_id"))
        val viewer = c.session?.user
        JSONObject().put("barber", s.barberJson(b, viewer?.str("client_latitude")?.toDoubleOrNull(), viewer?.str("client_longitude")?.toDoubleOrNull()))
    }

    get("api/mobile/barbers/suggestions") { c ->
        val q = norm(c.arg("q"))
        if (q.length < 2) fail("Escribe al menos 2 caracteres.")
        val n = limit(c, 12, 5..20)
        fun pick(values: List<String>) = JSONArray(values.filter { it.isNotBlank() && norm(it).contains(q) }.distinct().take(n))
        JSONObject().put("barber_names", pick(barbers().map { it.name })).put("shop_names", pick(barbers().map { it.str("shop_name") }))
            .put("quick", pick(barbers().flatMap { b -> s.activeServices(b).map { it.name } + b.str("shop_zone") }))
    }

    // ---- appointments

    get("api/mobile/appointments") { c ->
        val u = c.user
        val now = s.now()
        val list = s.appointments.values.filter { it.clientId == u.id || it.barberId == u.id }.filter { a ->
            when (val status = c.arg("status")) {
                "", "all" -> true
                "upcoming" -> a.status in StubState.BUSY && a.end.isAfter(now)
                "past", "history" -> a.status !in StubState.BUSY || !a.end.isAfter(now)
                else -> a.status == status
            }
        }.sortedByDescending { it.start }
        page(list.map { s.appointmentJson(it, u) }, "appointments", c.int("offset").coerceAtLeast(0), limit(c, 20, 1..100)).put("role", u.role)
    }

    get("api/mobile/appointments/available-slots") { c ->
        val b = barber(c.int("barber_id"))
        val service = s.services[c.int("barber_service_id")]?.takeIf { it.barberId == b.id && it.active } ?: fail("Servicio no encontrado.", 404)
        val day = date(c.arg("appointment_date")) ?: s.now().toLocalDate()
        JSONObject().put("appointment_date", day.toString()).put("slots", JSONArray(s.slots(b, service.duration, day).map { hhmm(it.hour * 60 + it.minute) }))
    }

    post("api/mobile/appointments") { c ->
        val u = c.user
        val b = barber(c.int("barber_id"))
        if (b.id == u.id || u.isStaff) fail("Esta cuenta no puede reservar con este barbero.", 403)
        val service = s.services[c.int("barber_service_id")]?.takeIf { it.barberId == b.id && it.active } ?: fail("Servicio no encontrado.", 404)
        val day = date(c.arg("appointment_date")) ?: fail("Elige una fecha.")
        val minute = s.minutes(c.arg("appointment_time")) ?: fail("Elige una hora.")
        val start = day.atStartOfDay().plusMinutes(minute.toLong())
        if (start !in s.slots(b, service.duration, day)) fail("El horario elegido ya no está disponible.", 409)
        val location = c.arg("location_type").ifBlank { "shop" }
        if (location !in setOf("shop", "home")) fail("Lugar de la cita inválido.")
        val home = JSONObject()
        if (location == "home") {
            if (!b.data.optBoolean("barber_offers_home_service")) fail("Este barbero no ofrece servicio a domicilio.")
            val address = c.arg("home_client_address").ifBlank { u.str("client_address") }.ifBlank { fail("Indica la dirección del servicio a domicilio.") }
            val km = s.distanceKm(b, c.arg("home_client_latitude").ifBlank { u.str("client_latitude") }.toDoubleOrNull(),
                c.arg("home_client_longitude").ifBlank { u.str("client_longitude") }.toDoubleOrNull())
            val base = service.data.optDouble("home_base_fee", 0.0)
            val travel = round1(if (service.data.optString("home_pricing_mode") == "per_km") base + service.data.optDouble("home_price_per_km", 0.0) * (km ?: 0.0) else base)
            home.put("home_client_address", address).put("home_base_price", service.price).put("home_travel_price", travel)
                .put("home_total_price", service.price + travel).put("home_distance_km", km ?: JSONObject.NULL)
            listOf("building_number", "floor", "unit_number").forEach { home.put("home_client_$it", c.arg("home_client_$it").ifBlank { u.str("client_$it") }) }
        }
        val a = Appointment(s.nextId(), u.id, b.id, service.id, service.name, service.price, start, start.plusMinutes(service.duration.toLong()),
            "pending", location, c.arg("notes").take(1000), home, s.now().ts())
        s.appointments[a.id] = a
        s.notify(b.id, "appointment_created", "Nueva cita", "${u.name} reservó ${service.name} el ${start.ts().take(16)}.", a.id)
        JSONObject().put("appointment", s.appointmentJson(a, u)).put("message", "Cita reservada.")
    }

    fun transition(action: String, from: Set<String>, to: String, barberOnly: Boolean, title: String, extra: (Appointment, Call) -> Unit = { _, _ -> }) =
        post("api/mobile/appointments/$action") { c ->
            val a = mine(c, c.int("appointment_id"))
            if (barberOnly && c.user.id != a.barberId) fail("Solo el barbero puede hacer esto.", 403)
            if (a.status !in from) fail("La cita está en estado ${a.status} y no admite esta acción.")
            a.status = to
            extra(a, c)
            s.notify(a.counterpart(c.user.id), "appointment_$to", title, "${a.serviceName} · ${a.start.ts().take(16)}", a.id)
            JSONObject().put("appointment", s.appointmentJson(a, c.user))
        }
    transition("confirm", setOf("pending"), "confirmed", true, "Cita confirmada")
    transition("start", setOf("confirmed"), "in_progress", true, "Cita iniciada")
    transition("complete", setOf("confirmed", "in_progress"), "completed", true, "Cita completada")
    transition("cancel", setOf("pending", "confirmed"), "cancelled", false, "Cita cancelada") { a, c ->
        a.cancelledBy = c.user.id
        a.cancellationFeeAccepted = c.bool("accept_cancellation_fee")
    }

    post("api/mobile/appointments/review") { c ->
        val a = mine(c, c.int("appointment_id"))
        val rating = c.int("rating")
        val comment = c.arg("comment")
        if (c.user.id != a.clientId) fail("Solo el cliente puede reseñar la cita.", 403)
        if (a.status != "completed") fail("Solo puedes reseñar citas completadas.")
        if (a.reviewRating != null) fail("Ya reseñaste esta cita.")
        if (rating !in 1..5) fail("La calificación debe ser de 1 a 5.")
        if (comment.length > 600) fail("El comentario admite hasta 600 caracteres.")
        a.reviewRating = rating
        a.reviewComment = comment
        a.reviewedAt = s.now().ts()
        s.notify(a.barberId, "review_received", "Nueva reseña", "${c.user.name} te calificó con $rating de 5.", a.id)
        JSONObject().put("message", "Gracias por tu reseña.")
    }

    post("api/mobile/appointments/report") { c ->
        val a = mine(c, c.int("appointment_id"))
        if (c.int("reported_user_id") != a.counterpart(c.user.id)) fail("Solo puedes reportar a la otra persona de la cita.")
        if (a.status !in StubState.REPORTABLE) fail("Esta cita todavía no admite reportes.")
        if (c.user.id in a.reportedBy) fail("Ya enviaste un reporte de esta cita.")
        a.reportedBy += c.user.id
        s.reports += Report(a.id, c.user.id, a.counterpart(c.user.id), c.arg("reason"), c.arg("details"), s.now().ts())
        s.users.values.filter { it.isStaff }.forEach { s.notify(it.id, "user_reported", "Nuevo reporte", "Cita #${a.id}: ${c.arg("reason")}", a.id) }
        JSONObject().put("message", "Reporte enviado.")
    }

    get("api/mobile/appointments/messages") { c ->
        val u = c.user
        val a = mine(c, c.int("appointment_id"))
        val all = s.chat.filter { it.appointmentId == a.id }
        all.lastOrNull()?.let { a.lastRead[u.id] = it.id }
        val other = s.users.getValue(a.counterpart(u.id))
        JSONObject().put("appointment_id", a.id).put("counterpart_name", other.name).put("counterpart_role", other.role)
            .put("can_send", a.status != "cancelled").put("translation_available", true)
            .put("messages", JSONArray(all.takeLast(limit(c, 120, 1..300)).map { s.chatJson(it, u) }))
    }

    post("api/mobile/appointments/messages") { c ->
        val u = c.user
        val a = mine(c, c.int("appointment_id"))
        val text = c.arg("message")
        if (text.isBlank()) fail("Debes escribir un mensaje.")
        if (text.length > 1000) fail("El mensaje admite hasta 1000 caracteres.")
        if (a.status == "cancelled") fail("La cita está cancelada.")
        val m = ChatMessage(s.nextId(), a.id, u.id, text, s.now().ts())
        s.chat += m
        a.lastRead[u.id] = m.id
        s.notify(a.counterpart(u.id), "chat_message", "Mensaje de ${u.name}", text.take(120), a.id)
        val event = JSONObject().put("type", "chat.appointment.updated").put("appointment_id", a.id)
            .put("data", JSONObject().put("appointment_id", a.id).put("reason", "message"))
        listOf(a.clientId, a.barberId).forEach { s.realtime(it, event) }
        JSONObject().put("message", "Mensaje enviado.").put("chat_message", s.chatJson(m, u))
    }

    post("api/mobile/appointments/messages/translate") { c ->
        val a = mine(c, c.int("appointment_id"))
        val m = s.chat.firstOrNull { it.id == c.int("message_id") && it.appointmentId == a.id } ?: fail("Mensaje no encontrado.", 404)
        val language = c.arg("target_language").lowercase().ifBlank { c.user.str("native_language") }
        JSONObject().put("translated_text", "[$language] ${m.text}").put("target_language", language)
    }

    // ---- barber services and gallery

    get("api/mobile/barber/services") { c ->
        val b = barberSelf(c)
        JSONObject().put("services", JSONArray(s.services.values.filter { it.barberId == b.id }.map(s::serviceJson)))
    }

    post("api/mobile/barber/services") { c ->
        val b = barberSelf(c)
        val id = c.int("service_id")
        if (id > 0 && s.services[id]?.barberId != b.id) fail("Servicio no encontrado.", 404)
        val duration = c.int("duration_minutes")
        val price = c.arg("price").toDoubleOrNull()?.takeIf { it >= 0 } ?: fail("Precio inválido.")
        if (c.arg("name").isBlank()) fail("Escribe el nombre del servicio.")
        if (duration !in 5..480) fail("La duración debe estar entre 5 y 480 minutos.")
        val data = JSONObject().put("name", c.arg("name")).put("description", c.arg("description")).put("duration_minutes", duration).put("price", price)
            .put("home_pricing_mode", c.arg("home_pricing_mode").ifBlank { "none" }).put("home_region_fees_json", c.arg("home_region_fees_json"))
            .put("home_base_fee", c.arg("home_base_fee").toDoubleOrNull() ?: JSONObject.NULL)
            .put("home_price_per_km", c.arg("home_price_per_km").toDoubleOrNull() ?: JSONObject.NULL)
            .put("is_active", c.arg("is_active").isBlank() || c.bool("is_active"))
        val service = Service(if (id > 0) id else s.nextId(), b.id, data)
        s.services[service.id] = service
        JSONObject().put("service", s.serviceJson(service))
    }

    get("api/mobile/barber/gallery") { c ->
        val b = barber(c.int("barber_id"))
        JSONObject().put("manage", c.session?.user?.id == b.id).put("limit", 24)
            .put("photos", JSONArray(s.photos.values.filter { it.barberId == b.id }.map { JSONObject().put("id", it.id).put("category", it.category) }))
    }

    get("api/mobile/barber/gallery/image") { c ->
        val photo = s.photos[c.int("photo_id")]?.takeIf { it.barberId == c.int("barber_id") } ?: fail("Foto no encontrada.", 404)
        val thumb = c.arg("size") == "thumb"
        JSONObject().put("webp", Base64.getEncoder().encodeToString(StubState.fit(photo.bytes, if (thumb) 40_000 else 1_000_000)))
    }

    post("api/mobile/barber/gallery") { c ->
        val b = barberSelf(c)
        when (c.arg("action")) {
            "upload" -> {
                val bytes = c.files["photo"]?.takeIf { isImage(it) && it.size <= 3 * 1024 * 1024 } ?: fail("Imagen inválida.")
                val category = c.arg("category")
                if (category !in setOf("cut", "shop")) fail("Categoría inválida.")
                if (!c.bool("consent")) fail("Confirma que puedes publicar esta foto.")
                if (s.photos.values.count { it.barberId == b.id } >= 24) fail("Tu galería ya tiene 24 fotos. Borra una para subir otra.")
                val photo = Photo(s.nextId(), b.id, category, bytes)
                s.photos[photo.id] = photo
                JSONObject().put("photo", JSONObject().put("id", photo.id).put("category", category))
            }
            "delete" -> {
                if (c.int("barber_id") != b.id) fail("Solo puedes borrar fotos de tu galería.", 403)
                val photo = s.photos[c.int("photo_id")]?.takeIf { it.barberId == b.id } ?: fail("Foto no encontrada.", 404)
                s.photos.remove(photo.id)
                JSONObject()
            }
            else -> fail("Acción desconocida.")
        }
    }

    // ---- payments: PayPal links only; nothing is charged or marked paid

    get("api/mobile/payments/overview") { c ->
        val u = c.user
        val list = s.appointments.values.filter { it.clientId == u.id || it.barberId == u.id }.sortedByDescending { it.start }
        val open = list.filter { it.status != "cancelled" }
        val items = list.map { a ->
            JSONObject().put("appointment_id", a.id).put("appointment_status", a.status).put("start_time", a.start.ts()).put("service_name", a.serviceName)
                .put("counterpart_name", s.users[a.counterpart(u.id)]?.name.orEmpty()).put("payment_status", "pending").put("payment_status_label", "Pendiente")
                .put("payment_amount_total", a.total).put("payment_barber_amount", a.total).put("payment_currency", "dop")
                .put("payment_can_pay", u.id == a.clientId && a.status in StubState.PAYABLE)
        }
        JSONObject().put("items", JSONArray(items))
            .put("payment_profile", JSONObject().put("has_saved_payment_method", false).put("payouts_ready", false)
                .put("seller_link_status", u.str("seller_link_status").ifBlank { "unlinked" }))
            .put("summary", JSONObject().put("total", open.sumOf { it.total }).put("barber_amount", open.sumOf { it.total })
                .put("paid_count", 0).put("pending_count", open.size).put("currency", "dop"))
            .put("paypal", JSONObject().put("provider", "paypal").put("sandbox", false).put("checkout_enabled", true)
                .put("vault_enabled", true).put("seller_onboarding_enabled", u.role == "barber"))
    }

    fun paypalToken() = "STUB" + hex(8).uppercase()

    post("api/mobile/payments/setup-method") { c ->
        c.user
        val token = paypalToken()
        JSONObject().put("checkout_url", "https://www.paypal.com/checkoutnow?token=$token").put("checkout_session_id", token)
    }

    post("api/mobile/payments/connect/onboarding") { c ->
        val b = barberSelf(c)
        val token = paypalToken()
        b.data.put("seller_link_status", "pending")
        JSONObject().put("onboarding_url", "https://www.paypal.com/bizsignup/partner/entry?referralToken=$token").put("connect_account_id", token)
    }

    get("api/mobile/payments/connect/dashboard") { c ->
        barberSelf(c)
        JSONObject().put("dashboard_url", "https://www.paypal.com/businessmanage/account/summary")
    }

    post("api/mobile/payments/appointments/checkout") { c ->
        val a = mine(c, c.int("appointment_id"))
        if (c.user.id != a.clientId || a.status !in StubState.PAYABLE) fail("Esta cita no se puede pagar.")
        val token = paypalToken()
        JSONObject().put("checkout_url", "https://www.paypal.com/checkoutnow?token=$token").put("checkout_session_id", token)
            .put("amount", a.total).put("currency", "dop")
    }

    // ---- notifications

    get("api/mobile/notifications") { c ->
        val mine = s.notifications.filter { it.userId == c.user.id }.sortedByDescending { it.id }
        page(mine.map(s::notificationJson), "notifications", c.int("offset").coerceAtLeast(0), limit(c, 20, 1..200))
            .put("unread_count", mine.count { it.readAt.isBlank() })
    }

    post("api/mobile/notifications/read") { c ->
        val unread = s.notifications.filter { it.userId == c.user.id && it.readAt.isBlank() }
        unread.forEach { it.readAt = s.now().ts() }
        JSONObject().put("read_count", unread.size)
    }

    // ---- support cases (analysts and admins see every case)

    fun supportCase(c: Call, id: Int) = s.cases[id]?.takeIf { c.user.isStaff || it.requesterId == c.user.id } ?: fail("Caso no encontrado.", 404)
    fun supportEvent(case: SupportCase, reason: String) {
        val event = JSONObject().put("type", "support.case.updated").put("case_id", case.id).put("data", JSONObject().put("case_id", case.id).put("reason", reason))
        val staff = case.analystId?.let { listOf(it) } ?: s.users.values.filter { it.isStaff }.map { it.id }
        (staff + case.requesterId).distinct().forEach { s.realtime(it, event) }
    }

    get("api/mobile/support/cases") { c ->
        val status = c.arg("status").ifBlank { "all" }
        val list = s.cases.values.filter { (c.user.isStaff || it.requesterId == c.user.id) && (status == "all" || it.status == status) }.sortedByDescending { it.updatedAt }
        page(list.map(s::caseJson), "cases", c.int("offset").coerceAtLeast(0), limit(c, 20, 20..300))
    }

    post("api/mobile/support/cases") { c ->
        val u = c.user
        val subject = c.arg("subject")
        val message = c.arg("message")
        if (subject.isBlank()) fail("Escribe el asunto.")
        if (message.isBlank()) fail("Escribe tu mensaje.")
        if (subject.length > 150 || message.length > 4000) fail("El asunto o el mensaje es demasiado largo.")
        if (c.int("appointment_id") > 0) mine(c, c.int("appointment_id"))
        val now = s.now().ts()
        val case = SupportCase(s.nextId(), u.id, null, subject, c.arg("category").ifBlank { "general" }, c.arg("priority").ifBlank { "medium" },
            "open", c.int("appointment_id"), c.arg("request_origin").ifBlank { "support" }, now)
        s.cases[case.id] = case
        s.supportMessages += SupportMessage(s.nextId(), case.id, u.id, message, now)
        s.users.values.filter { it.isStaff }.forEach { s.notify(it.id, "support_case_created", "Nuevo caso de soporte", "#${case.id}: $subject", caseId = case.id) }
        supportEvent(case, "created")
        JSONObject().put("case", s.caseJson(case))
    }

    get("api/mobile/support/messages") { c ->
        val case = supportCase(c, c.int("case_id"))
        val before = c.int("before_id")
        val all = s.supportMessages.filter { it.caseId == case.id && (before <= 0 || it.id < before) }
        val part = all.takeLast(limit(c, 20, 20..800))
        val more = all.size > part.size
        JSONObject().put("case", s.caseJson(case)).put("messages", JSONArray(part.map { s.supportMessageJson(it, c.user) }))
            .put("has_more", more).put("next_before_id", if (more) part.first().id else 0)
    }

    post("api/mobile/support/messages") { c ->
        val u = c.user
        val case = supportCase(c, c.int("case_id"))
        val text = c.arg("message")
        if (case.status == "closed") fail("El caso está cerrado.")
        if (text.isBlank()) fail("Escribe tu mensaje.")
        if (text.length > 4000) fail("El mensaje es demasiado largo.")
        if (u.isStaff && case.analystId == null) case.analystId = u.id
        case.updatedAt = s.now().ts()
        s.supportMessages += SupportMessage(s.nextId(), case.id, u.id, text, case.updatedAt)
        val recipients = if (u.isStaff) listOf(case.requesterId) else case.analystId?.let { listOf(it) } ?: s.users.values.filter { it.isStaff }.map { it.id }
        recipients.filter { it != u.id }.forEach { s.notify(it, "support_message", "Caso #${case.id}: ${case.subject}", text.take(120), caseId = case.id) }
        supportEvent(case, "message")
        JSONObject().put("case", s.caseJson(case))
    }
}
