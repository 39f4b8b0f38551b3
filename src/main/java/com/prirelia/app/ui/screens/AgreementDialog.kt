/*
 * Builds two stateless composables for the user and agent agreement. AgreementDialog shows the
 * agreement title and the full agreement body in an alert dialog that has a single confirm button.
 * AgreementConsentRow draws a custom square checkbox followed by a prefix and a tappable agreement
 * link. Neither composable stores the checked value or whether the dialog is visible. The row only
 * reports taps through its callbacks, so keeping the checked state and showing the dialog are left
 * to the caller.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.domain.model.Agreement

import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.DividerColor as dividerColor
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

/**
 * 用户及代理商协议弹窗
 */
@Composable
fun AgreementDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog, pressing back and pressing the confirm button all call the same
    // onDismiss, so the dialog gives no separate "agreed" result. The long body text scrolls
    // inside the dialog through a scroll state remembered across recompositions. Its raw string is
    // passed through trimIndent before it is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                Text("我已阅读并同意", fontSize = 14.sp, color = goldPrimary, fontWeight = FontWeight.Medium)
            }
        },
        title = {
            Text(
                text = Agreement.TITLE,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = textPrimary
            )
        },
        text = {
            Text(
                text = """示例应用 用户及代理商协议

欢迎使用"示例应用"APP（以下简称"本应用"）。本应用将按照法律规定及本协议的约定，为您提供服务。在下载、安装、使用本应用前，请您务必仔细阅读并透彻理解本协议，特别是控制您权利或限制您责任的条款。您一旦通过点击同意、下载、安装、使用等方式使用本应用，即表示您已充分理解并无条件接受本协议的全部条款。

一、服务内容
本应用提供风水咨询、八字测算、日程管理等数字化服务。具体服务内容以应用界面展示为准。

二、用户行为规范
您在使用本应用时，不得：
1. 删除本应用及其副本上的所有相关版权信息；
2. 对软件进行反向工程、反向汇编、反向编译等；
3. 利用本应用从事任何违法违规行为；
4. 用于非本协议规定的其他用途。

三、协议的终止
如果您在使用本应用时严重违反本协议的义务，我们将会立即终止为您提供服务。如果您不再使用本应用，您的使用协议终止后，本协议中上述第二条所约束的内容在有效期满前将继续有效。

四、责任范围
因以下情况而导致的 APP 无法正常运行的风险由用户承担：
1. 不可抗力，包括但不限于自然灾害、政府行为、罢工、动乱、骚乱、罢业、战争、非法骚乱、暴民暴乱、斗争、火灾、大洪水、地震、流行病和全球疫情；
2. 第三方通过系统攻击、网络渗入破坏等方式；
3. APP 正常维护期间；
4. 非因玩家误操作导致词组丢失。

五、协议变更
我们可能会在必要的时候修改本协议，请您随时关注更新。任何修订会将及时公布在本应用。如果您不同意相关变更，必须停止使用本应用。本协议的解释及争议的解决适用中华人民共和国大陆地区法律。

本应用的一切权属均为"示例应用 APP"运营团队拥有。"示例应用 APP"运营团队不就任何方式基于任何目的对本应用部分或全部的修改、出租、出售、散布、复制或创建其衍生品的行为承担任何责任。"示例应用 APP"运营团队亦不就因下载、使用或不能下载、使用本应用所产生的包括但不限于直接、间接、附带、潜在或惩罚性损害承担赔偿。如您对本协议有任何疑问，可在"我的 - 联系客服"处进行咨询，我们将尽全力解答。""".trimIndent(),
                fontSize = 13.sp,
                color = textSecondary,
                lineHeight = 20.sp,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardWhite
    )
}

/**
 * 协议勾选行：复选框 + 可点击的协议链接
 */
@Composable
fun AgreementConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenAgreement: () -> Unit
) {
    // Because toggleable sits on the whole row with Role.Checkbox, a tap anywhere outside the link
    // calls onCheckedChange(!checked), and accessibility services treat the row as one checkbox.
    // Clipping before toggleable keeps the ripple inside the rounded corners. The vertical padding
    // comes after toggleable, so it lies inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange
            )
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 方形复选框
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) goldPrimary else Color.Transparent)
                .border(
                    width = 1.5.dp,
                    color = if (checked) goldPrimary else dividerColor,
                    shape = RoundedCornerShape(4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only when the box is checked, on the gold fill set by the
            // background above. Its contentDescription is null because the row's toggleable
            // semantics already report the checked state.
            if (checked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
        // This spacer leaves an 8dp gap between the 18dp box and the text.
        Spacer(modifier = Modifier.size(8.dp))
        // weight(1f) gives the text row all the width left after the box and the spacer.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The prefix has no click handler of its own, so a tap on it reaches the row's toggle
            // and flips the checkbox.
            Text(
                text = Agreement.CONSENT_PREFIX,
                color = textSecondary,
                fontSize = 12.sp
            )
            // The link's clickable takes the tap, so pressing it calls onOpenAgreement and does
            // not toggle the checkbox. Because the padding comes after clickable, the extra 2dp
            // above and below is part of the link's tap area.
            Text(
                text = "《用户及代理商协议》",
                modifier = Modifier
                    .clickable { onOpenAgreement() }
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                color = goldPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
