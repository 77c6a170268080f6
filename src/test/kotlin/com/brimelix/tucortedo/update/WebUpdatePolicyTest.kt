/*
 * Checks WebUpdatePolicy's two decisions, when to check for an update and whether a found version
 * stays deferred, with fixed millisecond clocks.
 */
package com.brimelix.tucortedo.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebUpdatePolicyTest {
    @Test
    fun checksRunManuallyAlwaysAndAutomaticallyOnlyAfterTheirInterval() {
        // A manual check runs even with automatic checks off and the last check 1 ms ago; with
        // neither manual nor automatic nothing runs.
        assertTrue(WebUpdatePolicy.shouldCheck(manual = true, automatic = false, resumed = false, last = 10L, now = 11L))
        assertFalse(WebUpdatePolicy.shouldCheck(manual = false, automatic = false, resumed = false, last = null, now = 0L))
        assertTrue(WebUpdatePolicy.shouldCheck(manual = false, automatic = true, resumed = false, last = null, now = 0L))
        // A clock that went back checks at once.
        assertTrue(WebUpdatePolicy.shouldCheck(manual = false, automatic = true, resumed = false, last = 5_000L, now = 1_000L))
        // From last = 1,000: on resume a check is due after 15,000 ms (16,000 yes, 15,999 no);
        // otherwise 15,000 ms is not enough but 300,000 ms is.
        assertTrue(WebUpdatePolicy.shouldCheck(false, true, resumed = true, last = 1_000L, now = 16_000L))
        assertFalse(WebUpdatePolicy.shouldCheck(false, true, resumed = true, last = 1_000L, now = 15_999L))
        assertFalse(WebUpdatePolicy.shouldCheck(false, true, resumed = false, last = 1_000L, now = 16_000L))
        assertTrue(WebUpdatePolicy.shouldCheck(false, true, resumed = false, last = 1_000L, now = 301_000L))
    }

    @Test
    fun onlyTheDeferredCodeStaysDeferredUntilItsTime() {
        assertTrue(WebUpdatePolicy.deferred(code = 7L, deferredCode = 7L, until = 100L, now = 99L))
        // Deferral ends once now reaches until and covers only the deferred code; with no deferred
        // code nothing is deferred.
        assertFalse(WebUpdatePolicy.deferred(code = 7L, deferredCode = 7L, until = 100L, now = 100L))
        assertFalse(WebUpdatePolicy.deferred(code = 8L, deferredCode = 7L, until = 100L, now = 0L))
        assertFalse(WebUpdatePolicy.deferred(code = 7L, deferredCode = null, until = 100L, now = 0L))
    }
}
