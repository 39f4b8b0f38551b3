/*
 * Submits a water card recharge on the IO dispatcher; success toasts, refreshes, then calls
 * onDone, while failure only toasts the message.
 */
package com.prirelia.app.ui

import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 水卡充值申请逻辑。
 */
internal suspend fun AppViewModel.applyWaterCardRecharge(
    amount: String,
    phone: String,
    onDone: () -> Unit,
) {
    // Bad input becomes zero.
    val amt = amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val result = withContext(Dispatchers.IO) { repo.applyWaterCardRecharge(phone, amt) }
    showToast(if (result.ok) "充值申请已提交，等待后台核发氢积分" else result.message)
    if (result.ok) { refreshAll(); onDone() }
}
