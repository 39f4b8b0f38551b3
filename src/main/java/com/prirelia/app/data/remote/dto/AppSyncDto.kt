/*
 * Bundles user, account, device, record, message and content data into one serializable object, so
 * all of it can be decoded as a single unit.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key,
 * leaving missing objects null and missing lists empty.
 */
@Serializable
data class AppSyncDto(
    val serverTime: String = "",
    val me: AppUserDto? = null,
    val account: AppAccountDto? = null,
    val unlock: AppUnlockDto? = null,
    val users: List<AppUserDto> = emptyList(),
    val devices: List<AppDeviceDto> = emptyList(),
    val hydroRecords: List<AppHydroRecordDto> = emptyList(),
    val recharges: List<AppRechargeDto> = emptyList(),
    val withdraws: List<AppWithdrawDto> = emptyList(),
    val discounts: List<AppDiscountDto> = emptyList(),
    val messages: List<AppMessageDto> = emptyList(),
    val agentDeviceQr: AppAgentDeviceQrDto? = null,
    val content: AppContentDto? = null,
)
