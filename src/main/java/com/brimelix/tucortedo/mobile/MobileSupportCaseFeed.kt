/*
 * Wraps one page of support cases with its paging state.
 */
package com.brimelix.tucortedo.mobile

/**
 * Omitted fields mean no further page and offset 0.
 */
data class MobileSupportCaseFeed(
    val items: List<MobileSupportCase>,
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
)
