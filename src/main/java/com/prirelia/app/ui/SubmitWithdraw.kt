/*
 * Submits a withdrawal off the main thread, then refreshes on success, asks for WeChat details, or
 * shows the failure message.
 */
package com.prirelia.app.ui

import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitWithdraw(
    viewModel: AppViewModel,
    hydroAmount: String,
    onNeedWechatInfo: () -> Unit,
    wechatPhone: String,
    wechatName: String,
) {
    // Text that does not parse, such as "abc", is sent as zero instead of aborting.
    val amount = hydroAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val res = withContext(Dispatchers.IO) {
        viewModel.repo.applyWithdraw(amount, wechatPhone, wechatName)
    }
    if (res.ok) {
        viewModel.showToast("提现申请已提交，等待后台人工审核（10%服务费）")
        viewModel.refreshAll()
    } else {
        // 处理特殊提示信息
        if (res.message == "请先补充微信转账信息（微信绑定手机号 + 账户姓名）") {
            onNeedWechatInfo()
        } else {
            viewModel.showToast(res.message)
        }
    }
}
