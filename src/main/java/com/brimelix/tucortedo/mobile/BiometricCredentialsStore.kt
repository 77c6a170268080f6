/*
 * Keeps only a biometric-login flag in private preferences, and removes leftover credential
 * entries and legacy Keystore keys. Construction purges this material at once. Setting the flag
 * clears the entries again, and disabling it also deletes the keys. The deprecated password
 * methods store nothing: saving sets the flag, and loading returns null.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import java.security.KeyStore

class BiometricCredentialsStore(context: Context) {
  private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  init {
    // This runs on every construction, so stale entries are gone before any other call.
    purgeLegacyCredentialMaterial()
  }

  fun isBiometricLoginEnabled(): Boolean = preferences.getBoolean(KEY_BIOMETRIC_ENABLED, false)

  fun setBiometricLoginEnabled(enabled: Boolean) {
    // Both entries are removed in one apply, whichever value is set.
    preferences
      .edit()
      .putBoolean(KEY_BIOMETRIC_ENABLED, enabled)
      .remove(KEY_CREDENTIALS_IV)
      .remove(KEY_CREDENTIALS_DATA)
      .apply()
    if (!enabled) deleteLegacyKey()
  }

  /**
   * Mirrors the flag, since no credentials are kept.
   */
  fun hasStoredCredentials(): Boolean = isBiometricLoginEnabled()

  @Deprecated("Passwords must not be persisted for biometric login")
  fun saveCredentials(email: String, password: String): Boolean {
    // Only the email is trimmed; the password is checked but never written.
    if (email.trim().isBlank() || password.isBlank()) return false
    setBiometricLoginEnabled(true)
    return true
  }

  @Deprecated("Biometric login resumes a secure persisted session instead")
  fun loadCredentials(): Pair<String, String>? = null

  fun clearStoredCredentials() {
    preferences.edit().remove(KEY_CREDENTIALS_IV).remove(KEY_CREDENTIALS_DATA).apply()
    deleteLegacyKey()
  }

  private fun purgeLegacyCredentialMaterial() {
    if (preferences.contains(KEY_CREDENTIALS_IV) || preferences.contains(KEY_CREDENTIALS_DATA)) {
      // Either branch ends by deleting the legacy keys.
      clearStoredCredentials()
    } else {
      deleteLegacyKey()
    }
  }

  private fun deleteLegacyKey() {
    // runCatching swallows Keystore failures, so purging never throws.
    runCatching {
      // load(null) is required before the Keystore can be queried.
      val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
      if (keyStore.containsAlias(LEGACY_KEY_ALIAS)) keyStore.deleteEntry(LEGACY_KEY_ALIAS)
      if (keyStore.containsAlias(LEGACY_V2_KEY_ALIAS)) keyStore.deleteEntry(LEGACY_V2_KEY_ALIAS)
    }
  }

  companion object {
    private const val PREFS_NAME = "tucortedo_mobile_biometric"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_CREDENTIALS_IV = "credentials_iv"
    private const val KEY_CREDENTIALS_DATA = "credentials_data"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val LEGACY_KEY_ALIAS = "tucortedo_mobile_biometric_key"
    private const val LEGACY_V2_KEY_ALIAS = "tucortedo_mobile_biometric_key_v2"
  }
}
