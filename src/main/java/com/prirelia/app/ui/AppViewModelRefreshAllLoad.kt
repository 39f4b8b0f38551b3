/*
 * Loads the session user, then fetches every repository section and writes them all into _state in
 * one update, which also clears the loading flag.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.domain.model.Package200Unlock
import kotlinx.coroutines.flow.update
import java.math.BigDecimal

/**
 * Reloads every screen's data in one pass. Without a session or current user it only marks the
 * state logged out and stops loading.
 */
internal suspend fun AppViewModel.refreshAllLoad() {
    if (!repo.hasSession()) { _state.update { it.copy(loggedIn = false, loading = false) }; return }
    val user = repo.currentUser() ?: run { _state.update { it.copy(loggedIn = false, loading = false) }; return }
    val overview = repo.homeOverview().data
    val devices = repo.deviceList().data ?: emptyList()
    // The share payload's invite code wins over the user's own, and a null payload leaves
    // qrContent empty.
    val shareInfo = repo.shareQrPayload().data
    // update reruns its block when _state changes concurrently, so every repository call inside it
    // can run more than once.
    _state.update {
        val team = repo.teamStatistics().data
        // The third count includes FRIEND devices: two SELF, one FRIEND and one other device give
        // (2, 1, 2).
        val deviceCounts = Triple(
            devices.count { d -> d.category == "SELF" },
            devices.count { d -> d.category == "FRIEND" },
            devices.count { d -> d.category != "SELF" }
        )
        // A null data on any call falls back to an empty list or a default object, so one empty
        // section never blocks the rest.
        it.copy(
            loggedIn = true,
            user = user,
            overview = overview,
            teamStats = team,
            deviceCounts = deviceCounts,
            hydroRecords = repo.hydroRecords().data ?: emptyList(),
            rechargeRecords = repo.rechargeRecords().data ?: emptyList(),
            withdrawRecords = repo.withdrawRecords().data ?: emptyList(),
            discountRecords = repo.discountRecords().data ?: emptyList(),
            devices = devices,
            package200Unlock = repo.package200Unlock().data ?: Package200Unlock(0, 0, 0, false, BigDecimal.ZERO),
            messages = repo.messages().data ?: emptyList(),
            unreadMessages = repo.unreadMessageCount().data ?: 0,
            payableDeviceQr = repo.payableDeviceQrs().data ?: AppRepository.PayableDeviceQrs(),
            appContent = repo.appContent().data ?: AppRepository.AppContent(),
            inviteCode = shareInfo?.inviteCode ?: user.inviteCode,
            qrContent = shareInfo?.qrContent.orEmpty(),
            settings = repo.remoteSettings(),
            loading = false
        )
    }
}
