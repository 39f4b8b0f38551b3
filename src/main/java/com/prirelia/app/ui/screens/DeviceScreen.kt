/*
 * Renders the device management screen as one scrolling list, with counts of the user's devices by
 * category, an intro and bind section, a placeholder when there are none, and a card per device
 * drawn by DeviceItem. The screen keeps the bind form's device code and chosen category in
 * remembered state, so typed input survives recomposition. It hands those state holders, the
 * counts, the device list and the view model to deviceIntroItems.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.formatDate
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.SuccessGreen as successGreen
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

@Composable
fun DeviceScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit = {}) {
    // The MutableState objects themselves are passed on, not their values, so the code that
    // receives them can both read and update the form.
    val bindCode = remember { mutableStateOf("") }
    val bindCategory = remember { mutableStateOf(DeviceCategory.SELF) }

    // Categories are compared as exact strings, so for devices tagged SELF, FRIEND and any other
    // value the counts are 1, 1 and 2.
    val selfCount = state.devices.count { it.category == "SELF" }
    val friendCount = state.devices.count { it.category == "FRIEND" }
    // every device not registered to the user personally
    val managedCount = state.devices.count { it.category != "SELF" }

    ScreenScaffold("设备管理", onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {

            // ---- 设备概览、入口、绑定表单与设备列表 ----
            deviceIntroItems(state, selfCount, friendCount, managedCount, onNavigate, vm, bindCode, bindCategory, state.devices)

            // The placeholder is added below the intro items rather than replacing them, so the
            // bind form stays visible on an empty list.
            if (state.devices.isEmpty()) {
                item { Text("暂无设备", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp)) }
            }

            // ---- 底部 ----
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}



@Composable
internal fun DeviceItem(dev: DeviceDto, onUnbind: () -> Unit) {
    // The stored category string must match an enum name exactly, and any unknown or differently
    // cased value falls back to SELF and shows its label.
    val cat = DeviceCategory.entries.firstOrNull { it.name == dev.category } ?: DeviceCategory.SELF
    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the info column take the leftover width, which pushes the status
            // column to the right edge at its natural size.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(dev.deviceCode, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(goldLight).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(cat.label, color = goldPrimary, fontSize = 10.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // A full-width space separates the device type from the formatted bind time.
                Text("${dev.deviceType}　绑定于 ${formatDate(dev.bindTime)}", color = textSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                // A null agentId shows the 未绑定 text instead of an ID.
                Text("绑定代理商ID：${dev.agentId ?: "未绑定"}", color = goldPrimary, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The online flag picks both the status text and its colour, green for online and
                // secondary grey for offline.
                Text(if (dev.online) "在线" else "离线", color = if (dev.online) successGreen else textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                // Only the 解绑 text is clickable, and it calls onUnbind directly with no
                // confirmation step here.
                Text("解绑", color = errorRed, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onUnbind))
            }
        }
    }
}
