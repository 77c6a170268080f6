/*
 * A support case with one page of its messages and paging state.
 */
package com.brimelix.tucortedo.mobile

data class MobileSupportThread(
    val supportCase: MobileSupportCase?,
    val messages: List<MobileSupportMessage>,
    val hasMore: Boolean = false,
    val nextBeforeMessageId: Int = 0
)
