/*
 * Texts of the native account form (registration and password recovery), looked up by key. Each
 * key holds its Spanish text, the app's base language; localizeFeedback turns it into the UI
 * language where the copy catalogue holds the sentence. A key the table lacks, such as a server
 * message, is shown as it is, localized the same way.
 */
package com.brimelix.tucortedo

private val NATIVE_ACCOUNT_TEXTS = mapOf(
    "register_title" to "Nueva cuenta",
    "reset_title" to "Recuperar contraseña",
    "reset_help" to "Escribe el correo de tu cuenta y te enviaremos un enlace para elegir una contraseña nueva.",
    "step" to "Paso",
    "back" to "Volver",
    "previous" to "Anterior",
    "next" to "Siguiente",
    "required_fields" to "Completa los campos obligatorios para continuar.",
    "create_account" to "Crear cuenta",
    "send_reset_link" to "Enviar enlace",
    "auth_verify_email" to "Te enviamos un correo para verificar tu cuenta.",
    "auth_error" to "No fue posible completar la solicitud.",
    "section_account" to "Tipo de cuenta",
    "role_client" to "Perfil de cliente",
    "role_barber" to "Perfil de barbero",
    "native_language" to "Idioma nativo",
    "secondary_language" to "Idioma secundario (opcional)",
    "home_service" to "Ofrezco servicio a domicilio",
    "section_personal" to "Perfil básico",
    "section_address" to "Dirección y ubicación",
    "section_shop" to "Tu local",
    "section_credentials" to "Acceso a tu cuenta",
    "first_name" to "Nombre",
    "middle_name" to "Segundo nombre (opcional)",
    "last_name" to "Apellido",
    "email" to "Email (login)",
    "phone" to "Teléfono",
    "password" to "Contraseña",
    "password_confirm" to "Confirmar contraseña",
    "client_country" to "País",
    "client_state" to "Estado / Provincia",
    "client_city" to "Ciudad",
    "client_address" to "Dirección del usuario",
    "shop_name" to "Nombre del local",
    "shop_country" to "País del local",
    "shop_state" to "Estado / Provincia",
    "shop_city" to "Ciudad del local",
    "shop_address" to "Dirección del local",
    "map_pick" to "Abrir en mapa",
    "map_title" to "Elige la ubicación",
    "section_schedule" to "Horario por día",
    "schedule_help" to "Configura días y horarios individualmente. Ejemplo: semana 8:00-17:00 y fines 8:00-15:00.",
    "schedule_required" to "Activa al menos un día con una hora de inicio anterior a la de fin.",
    "start" to "Inicio",
    "end" to "Fin",
    "section_consent" to "Documentos legales",
    "profile_photo" to "Foto de perfil",
    "selected" to "seleccionada",
    "accept_terms" to "Acepto los Términos y condiciones",
    "accept_privacy" to "Acepto la Política de privacidad",
    "accept_cookies" to "Acepto la Política de cookies",
    "view" to "Abrir",
)

internal fun nativeAccountText(language: String, key: String): String =
    localizeFeedback(language, NATIVE_ACCOUNT_TEXTS[key] ?: key)

internal fun translate(language: String, key: String): String = nativeAccountText(language, key)

// A failure's message as the status key: the server's own text, or the generic error when blank.
internal fun String.messageKey(): String = trim().ifBlank { "auth_error" }
