/*
 * Forwards a withdraw of hydroAmount, with payee phone and name, to ServerSync.applyWithdraw.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppWithdrawCreatedDto

import java.math.BigDecimal

/**
 * Unlike the recharge helpers, this passes payeePhone untrimmed.
 */
internal suspend fun ServerSync.remoteApplyWithdraw(
    hydroAmount: BigDecimal,
    payeePhone: String,
    payeeName: String,
): AppWithdrawCreatedDto = this.applyWithdraw(hydroAmount, payeePhone, payeeName)
