/*
 * Gathers the local record lists and the session fields into one serializable object.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key gives an empty list, version 1,
 * or no session. copy() shares the mutable lists, so edits through a copy reach the original.
 */
@Serializable
data class DatabaseDto(
    val version: Int = 1,
    val users: MutableList<UserDto> = mutableListOf(),
    val accounts: MutableList<HydroAccountDto> = mutableListOf(),
    val devices: MutableList<DeviceDto> = mutableListOf(),
    val recharges: MutableList<RechargeRecordDto> = mutableListOf(),
    val hydroRecords: MutableList<HydroRecordDto> = mutableListOf(),
    val withdraws: MutableList<WithdrawRecordDto> = mutableListOf(),
    val discounts: MutableList<DiscountRecordDto> = mutableListOf(),
    val subsidies: MutableList<MonthlySubsidyDto> = mutableListOf(),
    val messages: MutableList<SystemMessageDto> = mutableListOf(),
    val deviceQrs: MutableList<DeviceQrDto> = mutableListOf(),
    val appContents: MutableList<LocalContentDto> = mutableListOf(),
    var sessionUserId: Long? = null,
    var localLogin: Boolean = false
)
