/*
 * The four kinds of support message, as the conversation bubbles tell them apart.
 */
package com.brimelix.tucortedo

internal enum class SupportMessageKind {
    SELF,
    AI,
    AGENT,
    USER,
}
