/*
 * Bundles one page of notifications with the unread count and paging state.
 */
package com.brimelix.tucortedo.mobile

data class MobileNotificationFeed(
    val items: List<MobileNotification>,
    val unreadCount: Int,
    val hasMore: Boolean = false,
    val nextOffset: Int = 0
)
