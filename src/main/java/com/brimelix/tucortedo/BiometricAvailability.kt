/*
 * Reports whether biometrics can be used, with an optional message that defaults to empty.
 */
package com.brimelix.tucortedo

internal data class BiometricAvailability(
    val isAvailable: Boolean,
    val message: String = ""
)
