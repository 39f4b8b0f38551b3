/*
 * Holds one bound device with its owner and category. The defaults give a new binding online
 * status, the current time as bind time, and zero running days.
 */
package com.prirelia.app.domain.model

import java.time.LocalDateTime

data class Device(
    val id: Long,
    val deviceCode: String,
    val ownerId: Long,
    val ownerPhone: String,
    val category: DeviceCategory,
    val deviceType: String = "",
    val online: Boolean = true,
    val bindTime: LocalDateTime = LocalDateTime.now(),
    val runningDays: Int = 0
)
