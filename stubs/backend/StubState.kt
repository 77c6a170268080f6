/*
 * Stand-in for the booking backend's data store and its outside services (the server behind
 * MobileApiClient). Holds in memory the users, barbers with their services and schedules,
 * appointments with chat, reviews and reports, notifications, support cases, gallery photos,
 * sessions and the security log, loaded from stubs/backend/seed.json. Mail, SMS and push are not
 * sent: they go to the log `outbox` (and stdout), where tests read codes and links. Renders the
 * JSON objects of ../shared/notes/api.md §2 from that state.
 */
package com.brimelix.tucortedo.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun LocalDateTime.ts(): String = format(TS)
internal fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
internal fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()
internal fun round1(v: Double) = (v * 10).roundToInt() / 10.0
private val random = SecureRandom()
internal fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
internal fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

/** A request the stand-in refuses: the HTTP status and the `error` text of the JSON reply. */
class Fail(val status: Int, message: String, val extra: JSONObject? = null) : Exception(message)
fun fail(message: String, status: Int = 422, extra: JSONObject? = null): Nothing = throw Fail(status, message, extra)

/** A user; `data` holds the plain fields of the user object of api.md §2 under their own names. */
class User(val id: Int, var password: String, val data: JSONObject) {
    val role: String get() = data.optString("role", "client")
    val email: String get() = data.optString("email")
    fun str(key: String): String = data.optString(key, "")
    val name get() = listOf("first_name", "middle_name", "last_name").map(::str).filter { it.isNotBlank() }.joinToString(" ")
    val isStaff get() = role == "analyst" || role == "admin"
    var photo: ByteArray? = null
    var photoVersion = 0
    val ref: String = sha256("tucortedo-profile:$id").joinToString("") { "%02x".format(it) }.take(32)
    var pendingEmail = ""
    var emailCode = ""
    var emailCodeExpires: LocalDateTime? = null
    var phoneCode = ""
    var phoneCodeSentAt: LocalDateTime? = null
    var resetToken = ""
    val pushTokens = mutableMapOf<String, JSONObject>()
}

class Service(val id: Int, val barberId: Int, val data: JSONObject) {
    val name: String get() = data.optString("name")
    val duration: Int get() = data.optInt("duration_minutes", 30)
    val price: Double get() = data.optDouble("price", 0.0)
    val active: Boolean get() = data.optBoolean("is_active", true)
}

class Appointment(
    val id: Int, val clientId: Int, val barberId: Int, val serviceId: Int, val serviceName: String, val price: Double,
    val start: LocalDateTime, val end: LocalDateTime, var status: String, val locationType: String, val notes: String,
    val home: JSONObject, val createdAt: String,
) {
    var reviewRating: Int? = null
    var reviewComment = ""
    var reviewedAt = ""
    val reportedBy = mutableSetOf<Int>()
    val lastRead = mutableMapOf<Int, Int>()
    var cancelledBy = 0
    var cancellationFeeAccepted = false
    fun counterpart(userId: Int) = if (userId == clientId) barberId else clientId
    val total get() = price + home.optDouble("home_travel_price", 0.0).let { if (it.isNaN()) 0.0 else it }
}

class ChatMessage(val id: Int, val appointmentId: Int, val senderId: Int, val text: String, val createdAt: String)
class Notification(
    val id: Int, val userId: Int, val type: String, val title: String, val message: String,
    val appointmentId: Int, val caseId: Int, val icon: String, val createdAt: String,
) { var readAt = "" }
class SupportCase(
    val id: Int, val requesterId: Int, var analystId: Int?, val subject: String, val category: String, val priority: String,
    var status: String, val appointmentId: Int, val origin: String, val createdAt: String,
) { var updatedAt = createdAt; var closedAt = "" }
class SupportMessage(val id: Int, val caseId: Int, val senderId: Int, val text: String, val createdAt: String)
class Session(val id: Int, val token: String, var user: User?, val csrf: String, val realtimeToken: String, val createdAt: String) {
    var lastSeenAt = createdAt
    var ip = ""
    var userAgent = ""
    var revoked = false
    var grant: Grant? = null
}
/** What a provider sign-in proved about a person who has no account yet (registration_grant). */
class Grant(val token: String, val provider: String, val email: String)
class BrowserTicket(val ticket: String, val challenge: String, val hintEmail: String) { var confirmedEmail = "" }
class Photo(val id: Int, val barberId: Int, val category: String, val bytes: ByteArray)
/** One message that mail, SMS or push would have delivered; `code` holds the code or link it carries. */
class OutboxEntry(val channel: String, val to: String, val subject: String, val body: String, val code: String = "")
class Activity(val userId: Int, val type: String, val description: String, val ip: String, val ua: String, val createdAt: String)
class Report(val appointmentId: Int, val reporterId: Int, val reportedUserId: Int, val reason: String, val details: String, val createdAt: String)

