/*
 * Renders a lazy-list card where the user types a water machine's device number and an optional
 * remark, then submits a claim through the view model. The caller owns both inputs as MutableState
 * holders, which this function reads and overwrites. Submitting passes the current values to
 * claimWaterMachine and then empties both fields.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary

@Suppress("UNUSED")
@Composable
internal fun LazyItemScope.ClaimCardItem(
    vm: AppViewModel,
    state: AppUiState,
    manualNo: MutableState<String>,
    manualRemark: MutableState<String>,
) {
    Spacer(Modifier.height(6.dp))
    AppCard {
        Column {
            Text(
                "水厂还没登记到我名下？",
                color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "填水机上印的设备编号提交认领。因为水厂那边没有登记到你名下，管理员需要人工核实，会慢一些。",
                color = TextSecondary, fontSize = 12.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            AppTextField(
                value = manualNo.value,
                // Only digits are kept, at most 10 of them.
                onValueChange = { manualNo.value = it.filter { c -> c.isDigit() }.take(10) },
                label = "水机设备编号",
                placeholder = "例如 21512（水机面板上一般印着）",
            )
            Spacer(Modifier.height(10.dp))
            // The remark is cut to its first 50 characters on each change, so longer pasted text
            // is truncated rather than rejected.
            AppTextField(
                value = manualRemark.value,
                onValueChange = { manualRemark.value = it.take(50) },
                label = "备注（选填）",
                placeholder = "例如：1 号机、放在XX门店",
            )
            Spacer(Modifier.height(12.dp))
            // Both fields are cleared as soon as claimWaterMachine returns. Because the number
            // field holds only digits, isNotBlank really means non-empty: "" disables the button,
            // "21512" enables it unless waterMachinesLoading is true.
            GoldButton(
                text = "提交认领申请",
                onClick = {
                    vm.claimWaterMachine(deviceNo = manualNo.value, remark = manualRemark.value)
                    manualNo.value = ""
                    manualRemark.value = ""
                },
                enabled = manualNo.value.isNotBlank() && !state.waterMachinesLoading,
            )
        }
    }
}
