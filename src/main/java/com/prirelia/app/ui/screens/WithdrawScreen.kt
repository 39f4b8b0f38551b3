/*
 * Builds the hydro-points withdrawal screen and its WeChat payee pieces. WithdrawScreen takes the
 * account overview and user from AppUiState, keeps the amount input and the payee phone and name
 * in Compose state, and passes them with setter callbacks to WithdrawScreenContent. When that
 * content opens the payee dialog, it may first set a pending amount. WechatPayeeDialog checks
 * phone and name with AppRepository before confirming, and WithdrawScreen then calls
 * vm.saveWechatPayee with or without that amount. WechatTransferSection shows the payee details or
 * a prompt to add them, and WithdrawRecordItem draws one withdrawal record with its audit status.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.common.HydroAmountText
import com.prirelia.app.ui.common.SectionHeader
import com.prirelia.app.ui.common.StatusBadge
import com.prirelia.app.ui.common.formatDateTime
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.SuccessGreen as successGreen
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.math.BigDecimal

@Composable
fun WithdrawScreen(
    state: AppUiState,
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val overview = state.overview
    // With no user loaded, the star level falls back to NORMAL rather than being looked up.
    val star = state.user?.let { StarLevel.of(it.starLevel) } ?: StarLevel.NORMAL
    // A missing overview or account shows as zero withdrawable points, so the content never
    // receives null here.
    val withdrawableHydro = overview?.account?.withdrawableHydro ?: BigDecimal.ZERO

    // 提现金额输入：默认 200
    var withdrawAmountInput by remember { mutableStateOf("200") }

    // Keyed on the user's WeChat phone and name, so vm.wechatPayee() is read again only when
    // either of them changes in state.
    val payeeInit = remember(state.user?.wechatPhone, state.user?.wechatName) { vm.wechatPayee() }
    // Keyed on the payee value, so a new phone from the view model replaces any local edit. A
    // confirmed edit stays until that value changes.
    var editPhone by remember(payeeInit.phone) { mutableStateOf(payeeInit.phone) }
    var editName by remember(payeeInit.name) { mutableStateOf(payeeInit.name) }

    // 微信转账信息编辑弹窗。pendingWithdrawAmount 非空表示由提现流程触发。
    var showPayeeDialog by remember { mutableStateOf(false) }
    // Non-null only while the dialog was opened by the withdraw flow. Both dismiss and confirm
    // reset it to null, so a later plain edit never carries an old amount.
    var pendingWithdrawAmount by remember { mutableStateOf<String?>(null) }
    // Built from the local edit values, not from state.user, so it becomes true as soon as the
    // dialog confirms, before the view model saves anything.
    val hasWechatTransferInfo = AppRepository.isValidWechatPhone(editPhone) &&
        AppRepository.isValidWechatName(editName)
    // Empty or non-numeric input counts as zero: "200" gives 200, while "" or "12a" gives 0.
    val withdrawAmount = withdrawAmountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO

    ScreenScaffold(title = "氢积分提现", onBack = onBack) {
        // The content gets both the raw input string and its parsed value, plus setters, so it can
        // change the amount and open the dialog without owning that state.
        WithdrawScreenContent(
            withdrawableHydro = withdrawableHydro,
            overview = overview,
            star = star,
            state = state,
            hasWechatTransferInfo = hasWechatTransferInfo,
            vm = vm,
            payeePhone = editPhone,
            payeeName = editName,
            withdrawAmount = withdrawAmount,
            withdrawAmountInput = withdrawAmountInput,
            onWithdrawAmountInputChange = { withdrawAmountInput = it },
            pendingWithdrawAmount = pendingWithdrawAmount,
            setPendingWithdrawAmount = { pendingWithdrawAmount = it },
            setShowPayeeDialog = { showPayeeDialog = it },
        )
    }

    // The dialog sits outside the scaffold and leaves composition whenever the flag is false, so
    // each opening starts with fresh field state.
    if (showPayeeDialog) {
        // forWithdraw only switches the confirm label. The amount itself stays here and is handled
        // in onConfirm.
        WechatPayeeDialog(
            initialPhone = editPhone,
            initialName = editName,
            forWithdraw = pendingWithdrawAmount != null,
            onDismiss = {
                showPayeeDialog = false
                pendingWithdrawAmount = null
            },
            onConfirm = { p, name ->
                editPhone = p
                editName = name
                showPayeeDialog = false
                val amount = pendingWithdrawAmount
                pendingWithdrawAmount = null
                if (amount != null) {
                    // Only this overload receives the amount. The confirm button reads "save
                    // and submit withdrawal" in this case.
                    vm.saveWechatPayee(p, name, amount)
                } else {
                    // A plain edit saves only the payee. No withdrawal amount is sent.
                    vm.saveWechatPayee(p, name)
                }
            },
        )
    }
}

/** 微信转账信息展示区块 */
@Composable
fun WechatTransferSection(
    phone: String,
    name: String,
    complete: Boolean,
    onEdit: () -> Unit,
) {
    // Both branches route through onEdit: the "修改" link when details are complete, and the gold
    // button when they are not. The caller decides what "complete" means.
    AppCard {
        Column {
            SectionHeader(title = "微信转账信息")
            Spacer(Modifier.height(8.dp))
            if (complete) {
                InfoRow("微信绑定手机号", phone)
                Spacer(Modifier.height(8.dp))
                InfoRow("账户姓名", name)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight takes up the free width, which pushes the edit link to the right
                    // edge of the row.
                    Text(
                        "※ 出纳将按以上信息通过微信转账",
                        modifier = Modifier.weight(1f),
                        color = successGreen,
                        fontSize = 11.sp,
                    )
                    Text(
                        text = "修改",
                        modifier = Modifier.clickable { onEdit() },
                        color = goldPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                // This branch shows instead of the payee rows, so partial details are never
                // displayed.
                Text(
                    text = "提现前需补充：微信绑定手机号 + 账户姓名",
                    color = errorRed,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "微信「向手机号转账」不需要互为好友，但必须知道这两项，并提前开通接收手机号转账功能。",
                    color = textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(10.dp))
                GoldButton(text = "去补充", onClick = onEdit)
            }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The fixed 112dp label width lines up the values of stacked rows in one column.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(112.dp), color = textSecondary, fontSize = 12.sp)
        Text(value, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** 微信绑定手机号 + 账户姓名 输入弹窗 */
@Composable
internal fun WechatPayeeDialog(
    initialPhone: String,
    initialName: String,
    forWithdraw: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // These are remembered without keys, so the initial values are read once when the dialog
    // enters composition. Later changes to the parameters are ignored while it stays open.
    var phone by remember { mutableStateOf(initialPhone) }
    var name by remember { mutableStateOf(initialName) }
    // An empty string means no message. It is set only by a failed confirm and stays shown until
    // the next confirm press or until the dialog closes.
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("维护微信转账信息") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "微信转账无需互为好友，但需要知道你的微信手机号和账户姓名。请如实填写，出纳将据此转账。",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(14.dp))
                AppTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                    label = "填写微信绑定的手机号",
                    placeholder = "11 位手机号",
                    keyboardType = KeyboardType.Phone,
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    value = name,
                    onValueChange = { name = it.take(20) },
                    label = "填写接收转账账户对应的姓名",
                    placeholder = "如：张三",
                )
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = errorRed, fontSize = 12.sp)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "提前打开微信手机接收转账功能，微信打开路径如下：",
                    color = errorRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "“我” → “服务” → “收付款” → “向银行卡或手机号转账”\n→ “手机号收款设置” → “手机号收款设置开启”",
                    color = errorRed,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (!AppRepository.isValidWechatPhone(phone)) {
                    // Phone is checked first, so when both fields are wrong only the phone message
                    // appears.
                    error = "请输入正确的 11 位微信绑定手机号"
                } else if (!AppRepository.isValidWechatName(name)) {
                    // Reached only after the phone passes. On success, onConfirm gets trimmed
                    // values. For the phone that changes nothing, because it holds digits only.
                    error = "请输入正确的账户姓名（2~20 个字）"
                } else onConfirm(phone.trim(), name.trim())
            }) { Text(if (forWithdraw) "保存并提交提现" else "保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardWhite,
    )
}
/** 提现记录列表项 */
@Composable
fun WithdrawRecordItem(record: WithdrawRecordDto) {
    // The raw record status is mapped through AuditStatus.of, and the result drives both the badge
    // and the pending note below.
    val status = AuditStatus.of(record.status)
    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the queue number fill the row, which keeps the status badge at
                // the right end.
                Text(
                    "排队序号 ${record.queueNo}",
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                StatusBadge(status)
            }
            Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("提现氢积分", color = textSecondary, fontSize = 11.sp)
                // The amount arrives as a string. If it cannot be parsed it shows as zero rather
                // than failing.
                HydroAmountText(record.hydroAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            }
            Spacer(Modifier.height(8.dp))
            // The creation time is shown through the shared formatDateTime helper, the same one
            // the other screens use.
            Text("申请时间：${formatDateTime(record.createTime)}", color = textSecondary, fontSize = 11.sp)
            // A blank or whitespace-only remark hides the whole line, including its spacer.
            if (record.auditRemark.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text("审核意见：${record.auditRemark}", color = textSecondary, fontSize = 11.sp)
            }
            // 待审核状态显示排队说明
            if (status == AuditStatus.PENDING) {
                Spacer(Modifier.height(6.dp))
                // This note shows only for the pending status. Other statuses show just the badge
                // and any remark.
                Text(
                    text = "※ 提现已提交，等待后台管理员按排队顺序人工审核",
                    color = textHint,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
