/*
 * Private enum of four message kinds, usable only within this file.
 */
package com.brimelix.tucortedo

private enum class SupportMessageKind {
    SELF,
    AI,
    AGENT,
    USER,
}
