/*
 * Builds the free-device page from AppUiState. It derives display strings from the remote package
 * amount and passes them, with a shared PayFlow and phone state, to FreeDeviceApplyForm. Below the
 * form it lists the user's FREE_DEVICE recharge records.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirelia.app.data.local.star
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.usecase.HydroEngine
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.EmptyHint
import com.prirelia.app.ui.common.SectionHeader

/**
 * 免押金领水机：固定套餐金额，填写充卡手机号后扫本页专用收款码付款，并列出本人的申请记录。
 */
@Composable
fun FreeDeviceScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    // The same PayFlow goes to PayFlowHost and to the form, so whatever the form starts is what
    // the host shows. The phone remember below has no key, so the default phone is read only on
    // first composition, and a user loaded later doesn't refill the field.
    val payFlow = rememberPayFlow()
    // 充卡手机号默认带出当前登录号
    val phoneState = remember { mutableStateOf(state.user?.phone.orEmpty()) }
    val settings = state.settings
    // stripTrailingZeros followed by toPlainString drops trailing zeros without switching to
    // exponent form, so 12.50 gives "12.5" and 100.00 gives "100".
    val amount = settings.package10000.stripTrailingZeros().toPlainString()
    val hydroGain = HydroEngine.packageHydro(settings.package10000).stripTrailingZeros().toPlainString()
    // The star level shown and sent is the one the server holds for the user; NORMAL without one.
    val star = state.user?.star ?: StarLevel.NORMAL
    // Records are matched by RechargeType.FREE_DEVICE.code, and the section header counts only
    // these records.
    val records = state.rechargeRecords.filter { it.rechargeType == RechargeType.FREE_DEVICE.code }

    ScreenScaffold(title = RechargeType.FREE_DEVICE.label, onBack = onBack) {
        PayFlowHost(payFlow)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            item {
                // The form object is created and invoked in a single expression on every
                // recomposition of this item.
                AppCard { FreeDeviceApplyForm("¥$amount", vm, payFlow, amount, hydroGain, star, phoneState, settings)() }
                SectionHeader("我的申请记录（${records.size}）")
            }
            if (records.isEmpty()) {
                item { EmptyHint("暂无申请记录") }
            } else {
                items(records) { RechargeRecordItem(record = it) }
            }
        }
    }
}
