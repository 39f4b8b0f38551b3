/*
 * Submits a discount wholesale request off the main thread, then shows a toast with the returned
 * figures or with the failure message.
 */
package com.prirelia.app.ui

import com.prirelia.app.ui.common.pretty
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 折扣批发申请提交逻辑。
 */
internal suspend fun AppViewModel.applyDiscountRecharge(hydroAmount: String) {
    // Input that cannot be parsed, such as "abc", is sent as zero.
    val amt = hydroAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val result = withContext(Dispatchers.IO) { repo.applyDiscountRecharge(amt) }
    if (result.ok) {
        result.data?.let { r ->
            val consumed = r.consumedHydro.pretty()
            val fee = r.wholeSaleWaterFee.pretty()
            showToast("已提交折扣批发申请：消耗${consumed}氢积分，" +
                "可批发水费${fee}元（${r.starLevel.label}${r.discountRate}折），" +
                "等待后台核销")
        }
        // Refresh runs on any success, even when data is null and no toast shows.
        refreshAll()
    } else {
        showToast(result.message)
    }
}
