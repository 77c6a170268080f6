/*
 * Groups a provider's id, label, backend key and scopes, which default to an empty list.
 */
package com.brimelix.tucortedo

internal data class AuthProviderConfig(
    val providerId: String,
    val label: String,
    val backendKey: String,
    val scopes: List<String> = emptyList()
)
