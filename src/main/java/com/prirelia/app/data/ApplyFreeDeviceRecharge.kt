/*
 * Submits a recharge through ServerSync.applyRecharge tagged RechargeType.FREE_DEVICE, passing the
 * star level along.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel

import java.math.BigDecimal

/**
 * The phone is trimmed of surrounding whitespace before sending, and a null result is passed
 * straight back.
 */
internal suspend fun ServerSync.applyFreeDeviceRecharge(
    amount: BigDecimal,
    phone: String,
    starLevel: StarLevel,
): Long? = this.applyRecharge(RechargeType.FREE_DEVICE, amount, phone.trim(), starLevel)
