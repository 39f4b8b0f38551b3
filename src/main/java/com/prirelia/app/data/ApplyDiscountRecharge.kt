/*
 * Forwards a discount recharge for hydroAmount to ServerSync.applyDiscount and returns its
 * AppDiscountCreatedDto unchanged.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppDiscountCreatedDto

import java.math.BigDecimal

internal suspend fun ServerSync.applyDiscountRecharge(hydroAmount: BigDecimal): AppDiscountCreatedDto = this.applyDiscount(hydroAmount)
