/*
 * Decoded lists of claimable machines, bind requests and bound machines, plus an error string and
 * pending count; every field has a default, so absent keys decode as empty.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppWaterMachineDto(
    val claimable: List<AppClaimableMachineDto> = emptyList(),
    val requests: List<AppBindRequestDto> = emptyList(),
    val bound: List<AppBoundMachineDto> = emptyList(),
    val tyError: String = "",
    @Serializable(with = FlexibleIntSerializer::class) val pendingCount: Int = 0,
)
