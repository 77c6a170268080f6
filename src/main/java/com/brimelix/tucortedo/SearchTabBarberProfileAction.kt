/*
 * Click handler that opens a barber's profile. As a () -> Unit it can be passed directly as an
 * onClick. Invoking it hands the shared profile states to searchTabOpenBarberProfileById.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileBarber

import kotlinx.coroutines.CoroutineScope

internal class SearchTabBarberProfileAction(
    private val barber: MobileBarber,
    private val scope: CoroutineScope,
    private val profileTargetId: MutableState<Int?>,
    private val profileLoading: MutableState<Boolean>,
    private val profileBarber: MutableState<MobileBarber?>,
    private val apiClient: MobileApiClient,
    private val onMessage: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The id and the snapshot both come from the same barber, so they always describe one
        // record.
        searchTabOpenBarberProfileById(
            scope = this.scope,
            profileTargetId = this.profileTargetId,
            profileLoading = this.profileLoading,
            profileBarber = this.profileBarber,
            apiClient = this.apiClient,
            onMessage = this.onMessage,
            barberId = this.barber.id,
            snapshot = this.barber,
        )
    }
}