class StubState(seed: JSONObject) {
    val zone: ZoneId = ZoneId.of(seed.optString("timezone", "America/Santo_Domingo"))
    val legalVersion: String = seed.optString("legal_version", "1")
    val onboardingVersion: String = seed.optString("onboarding_version", "1")
    val users = linkedMapOf<Int, User>()
    val services = linkedMapOf<Int, Service>()
    val appointments = linkedMapOf<Int, Appointment>()
    val chat = mutableListOf<ChatMessage>()
    val notifications = mutableListOf<Notification>()
    val cases = linkedMapOf<Int, SupportCase>()
    val supportMessages = mutableListOf<SupportMessage>()
    val sessions = linkedMapOf<String, Session>()
    val grants = mutableMapOf<String, Grant>()
    val tickets = mutableMapOf<String, BrowserTicket>()
    val photos = linkedMapOf<Int, Photo>()
    val activity = mutableListOf<Activity>()
    val reports = mutableListOf<Report>()
    val places: List<JSONObject> = seed.optJSONArray("places").objects()
    val countries: List<JSONObject> = seed.optJSONArray("countries").objects()
    /** Mail, SMS and push the stand-in would have sent, oldest first. */
    val outbox = CopyOnWriteArrayList<OutboxEntry>()
    /** Set by the server: sends a realtime event to every socket of a user, and the revocation to a session's sockets. */
    var realtime: (Int, JSONObject) -> Unit = { _, _ -> }
    var revoked: (Session) -> Unit = {}
    var baseUrl = ""
    private var seq = 1000

    fun nextId() = ++seq

    fun openSession(user: User?, userAgent: String): Session {
        val session = Session(nextId(), hex(32), user, hex(32), hex(32), now().ts())
        session.ip = "127.0.0.1"
        session.userAgent = userAgent
        sessions[session.token] = session
        return session
    }
    fun now(): LocalDateTime = LocalDateTime.now(zone).withNano(0)

