/*
 * Records a case change with a reason, timestamped at construction by default.
 */
package com.brimelix.tucortedo

internal data class SupportCaseRealtimeUpdate(
    val caseId: Int,
    val reason: String,
    val eventAt: Long = System.currentTimeMillis()
)
