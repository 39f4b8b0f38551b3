/*
 * Passes a withdrawal to the repository and returns its result, with no dispatcher switch or
 * toast, so callers handle the outcome.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.local.WithdrawRecordDto
import java.math.BigDecimal

suspend fun AppViewModel.applyWithdrawRequest(
    amt: BigDecimal,
    wechatPhone: String,
    wechatName: String,
): AppRepository.ApiResult<WithdrawRecordDto> =
    repo.applyWithdraw(amt, wechatPhone, wechatName)