    init {
        for (o in seed.optJSONArray("users").objects()) {
            val data = JSONObject(o.toString())
            listOf("password", "services", "photo_color").forEach { data.remove(it) }
            data.optJSONObject("availability_schedule")?.let { data.put("availability_schedule", it.toString()) }
            val u = User(o.getInt("id"), o.optString("password"), data)
            if (u.str("legal_consented_at").isNotBlank()) {
                for (doc in listOf("terms", "privacy", "cookies")) {
                    data.put("legal_${doc}_version", legalVersion).put("${doc}_accepted_at", u.str("legal_consented_at"))
                }
            }
            if (u.str("onboarding_completed_at").isNotBlank()) data.put("onboarding_version", onboardingVersion)
            o.optString("photo_color").takeIf { it.isNotBlank() }?.let { u.photo = png(it, 256, portrait = true) }
            users[u.id] = u
            for (s in o.optJSONArray("services").objects()) services[s.getInt("id")] = Service(s.getInt("id"), u.id, s)
        }
        for (o in seed.optJSONArray("appointments").objects()) {
            val service = services.getValue(o.getInt("service_id"))
            val start = LocalDateTime.parse(o.getString("start"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            val a = Appointment(o.getInt("id"), o.getInt("client_id"), o.getInt("barber_id"), service.id, service.name, service.price,
                start, start.plusMinutes(service.duration.toLong()), o.optString("status", "pending"), "shop", "", JSONObject(), start.minusDays(2).ts())
            if (o.has("review_rating")) {
                a.reviewRating = o.getInt("review_rating"); a.reviewComment = o.optString("review_comment"); a.reviewedAt = a.end.ts()
            }
            appointments[a.id] = a
        }
        for (o in seed.optJSONArray("support_cases").objects()) {
            val c = SupportCase(o.getInt("id"), o.getInt("requester_id"), o.optInt("analyst_id").takeIf { it > 0 }, o.optString("subject"),
                o.optString("category", "general"), o.optString("priority", "medium"), o.optString("status", "open"), 0, "support", o.optString("created_at"))
            for (m in o.optJSONArray("messages").objects()) {
                supportMessages += SupportMessage(nextId(), c.id, m.getInt("sender_id"), m.getString("message"), m.getString("created_at"))
                c.updatedAt = m.getString("created_at")
            }
            cases[c.id] = c
        }
        for (o in seed.optJSONArray("gallery").objects()) {
            val id = nextId()
            photos[id] = Photo(id, o.getInt("barber_id"), o.getString("category"), png(o.getString("color"), 640, portrait = false))
        }
    }

    // ---- outside services: mail, SMS and push write to the outbox; notifications and the security log

    fun send(channel: String, to: String, subject: String, body: String, code: String = "") {
        outbox += OutboxEntry(channel, to, subject, body, code)
        println("[stand-in $channel] to=$to | $subject | $body")
    }

    fun notify(userId: Int, type: String, title: String, message: String, appointmentId: Int = 0, caseId: Int = 0) {
        val icon = when { caseId > 0 -> "support"; type.startsWith("chat") -> "chat"; else -> "calendar" }
        notifications += Notification(nextId(), userId, type, title, message, appointmentId, caseId, icon, now().ts())
        users[userId]?.pushTokens?.keys?.forEach { send("push", it, title, message) }
    }

    fun log(userId: Int, type: String, description: String, session: Session?) {
        activity += Activity(userId, type, description, session?.ip.orEmpty(), session?.userAgent.orEmpty(), now().ts())
    }

    // ---- schedules and slots (day 1 = Monday .. 7 = Sunday; times as minutes of the day)

    private val dayNames = mapOf("mon" to 1, "lun" to 1, "tue" to 2, "mar" to 2, "wed" to 3, "mie" to 3, "thu" to 4, "jue" to 4,
        "fri" to 5, "vie" to 5, "sat" to 6, "sab" to 6, "sun" to 7, "dom" to 7)
    private fun dayNumber(raw: String): Int? = norm(raw).let { t -> t.toIntOrNull()?.let { if (it == 0) 7 else it.takeIf { d -> d in 1..7 } } ?: dayNames[t.take(3)] }
    fun minutes(raw: String): Int? = Regex("^(\\d{1,2}):(\\d{2})").find(raw.trim())?.destructured?.let { (h, m) -> (h.toInt() * 60 + m.toInt()).takeIf { h.toInt() < 24 && m.toInt() < 60 } }

    /**
     * Reads a weekly schedule: a JSON object keyed by day ({"1":{"enabled":true,"start":"09:00","end":"18:00"}}),
     * a JSON array of {day, start, end, enabled}, or else the start/end hours on the listed working days.
     */
    fun parseSchedule(schedule: String, start: String, end: String, workingDays: String): Map<Int, Pair<Int, Int>> {
        val out = sortedMapOf<Int, Pair<Int, Int>>()
        fun add(day: Int?, o: JSONObject) {
            val s = minutes(o.optString("start", o.optString("from")))
            val e = minutes(o.optString("end", o.optString("to")))
            if (day != null && o.optBoolean("enabled", true) && s != null && e != null && e > s) out[day] = s to e
        }
        when (val json = runCatching { JSONTokener(schedule).nextValue() }.getOrNull()) {
            is JSONObject -> json.keys().forEach { k -> json.optJSONObject(k)?.let { add(dayNumber(k), it) } }
            is JSONArray -> json.objects().forEach { add(dayNumber(it.optString("day", it.optString("weekday", it.optString("day_of_week")))), it) }
        }
        val s = minutes(start)
        val e = minutes(end)
        if (out.isEmpty() && s != null && e != null && e > s) workingDays.split(',', ' ', ';', '|').mapNotNull(::dayNumber).forEach { out[it] = s to e }
        return out
    }

    fun scheduleJson(schedule: Map<Int, Pair<Int, Int>>): String = JSONObject().apply {
        schedule.forEach { (day, hours) -> put(day.toString(), JSONObject().put("enabled", true).put("start", hhmm(hours.first)).put("end", hhmm(hours.second))) }
    }.toString()

    fun schedule(b: User) = parseSchedule(b.str("availability_schedule"), b.str("availability_start"), b.str("availability_end"), b.str("working_days"))

    /** Free start times of a service on a date: every 30 minutes inside the day's hours, not past, not overlapping a booking. */
    fun slots(b: User, duration: Int, date: LocalDate): List<LocalDateTime> {
        val (open, close) = schedule(b)[date.dayOfWeek.value] ?: return emptyList()
        val busy = appointments.values.filter { it.barberId == b.id && it.status in BUSY && it.start.toLocalDate() == date }
        val earliest = now().plusMinutes(30)
        return (open..(close - duration) step 30).map { date.atStartOfDay().plusMinutes(it.toLong()) }
            .filter { s -> !s.isBefore(earliest) && busy.none { s.isBefore(it.end) && it.start.isBefore(s.plusMinutes(duration.toLong())) } }
    }

    fun activeServices(b: User) = services.values.filter { it.barberId == b.id && it.active }

    fun nextAvailable(b: User): LocalDateTime? {
        val duration = activeServices(b).minOfOrNull { it.duration } ?: return null
        return (0L..13L).firstNotNullOfOrNull { slots(b, duration, now().toLocalDate().plusDays(it)).firstOrNull() }
    }

    fun distanceKm(b: User, lat: Double?, lon: Double?): Double? {
        val bl = b.str("shop_latitude").toDoubleOrNull()
        val bo = b.str("shop_longitude").toDoubleOrNull()
        if (lat == null || lon == null || bl == null || bo == null) return null
        val r = Math.toRadians(1.0)
        val h = sin((bl - lat) * r / 2).pow(2) + cos(lat * r) * cos(bl * r) * sin((bo - lon) * r / 2).pow(2)
        return round1(2 * 6371.0 * asin(sqrt(h)))
    }

    // ---- JSON objects of api.md §2

    fun photoPath(u: User) = if (u.photo == null) "" else "/media/profile/${u.id}?v=${u.photoVersion}"

    fun userJson(u: User): JSONObject {
        val o = JSONObject(u.data.toString())
        o.put("id", u.id).put("name", u.name).put("role", u.role).put("profile_photo_path", photoPath(u)).put("public_profile_ref", u.ref)
            .put("has_saved_payment_method", false)
            .put("requires_legal_consent", !u.isStaff && (u.str("legal_terms_version") != legalVersion || u.str("legal_privacy_version") != legalVersion))
            .put("requires_onboarding", !u.isStaff && u.str("onboarding_completed_at").isBlank())
        return o
    }

    fun serviceJson(s: Service): JSONObject = JSONObject(s.data.toString()).put("id", s.id).put("barber_id", s.barberId)
        .put("home_pricing_mode", s.data.optString("home_pricing_mode", "none")).put("is_active", s.active)
        .put("home_base_fee", s.data.opt("home_base_fee") ?: JSONObject.NULL).put("home_price_per_km", s.data.opt("home_price_per_km") ?: JSONObject.NULL)
        .put("home_region_fees_json", s.data.optString("home_region_fees_json", ""))

    fun reviewJson(a: Appointment): JSONObject = JSONObject().put("rating", a.reviewRating).put("comment", a.reviewComment)
        .put("service_name", a.serviceName).put("client_name", users[a.clientId]?.let { "${it.str("first_name")} ${it.str("last_name").take(1)}." }.orEmpty())
        .put("created_at", a.reviewedAt).put("updated_at", a.reviewedAt)

    fun barberJson(b: User, lat: Double? = null, lon: Double? = null): JSONObject {
        val active = activeServices(b)
        val reviewed = appointments.values.filter { it.barberId == b.id && it.reviewRating != null }.sortedByDescending { it.reviewedAt }
        val rating = if (reviewed.isEmpty()) 0.0 else round1(reviewed.map { it.reviewRating!! }.average())
        val now = now()
        val hours = schedule(b)
        val today = hours[now.dayOfWeek.value]
        val minute = now.hour * 60 + now.minute
        val next = nextAvailable(b)
        val badges = JSONArray()
        if (reviewed.isNotEmpty() && rating >= 4.5) badges.put(JSONObject().put("id", "top_rated").put("label", "Mejor valorado").put("detail", "$rating de 5 (${reviewed.size} reseñas)"))
        if (b.data.optBoolean("barber_offers_home_service")) badges.put(JSONObject().put("id", "home_service").put("label", "Servicio a domicilio").put("detail", "Va a tu dirección"))
        if (b.str("phone_verified_at").isNotBlank()) badges.put(JSONObject().put("id", "verified_phone").put("label", "Teléfono verificado").put("detail", ""))
        val o = JSONObject().put("id", b.id).put("full_name", b.name).put("phone", b.str("phone")).put("profile_photo_path", photoPath(b))
        listOf("shop_name", "shop_address", "shop_zone", "shop_latitude", "shop_longitude", "experience_label", "bio").forEach { o.put(it, b.str(it)) }
        return o.put("barber_offers_home_service", b.data.optBoolean("barber_offers_home_service"))
            .put("base_rate", b.data.optDouble("base_rate").takeIf { !it.isNaN() } ?: active.minOfOrNull { it.price } ?: 0.0)
            .put("barber_rating", rating).put("barber_rating_count", reviewed.size).put("services_count", active.size).put("badges", badges)
            .put("reviews_top", JSONArray(reviewed.sortedByDescending { it.reviewRating }.take(3).map(::reviewJson)))
            .put("reviews", JSONArray(reviewed.take(20).map(::reviewJson)))
            .put("availability_start", today?.let { hhmm(it.first) } ?: b.str("availability_start"))
            .put("availability_end", today?.let { hhmm(it.second) } ?: b.str("availability_end"))
            .put("next_available_at", next?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) ?: "")
            .put("schedule_state", when { hours.isEmpty() -> "unknown"; today != null && minute >= today.first && minute < today.second -> "open"; else -> "closed" })
            .put("estimated_wait_minutes", next?.takeIf { it.toLocalDate() == now.toLocalDate() }?.let { Duration.between(now, it).toMinutes() } ?: JSONObject.NULL)
            .put("highly_rated", reviewed.isNotEmpty() && rating >= 4.5)
            .put("distance_km", distanceKm(b, lat, lon) ?: JSONObject.NULL)
            .put("services", JSONArray(active.map(::serviceJson))).put("public_profile_ref", b.ref).put("has_portrait", b.photo != null)
            .put("establishment_type", b.str("establishment_type").ifBlank { "barber" })
    }

    fun appointmentJson(a: Appointment, viewer: User): JSONObject {
        val client = users.getValue(a.clientId)
        val barber = users.getValue(a.barberId)
        val isClient = viewer.id == a.clientId
        val isBarber = viewer.id == a.barberId
        val unread = chat.count { it.appointmentId == a.id && it.senderId != viewer.id && it.id > (a.lastRead[viewer.id] ?: 0) }
        return JSONObject(a.home.toString()).put("id", a.id).put("client_id", a.clientId).put("barber_id", a.barberId)
            .put("barber_service_id", a.serviceId).put("start_time", a.start.ts()).put("end_time", a.end.ts()).put("status", a.status)
            .put("location_type", a.locationType).put("notes", a.notes).put("service_name", a.serviceName).put("price", a.price)
            .put("barber_name", barber.name).put("client_name", client.name).put("client_phone", client.str("phone"))
            .put("review_rating", a.reviewRating ?: JSONObject.NULL).put("review_comment", a.reviewComment)
            .put("can_review", isClient && a.status == "completed" && a.reviewRating == null)
            .put("can_report", a.status in REPORTABLE && viewer.id !in a.reportedBy).put("reported_user_id", a.counterpart(viewer.id))
            .put("unread_message_count", unread)
            .put("payment_status", "pending").put("payment_status_label", "Pendiente").put("payment_amount_total", a.total)
            .put("payment_barber_amount", a.total).put("payment_currency", "dop").put("payment_can_pay", isClient && a.status in PAYABLE)
            .put("can_confirm", isBarber && a.status == "pending").put("can_start", isBarber && a.status == "confirmed")
    }

    fun chatJson(m: ChatMessage, viewer: User): JSONObject {
        val sender = users[m.senderId]
        return JSONObject().put("id", m.id).put("appointment_id", m.appointmentId).put("sender_id", m.senderId)
            .put("sender_name", sender?.name.orEmpty()).put("sender_role", sender?.role.orEmpty())
            .put("sender_profile_photo_path", sender?.let(::photoPath).orEmpty()).put("message", m.text).put("created_at", m.createdAt)
            .put("is_mine", m.senderId == viewer.id)
    }

    fun notificationJson(n: Notification): JSONObject = JSONObject().put("id", n.id).put("appointment_id", n.appointmentId)
        .put("support_case_id", n.caseId).put("channel", "in_app").put("type", n.type).put("title", n.title).put("message", n.message)
        .put("scheduled_at", "").put("sent_at", n.createdAt).put("status", "sent").put("created_at", n.createdAt).put("read_at", n.readAt)
        .put("is_read", n.readAt.isNotBlank()).put("icon_key", n.icon)

    fun caseJson(c: SupportCase): JSONObject {
        val requester = users[c.requesterId]
        val last = supportMessages.lastOrNull { it.caseId == c.id }
        return JSONObject().put("id", c.id).put("requester_user_id", c.requesterId).put("assigned_analyst_user_id", c.analystId ?: JSONObject.NULL)
            .put("subject", c.subject).put("category", c.category).put("priority", c.priority).put("status", c.status)
            .put("requester_name", requester?.name.orEmpty()).put("requester_email", requester?.email.orEmpty()).put("requester_role", requester?.role.orEmpty())
            .put("assigned_analyst_name", c.analystId?.let { users[it]?.name }.orEmpty())
            .put("last_message_preview", last?.text?.take(120).orEmpty()).put("last_message_sender_role", last?.let { senderRole(it) }.orEmpty())
            .put("last_message_created_at", last?.createdAt.orEmpty()).put("last_message_at", last?.createdAt.orEmpty())
            .put("closed_at", c.closedAt).put("created_at", c.createdAt).put("updated_at", c.updatedAt)
            .put("appointment_id", c.appointmentId).put("request_origin", c.origin)
    }

    private fun senderRole(m: SupportMessage) = if (users[m.senderId]?.isStaff == true) "analyst" else "requester"

    fun supportMessageJson(m: SupportMessage, viewer: User): JSONObject {
        val sender = users[m.senderId]
        return JSONObject().put("id", m.id).put("support_case_id", m.caseId).put("sender_user_id", m.senderId).put("sender_role", senderRole(m))
            .put("sender_name", sender?.name.orEmpty()).put("sender_account_role", sender?.role.orEmpty())
            .put("sender_profile_photo_path", sender?.let(::photoPath).orEmpty()).put("message", m.text).put("created_at", m.createdAt)
            .put("is_mine", m.senderId == viewer.id)
    }

    companion object {
        init { System.setProperty("java.awt.headless", "true") }
        val BUSY = setOf("pending", "confirmed", "in_progress")
        val REPORTABLE = setOf("confirmed", "in_progress", "completed", "cancelled")
        val PAYABLE = setOf("pending", "confirmed", "in_progress", "completed")

        /** A plain picture drawn in code: a colour field with a lighter disc (portraits) or stripes (gallery). */
        fun png(color: String, size: Int, portrait: Boolean): ByteArray {
            val base = Color.decode(color)
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = base
            g.fillRect(0, 0, size, size)
            g.color = base.brighter()
            if (portrait) g.fillOval(size / 4, size / 6, size / 2, size / 2) else for (x in 0 until size step size / 8) g.fillRect(x, 0, size / 16, size)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** The image made smaller (as JPEG) until it takes at most maxBytes; unreadable images stay as they are. */
        fun fit(bytes: ByteArray, maxBytes: Int): ByteArray {
            var out = bytes
            val source = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return bytes
            var scale = 1.0
            while (out.size > maxBytes && scale > 0.02) {
                scale *= 0.7
                val w = (source.width * scale).toInt().coerceAtLeast(1)
                val h = (source.height * scale).toInt().coerceAtLeast(1)
                val small = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                small.createGraphics().apply { drawImage(source.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
                out = ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray()
            }
            return out
        }
    }
}
