/*
 * Approves one shop request by sending its id with true to decideShopRequest, from a coroutine.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KirtiApi

class ShopAdminApproveRequest(
    private val api: KirtiApi,
    private val request: KShopRequest,
) {
    suspend fun approve() {
        api.decideShopRequest(request.id, true)
    }
}
