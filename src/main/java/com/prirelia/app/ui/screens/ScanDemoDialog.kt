/*
 * Two Compose alert dialogs: one collects an invitation code, typed or picked from sample chips,
 * and passes it to onPick; the other shows a given title and message with a single acknowledge
 * button. Neither dialog hides itself. Every close path only calls back, and the caller must stop
 * composing the dialog. The code dialog keeps its text in local remembered state until it is
 * confirmed.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.DividerColor as dividerColor
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

/**
 * Confirming calls onPick with the current code but does not call onDismiss, so the caller handles
 * both closing and using the code.
 */
@Composable
internal fun ScanDemoDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // remember keeps the text across recompositions, but it starts empty again whenever the dialog
    // leaves composition and is shown anew.
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("模拟扫码填入", fontWeight = FontWeight.Bold, color = textPrimary) },
        text = {
            Column {
                Text("扫描上级分享的二维码即可自动填入邀请码，注册后与其绑定上下级关系（每人只能绑定 1 个上级）。", color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))
                // Each edit is uppercased and then cut to 12 characters, so typing
                // "xqf1001abcdefgh" stores "XQF1001ABCDE".
                AppTextField(code, { code = it.uppercase().take(12) }, "邀请码", "例如 XQF1001")
                Spacer(Modifier.height(10.dp))
                Text("演示邀请码：", color = textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tapping a chip replaces the whole code with that value and bypasses the edit
                    // filter. All three values are already uppercase and under 12 characters.
                    listOf("XQF1001", "XQFC900", "XQF2000").forEach { d ->
                        Box(
                            Modifier.clip(RoundedCornerShape(12.dp)).background(goldLight)
                                .border(1.dp, goldPrimary.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                                .clickable { code = d }
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) { Text(d, color = goldPrimary, fontSize = 12.sp) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (code.isNotBlank()) onPick(code) }, enabled = code.isNotBlank()) {
                // The colour follows the same isNotBlank test as enabled. onClick repeats that
                // test, so a code of only spaces never reaches onPick.
                Text("确定", color = if (code.isNotBlank()) goldPrimary else dividerColor)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) } },
        shape = RoundedCornerShape(16.dp), containerColor = cardWhite
    )
}

/**
 * Confirming and tapping outside both call onDismiss, so the caller cannot tell which one closed
 * the dialog.
 */
@Composable
internal fun MessageDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold, color = textPrimary, fontSize = 16.sp) },
        text = { Text(message, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("好的，知道了", color = goldPrimary, fontWeight = FontWeight.Medium) } },
        shape = RoundedCornerShape(16.dp), containerColor = Color.White
    )
}
