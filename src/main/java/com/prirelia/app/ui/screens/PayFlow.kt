/*
 * Holds at most one pending payment in Compose state, so UI that reads pending recomposes; start
 * replaces it, cancel clears it, confirm clears it and then runs its callback.
 */
package com.prirelia.app.ui.screens

import androidx.compose.runtime.mutableStateOf

class PayFlow {
    private val pendingState = mutableStateOf<PayRequest?>(null)

    var pending: PayRequest?
        get() = pendingState.value
        private set(value) {
            pendingState.value = value
        }

    fun start(request: PayRequest) {
        pending = request
    }

    fun cancel() {
        pending = null
    }

    fun confirm() {
        val request = pending
        // Cleared before the callback runs, so if the callback calls start, its new request stays
        // pending.
        pending = null
        request?.onConfirmed?.invoke()
    }
}
