/*
 * Adds the device screen's entries to a LazyList: one item holding the stats card, the navigation
 * card, a fixed note on how devices and agents are bound, the bind form and a section header, then
 * one row per device. The bind form's input lives in the caller's hoisted MutableState values.
 * Each row's unbind callback calls vm.unbindDevice with that row's device id.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.InfoNote
import com.prirelia.app.ui.common.SectionHeader

internal fun LazyListScope.deviceIntroItems(
    state: AppUiState,
    selfCount: Int,
    friendCount: Int,
    managedCount: Int,
    onNavigate: (String) -> Unit,
    vm: AppViewModel,
    codeState: MutableState<String>,
    categoryState: MutableState<DeviceCategory>,
    devices: List<DeviceDto>,
) {
    // All the intro content sits in a single lazy item, so it scrolls as one block above the
    // device rows.
    item {
        AppCard { DeviceStatsContent(selfCount, friendCount, managedCount) }
        Spacer(Modifier.height(12.dp))
        AppCard { DeviceNavigationContent(onNavigate) }
        Spacer(Modifier.height(12.dp))
        InfoNote(
            listOf(
                "1. 代理商ID 与 设备ID 是绑定关系：每台设备都归属一位星级代理商",
                "2. 线上分享码（邀请码）用于发展其他代理商，绑定的是上级关系",
                "3. 线下设备上的二维码（统一收款码+设备码）用于发展直推用户",
                "4. 充值溯源：用户ID → 直接上线ID → 设备ID → 直接上线星级代理ID",
                "5. 计提只给向上最近的每种星级各一位代理商，同星级不重复"
            ),
            title = "设备与代理商的绑定关系"
        )
        Spacer(Modifier.height(12.dp))
        AppCard { DeviceScreenBindContent(vm, codeState, categoryState) }
        // The count in this header comes from state.devices, while the rows below come from the
        // devices argument.
        SectionHeader("我的设备（共 ${state.devices.size} 台）")
    }
    items(devices) { d ->
        DeviceItem(d, onUnbind = { vm.unbindDevice(d.id) })
    }
}
