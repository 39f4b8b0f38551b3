/*
 * Shows the device-service heading and a row of three shortcut buttons. It holds no state and
 * leaves the actual navigation to whoever supplies onNavigate, which receives a Routes constant.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.Routes
import com.prirelia.app.ui.common.MiniActionButton
import com.prirelia.app.ui.theme.BtnDiscount
import com.prirelia.app.ui.theme.BtnFreeWater
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextPrimary as textPrimary

/** 设备相关入口：每个按钮把一个 Routes 路由交给 onNavigate。 */
@Composable
internal fun DeviceNavigationContent(onNavigate: (String) -> Unit) {
    Column {
        Text("设备服务", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // spacedBy puts 8dp between the buttons, and weight(1f) on each one splits the remaining
        // width equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button has its own colour, and the recharge button uses the theme gold.
            MiniActionButton("设备充值", { onNavigate(Routes.RECHARGE) }, Modifier.weight(1f), color = goldPrimary)
            // The same WATER_MACHINE route can also be reached from the service menu on the
            // profile page.
            MiniActionButton("我的水机", { onNavigate(Routes.WATER_MACHINE) }, Modifier.weight(1f), color = BtnFreeWater)
            MiniActionButton("免费领设备", { onNavigate(Routes.FREE_DEVICE) }, Modifier.weight(1f), color = BtnDiscount)
        }
    }
}
