/*
 * Renders a form for binding a device: a code field, a row of category chips and a submit button.
 * The code text and the chosen category live in MutableState objects the caller passes in, so the
 * parent owns them and keeps them across recompositions. This composable only writes to them, from
 * the field, the chips and the button.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.util.Locale

@Composable internal fun DeviceScreenBindContent(model: AppViewModel, codeState: MutableState<String>, categoryState: MutableState<DeviceCategory>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("绑定新设备", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        AppTextField(codeState.value, {
            // Each edit is upper-cased with Locale.ROOT so the result does not depend on the
            // device locale, then cut to its first 20 characters, so pasting 25 characters keeps
            // only 20.
            codeState.value = it.uppercase(Locale.ROOT).take(20)
        }, "设备编码", "请输入设备编码（与厂家平台绑定）")
        Spacer(Modifier.height(12.dp))
        Text("设备归属分类", color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // There is one chip per enum entry, each weighted 1f, so with N entries each takes 1/N
            // of the width left after the 8.dp gaps. A chip is highlighted only when it equals
            // categoryState.
            DeviceCategory.entries.forEach { c ->
                val sel = categoryState.value == c
                Box(Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(8.dp)).background(if (sel) goldPrimary else Color(0xFFF2F4F7)).clickable { categoryState.value = c },
                    contentAlignment = Alignment.Center) {
                    Text(c.label, color = if (sel) Color.White else textSecondary, fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The button stays disabled while the code is empty or whitespace. After bindDevice is
        // called, the code is cleared but the chosen category stays selected.
        GoldButton("绑定设备", { model.bindDevice(codeState.value, categoryState.value); codeState.value = "" }, enabled = codeState.value.isNotBlank())
    }
}
