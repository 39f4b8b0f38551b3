/*
 * Renders a water-card recharge screen in Compose. The screen keeps the phone and amount as raw
 * text state. From the amount it derives a BigDecimal value, a hydro estimate and a package-200
 * flag, then passes all of these into one shared header. The header shows whether receiving device
 * QR codes are ready, the input form, and a pay button. That button starts a PayFlow built from
 * the payable QR items, and only the flow's confirmation calls the view model's water-card
 * recharge. Water-card records are listed under the header, and RechargeScreenContent renders the
 * same header with the phone and amount hoisted into MutableState holders.
 */
package com.prirelia.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.R
import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.usecase.HydroEngine
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.HDivider
import com.prirelia.app.ui.common.StatusBadge
import com.prirelia.app.ui.common.formatDateTime
import com.prirelia.app.ui.theme.HydroGold
import com.prirelia.app.ui.theme.SuccessGreen
import com.prirelia.app.ui.theme.TextHint
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary
import java.math.BigDecimal

/**
 * 水卡充值页：填写充值手机号和金额，通过收款设备码付款，并列出本人发起的水卡充值记录。
 */
@Composable
fun RechargeScreen(
    state: AppUiState,
    vm: AppViewModel,
    onBack: () -> Unit
) {
    // 充值手机号（默认带出当前登录号）
    var phone by remember { mutableStateOf(state.user?.phone.orEmpty()) }
    // The amount is kept as text so the field can hold partial input such as "12."; it starts as
    // "200", the same string as one of the quick-pick package buttons.
    var amount by remember { mutableStateOf("200") }
    // The same payFlow object goes to PayFlowHost and to the header's pay button, so the flow the
    // button starts is the one the host renders.
    val payFlow = rememberPayFlow()

    // Keyed on Unit, this effect runs once when the screen enters composition, not on every
    // recomposition. The screen reads the resulting QR list from state.payableDeviceQr.
    LaunchedEffect(Unit) { vm.refreshAgentDeviceQr() }
    val payableQr = state.payableDeviceQr
    val context = LocalContext.current
    // Quick-pick amounts; tapping one replaces the whole amount text with that string, so "5"
    // gives amountValue 5.
    val packages = listOf("5", "200")
    // An amount that does not parse, including an empty field, becomes zero. The hydro estimate
    // then runs on zero and the pay button stays disabled, because it requires amountValue > 0.
    val amountValue = amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // Both the estimate and the package flag are recomputed from amountValue on every
    // recomposition, so they follow each keystroke in the amount field.
    val hydro = HydroEngine.packageHydro(amountValue)
    val isPackage200 = HydroEngine.isPackage200(amountValue)
    // This may be null; the header treats null the same as not yet unlocked.
    val unlock = state.package200Unlock

    ScreenScaffold(title = "免费喝水（水卡充值）", onBack = onBack) {
        PayFlowHost(payFlow)
        // The header is a single list item, so the form scrolls together with the records below
        // it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp)
        ) {
            item {
                RechargeScreenHeader(
                    amountValue = amountValue,
                    isPackage200 = isPackage200,
                    unlock = unlock,
                    payableQr = payableQr,
                    model = vm,
                    payFlow = payFlow,
                    context = context,
                    hydro = hydro,
                    phone = phone,
                    onPhoneChange = { phone = it },
                    packages = packages,
                    amount = amount,
                    onAmountChange = { amount = it },
                    state = state,
                )
            }
            // 只列出水卡充值类型的记录
            val records = state.rechargeRecords.filter { it.rechargeType == RechargeType.WATER_CARD.code }
            // With no matching records, one hint row is shown instead of an empty list.
            if (records.isEmpty()) {
                item {
                    Text(
                        text = "暂无水卡充值记录。",
                        fontSize = 12.sp,
                        color = TextHint,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
            } else {
                items(records) {
                    RechargeRecordItem(record = it)
                }
            }
            // The trailing spacer keeps the last record clear of the bottom edge.
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }
    }
}

/**
 * Holds no state of its own: phone and amount come in as values, and every edit goes back out
 * through onPhoneChange or onAmountChange, so the caller decides where the text lives.
 */
@Composable
private fun RechargeScreenHeader(
    amountValue: BigDecimal,
    isPackage200: Boolean,
    unlock: Package200Unlock?,
    payableQr: AppRepository.PayableDeviceQrs?,
    model: AppViewModel,
    payFlow: PayFlow,
    context: Context,
    hydro: BigDecimal,
    phone: String,
    onPhoneChange: (String) -> Unit,
    packages: List<String>,
    amount: String,
    onAmountChange: (String) -> Unit,
    state: AppUiState
) {
    // A null payableQr yields an empty list, which both shows the not-ready notice and disables
    // the pay button.
    val qrItems = payableQr?.items.orEmpty()
    Column(modifier = Modifier.fillMaxWidth()) {
        // When payableQr is null, name, phone and hint all arrive as empty strings; the notice
        // then falls back to its default message.
        DeviceQrNotice(
            available = qrItems.isNotEmpty(),
            name = payableQr?.agentName.orEmpty(),
            phone = payableQr?.agentPhone.orEmpty(),
            count = qrItems.size,
            message = payableQr?.hint.orEmpty()
        )
        Spacer(modifier = Modifier.height(12.dp))
        AppCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "充值手机号",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary,
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = phone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "充值金额（元）",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    packages.forEach { p ->
                        OutlinedButton(onClick = { onAmountChange(p) }) {
                            Text(text = "¥$p")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // KeyboardType.Decimal only selects the soft keyboard; onValueChange passes any
                // typed text through unchanged.
                OutlinedTextField(
                    value = amount,
                    onValueChange = onAmountChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = when {
                        // For the 200 package, the unlock status replaces the hydro estimate. A
                        // package counts as unlocked only once unlock.unlocked is true.
                        isPackage200 && unlock?.unlocked == true -> "200 元套餐已解锁"
                        isPackage200 -> "200 元套餐：付款审核通过后解锁"
                        else -> "预计获得氢积分：${hydro.stripTrailingZeros().toPlainString()}"
                    },
                    fontSize = 12.sp,
                    color = HydroGold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The button needs at least one QR option, a non-blank phone and an amount above
                // zero. The onConfirmed lambda captures phone and amountValue as they were when
                // this composition ran, so the submitted values are the ones on screen at the
                // moment of the tap.
                Button(
                    onClick = {
                        payFlow.start(
                            PayRequest(
                                title = RechargeType.WATER_CARD.label,
                                amount = amountValue.stripTrailingZeros().toPlainString(),
                                options = qrItems.map { PayQrOption(title = it.deviceCode, source = deviceQrSourceOf(context, it)) },
                                onConfirmed = {
                                    model.applyWaterCardRecharge(
                                        phone = phone.trim(),
                                        amount = amountValue.toPlainString(),
                                        onDone = {}
                                    )
                                }
                            )
                        )
                    },
                    enabled = qrItems.isNotEmpty() && phone.isNotBlank() && amountValue > BigDecimal.ZERO,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label uses the same stripped form as the dialog, so input "200.0" reads
                    // "¥200".
                    Text(text = "💧 去充值 ¥${amountValue.stripTrailingZeros().toPlainString()}")
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // This count uses the same rechargeType filter as the list in RechargeScreen; if either
        // filter changes alone, the header count no longer matches the rows below it.
        Text(
            text = "我发起的水卡充值记录（${state.rechargeRecords.count { it.rechargeType == RechargeType.WATER_CARD.code }}）",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = TextPrimary,
        )
    }
}

/**
 * The recharge form driven by hoisted states: the same content as RechargeScreenHeader, with the
 * phone and amount read from and written back to phoneState and amountState.
 */
@Composable
internal fun RechargeScreenContent(
    isPackage200: Boolean,
    unlock: Package200Unlock,
    deviceQr: AppRepository.PayableDeviceQrs?,
    viewModel: AppViewModel,
    amountValue: BigDecimal,
    payFlow: PayFlow,
    deviceQrContext: Context,
    hydroPreview: BigDecimal,
    phoneState: MutableState<String>,
    packages: List<String>,
    amountState: MutableState<String>,
    state: AppUiState
) {
    // Reading phoneState.value and amountState.value here subscribes this composable to them, so
    // writing either holder through the callbacks recomposes the form. Unlike the header, this
    // entry point requires a non-null unlock.
    RechargeScreenHeader(
        amountValue = amountValue,
        isPackage200 = isPackage200,
        unlock = unlock,
        payableQr = deviceQr,
        model = viewModel,
        payFlow = payFlow,
        context = deviceQrContext,
        hydro = hydroPreview,
        phone = phoneState.value,
        onPhoneChange = { phoneState.value = it },
        packages = packages,
        amount = amountState.value,
        onAmountChange = { amountState.value = it },
        state = state,
    )
}

/** 收款设备码状态提示：就绪时显示收款方与设备码数量，否则显示原因。 */
@Composable
private fun DeviceQrNotice(
    available: Boolean,
    name: String,
    phone: String,
    count: Int,
    message: String
) {
    // Background and text colours are both chosen by availability alone; name, phone and count
    // appear only in the available case.
    val bg = if (available) Color(0xFFE8F5E9) else Color(0xFFFDECEC)
    val tx = if (available) SuccessGreen else Color(0xFFD93025)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(12.dp)
    ) {
        Column {
            Text(
                text = if (available) "收款设备码已就绪" else "收款设备码未就绪",
                fontSize = 13.sp, fontWeight = FontWeight.Bold, color = tx
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (available) {
                    "收款方：$name（$phone）\n名下设备码 $count 个，付款时可在弹窗里切换。"
                } else {
                    // A blank hint from the repository falls back to
                    // AppRepository.NO_AGENT_DEVICE_QR, so the not-ready notice is never empty.
                    message.ifBlank { AppRepository.NO_AGENT_DEVICE_QR }
                },
                fontSize = 11.sp,
                color = if (available) TextSecondary else tx,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Sources are tried in order: a non-blank imagePath wins, then a drawable looked up by name.
 * getIdentifier returns 0 when no drawable has that name, so a missing name like "qr_a" falls back
 * to the placeholder, as does an item with both fields blank.
 */
private fun deviceQrSourceOf(context: Context, qr: AppRepository.PayableDeviceQrs.Item): PayQrSource =
    when {
        qr.imagePath.isNotBlank() -> PayQrSource.Image(qr.imagePath)
        qr.localDrawable.isNotBlank() -> {
            val resId = context.resources.getIdentifier(qr.localDrawable, "drawable", context.packageName)
            if (resId != 0) PayQrSource.Resource(resId) else PayQrSource.Resource(R.drawable.ic_pay_qr_placeholder)
        }
        else -> PayQrSource.Resource(R.drawable.ic_pay_qr_placeholder)
    }

/**
 * Renders any recharge type, not only water cards: the title is chosen by rechargeType, with
 * unmatched codes shown as the water-card title.
 */
@Composable
fun RechargeRecordItem(record: RechargeRecordDto) {
    AppCard(
        modifier = Modifier.padding(vertical = 4.dp),
    ) {
        Column {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = when (record.rechargeType) {
                            RechargeType.FREE_DEVICE.code -> "充1万水费得水机"
                            RechargeType.DISCOUNT.code -> "折扣批发申请"
                            else -> "免费喝水（水卡充值）"
                        },
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "充卡手机：${record.phone}",
                        fontSize = 12.sp, color = TextSecondary
                    )
                }
                // The raw status is mapped through AuditStatus.of before the badge renders it.
                StatusBadge(status = AuditStatus.of(record.status))
            }
            Spacer(Modifier.height(10.dp))
            HDivider()
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "充值金额",
                        fontSize = 11.sp, color = TextSecondary
                    )
                    // Parsable amounts are normalised, so "200.00" shows "200 元"; text that does
                    // not parse is shown as stored.
                    Text(
                        text = "${record.amount.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: record.amount} 元",
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(text = "获得氢积分", fontSize = 11.sp, color = TextSecondary)
                    // Unlike the amount, an unparsable hydro award falls back to "0" rather than
                    // to the raw text.
                    Text(
                        text = record.hydroAward.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "0",
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, color = HydroGold
                    )
                }
                // With weights 1, 1 and 1.2, the time column gets 1.2/3.2, or 37.5%, of the row
                // width, leaving more room for the formatted date.
                Column(Modifier.weight(1.2f)) {
                    Text(
                        text = "申请时间",
                        fontSize = 11.sp, color = TextSecondary
                    )
                    Text(
                        text = formatDateTime(record.createTime),
                        fontSize = 12.sp, color = TextPrimary
                    )
                }
            }
            // The reviewer's remark row, with its spacer, appears only when the remark has visible
            // text.
            if (record.remark.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "核发意见：${record.remark}",
                    fontSize = 12.sp, color = TextSecondary
                )
            }
            // This compares the raw status with AuditStatus.PENDING.value directly, without going
            // through AuditStatus.of, and shows the waiting note only for pending records.
            if (record.status == AuditStatus.PENDING.value) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "※ 申请已提交，等待后台管理人员核对收款记录后核发氢积分",
                    fontSize = 10.sp, color = TextHint
                )
            }
        }
    }
}
