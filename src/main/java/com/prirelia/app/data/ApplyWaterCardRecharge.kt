/*
 * Submits a recharge through ServerSync.applyRecharge tagged RechargeType.WATER_CARD, with no star
 * level.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.domain.model.RechargeType

import java.math.BigDecimal

/**
 * The phone is trimmed before sending, and the nullable Long returns unchanged.
 */
internal suspend fun ServerSync.applyWaterCardRecharge(
    amount: BigDecimal,
    phone: String,
): Long? = this.applyRecharge(RechargeType.WATER_CARD, amount, phone.trim())
