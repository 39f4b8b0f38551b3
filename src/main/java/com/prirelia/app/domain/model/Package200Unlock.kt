package com.prirelia.app.domain.model

import java.math.BigDecimal

/**
 * 直推 200 套餐解锁状态
 */
data class Package200Unlock(
    /** 直推总人数 */
    val directPushCount: Int,
    /** 直推中买 200 套餐的人数 */
    val directPackage200Count: Int,
    /** 后续平台出现的买 200 套餐人数 */
    val laterPlatformPackage200Count: Int,
    /** 是否已解锁 */
    val unlocked: Boolean,
    /** 累计锁定水费 */
    val lockedHydro: BigDecimal
) {
    /** 解锁原因（"已解锁" / "未解锁"） */
    val reason: String
        get() = if (unlocked) "已解锁" else "未解锁"
}
