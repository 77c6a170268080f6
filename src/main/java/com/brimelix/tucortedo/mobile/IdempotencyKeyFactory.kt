/*
 * Builds prefixed keys from 16 SecureRandom bytes and checks a key's length and characters.
 */
package com.brimelix.tucortedo.mobile

import java.security.SecureRandom
import java.util.Locale

object IdempotencyKeyFactory {
  private const val HEX = "0123456789abcdef"
  private val random = SecureRandom()

  fun create(prefix: String = "android"): String {
    // For example, " My App! " becomes "my-app"; blank input falls back to "android".
    val safePrefix = prefix
      .trim()
      .lowercase(Locale.ROOT)
      .replace(Regex("[^a-z0-9._:-]"), "-")
      .trim('-')
      .ifBlank { "android" }
      .take(24)

    val bytes = ByteArray(16)
    random.nextBytes(bytes)
    // Each byte gives two lowercase hex digits, making a 32-character suffix.
    val suffix = buildString(bytes.size * 2) {
      bytes.forEach { byte ->
        val value = byte.toInt() and 0xff
        append(HEX[value ushr 4])
        append(HEX[value and 0x0f])
      }
    }
    return "$safePrefix-$suffix"
  }

  fun isValid(value: String): Boolean {
    val normalized = value.trim()
    // Generated keys are 34 to 57 characters long, so they pass.
    return normalized.length in 16..128 && normalized.matches(Regex("^[A-Za-z0-9._:-]+$"))
  }
}
