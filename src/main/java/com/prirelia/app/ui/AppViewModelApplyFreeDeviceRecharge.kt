/*
 * Submits a free-device recharge for a phone and star level on the IO dispatcher and toasts the
 * outcome; on success it refreshes state before calling onDone.
 */
package com.prirelia.app.ui

import com.prirelia.app.domain.model.StarLevel
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 免费设备充值申请逻辑（充1万水费）。
 */
internal suspend fun AppViewModel.applyFreeDeviceRecharge(
    amount: String,
    phone: String,
    star: StarLevel,
    onDone: () -> Unit,
) {
    // Amounts that cannot be parsed are sent as zero.
    val amt = amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val result = withContext(Dispatchers.IO) {
        repo.applyFreeDeviceRecharge(phone, amt, star)
    }
    showToast(if (result.ok) "充1万水费申请已提交，等待后台核发" else result.message)
    if (result.ok) { refreshAll(); onDone() }
}
