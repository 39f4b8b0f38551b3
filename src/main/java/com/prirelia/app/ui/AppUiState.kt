/*
 * Holds one immutable snapshot of what the app's screens show: session flag, user, overview and
 * team figures, record lists, devices, messages, invite and QR strings, remote settings and
 * loading flags. Every field has a default, so AppUiState() is a logged-out, empty state with zero
 * counts, empty strings and empty lists.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.RemoteSettings
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.DiscountRecordDto
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.domain.model.TeamStatistics
import java.math.BigDecimal

/**
 * As a data class, state changes through copy, which builds a new instance with only the named
 * fields replaced, and equals compares every field. waterMachinesLoading is kept apart from
 * loading, so water machine fetches can be flagged on their own.
 */
data class AppUiState(
    val loggedIn: Boolean = false,
    val user: UserDto? = null,
    val overview: HomeOverview? = null,
    val teamStats: TeamStatistics? = null,
    val deviceCounts: Triple<Int, Int, Int> = Triple(0, 0, 0),
    val hydroRecords: List<HydroRecordDto> = emptyList(),
    val rechargeRecords: List<RechargeRecordDto> = emptyList(),
    val withdrawRecords: List<WithdrawRecordDto> = emptyList(),
    val discountRecords: List<DiscountRecordDto> = emptyList(),
    val devices: List<DeviceDto> = emptyList(),
    val payableDeviceQr: AppRepository.PayableDeviceQrs = AppRepository.PayableDeviceQrs(),
    val appContent: AppRepository.AppContent = AppRepository.AppContent(),
    val package200Unlock: Package200Unlock = Package200Unlock(0, 0, 0, false, BigDecimal.ZERO),
    val messages: List<SystemMessageDto> = emptyList(),
    val unreadMessages: Int = 0,
    val inviteCode: String = "",
    val qrContent: String = "",
    val pendingInviteCode: String = "",
    val waterMachines: AppWaterMachineDto = AppWaterMachineDto(),
    val waterMachinesLoading: Boolean = false,
    val settings: RemoteSettings = RemoteSettings(),
    val loading: Boolean = false,
)
