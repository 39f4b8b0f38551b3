/*
 * Shows the discount wholesale screen, where users above the NORMAL star level enter an amount of
 * hydro points, see the water fee that amount buys, submit an application, and browse earlier
 * discount applications. DiscountRechargeScreen reads AppUiState, owns the input text state, and
 * on each recomposition derives the rate, usable points and over-limit flag. It passes these to
 * DiscountRechargeSummary and DiscountApplicationForm. The form writes keystrokes back into the
 * shared MutableState, which recomposes the screen so every derived value updates. History cards
 * come from DiscountApplicationItem.
 */
package com.prirelia.app.ui.screens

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.data.RemoteSettings
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.star
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.HDivider
import com.prirelia.app.ui.common.PrimaryButton
import com.prirelia.app.ui.common.RowKv
import com.prirelia.app.ui.common.StatusBadge
import com.prirelia.app.ui.common.formatDateTime
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.HydroGold as hydroGold
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

import java.math.BigDecimal
import java.math.RoundingMode

@Composable
fun DiscountRechargeScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    val user = state.user
    // With no user the level falls back to NORMAL, so isAgent is false and only the notice card is
    // shown.
    val star = user?.star ?: StarLevel.NORMAL
    // The state is remembered here rather than inside the form so the screen can parse it and
    // compute the fee and limit before the form is drawn.
    val hydroInputState = remember { mutableStateOf("1000") }
    val hydroInput by hydroInputState
    // Empty or non-numeric text becomes zero, and the submit button's hydro > 0 check then
    // disables it.
    val hydro = hydroInput.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val discountRate = state.settings.discountRate(star)        // 折扣率
    // 可批发水费 = 消耗氢积分 ÷ 折扣率
    val wholesaleWaterFee = if (discountRate.signum() > 0)
        // Example: 1000 points at rate 0.85 gives 1176.470…, which is rounded HALF_UP to scale 2,
        // giving 1176.47. The signum guard means a zero or negative rate shows 0 instead of
        // throwing ArithmeticException.
        hydro.divide(discountRate, 2, RoundingMode.HALF_UP)
    else BigDecimal.ZERO
    val selfDeviceHydro = state.overview?.account?.selfDeviceHydro ?: BigDecimal.ZERO
    val directDeviceHydro = state.overview?.account?.directDeviceHydro ?: BigDecimal.ZERO
    // 可用氢积分 = 自有设备 + 直推设备
    val usableHydro = selfDeviceHydro.add(directDeviceHydro)
    // BigDecimal's > uses compareTo, so scale is ignored and 1000 and 1000.00 count as equal.
    // Equality is allowed, so only a strictly larger amount is over the limit.
    val overLimit = hydro > usableHydro
    val isAgent = star != StarLevel.NORMAL
    // 0.85 becomes "85" and 0.8 becomes "80". stripTrailingZeros alone would give 8E+1, so
    // toPlainString keeps the text plain. The text is shown with the 折 suffix.
    val rateText = discountRate.movePointRight(2).stripTrailingZeros().toPlainString()

    ScreenScaffold(title = "折扣批发", onBack = onBack) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            if (!isAgent) {
                item { AppCard(Modifier.padding(top = 4.dp)) {
                    Text("折扣批发功能仅对代理星级开放。\n升级 R1 以上星级后即可向后台提交折扣批发申请，\n后台审核通过后由后台人员完成充值。",
                        color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                } }
                // Returning from the LazyColumn builder stops adding items, so non-agents get
                // neither the form nor the application history.
                return@LazyColumn
            }

            // 当前星级、折扣比例与申请表单
            item { AppCard(Modifier.padding(top = 4.dp)) {
                Column {
                    DiscountRechargeSummary(star, rateText, state, usableHydro)
                    Spacer(Modifier.height(10.dp))
                    DiscountApplicationForm(overLimit, hydro, usableHydro, vm, hydroInputState, wholesaleWaterFee, loading = state.loading)
                }
            } }

            // 申请记录
            val applications = state.rechargeRecords.filter { it.rechargeType == RechargeType.DISCOUNT.code }
            // Only records whose rechargeType equals the DISCOUNT code reach this point, in the
            // same order as state.rechargeRecords.
            if (applications.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), Alignment.Center) {
                        Text("暂无折扣批发申请记录", color = textHint, fontSize = 12.sp)
                    }
                }
            } else {
                items(applications) { rec -> DiscountApplicationItem(rec, state.settings) }
            }
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

@Composable
internal fun DiscountApplicationItem(rec: RechargeRecordDto, settings: RemoteSettings) {
    // The rate comes from the star level recorded with the application, not the user's current
    // level. It is still looked up in the current settings, so the displayed rate follows today's
    // setting for that level.
    val starAtApply = StarLevel.of(rec.starLevelAtRecharge)
    val discountRate = settings.discountRate(starAtApply)
    // An amount that cannot be parsed shows as 0 points and a 0 fee.
    val hydro = rec.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // This uses the same formula and rounding as the screen preview, so a pending card matches the
    // fee shown when the application was submitted, as long as the settings are unchanged.
    val wholesale = if (discountRate > BigDecimal.ZERO)
        hydro.divide(discountRate, 2, RoundingMode.HALF_UP)
    else BigDecimal.ZERO

    AppCard(Modifier.padding(vertical = 4.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${starAtApply.level}星折扣批发申请", color = textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                StatusBadge(status = AuditStatus.of(rec.status))
            }
            Spacer(Modifier.height(10.dp))
            HDivider()
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("消耗氢积分", color = textSecondary, fontSize = 11.sp)
                    // An amount such as 1000.00 is shown as "1000" rather than "1E+3".
                    Text(hydro.stripTrailingZeros().toPlainString(), color = hydroGold,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Text("折扣比例", color = textSecondary, fontSize = 11.sp)
                    Text("${discountRate.movePointRight(2).stripTrailingZeros().toPlainString()}折", color = goldPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Text("可批发水费", color = textSecondary, fontSize = 11.sp)
                    Text("${wholesale.stripTrailingZeros().toPlainString()} 元", color = textPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("申请时间：${formatDateTime(rec.createTime)}", color = textSecondary, fontSize = 11.sp)
            if (rec.remark.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text("后台备注：${rec.remark}", color = textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Only PENDING records get the waiting note. Every other status, approved or not, gets
            // the generic note.
            Text(
                if (rec.status == AuditStatus.PENDING.value)
                    "※ 等待后台管理人员核销氢积分，客户端不提供核销操作"
                else
                    "※ 核销结果由后台管理端处理",
                color = textHint, fontSize = 10.sp)
        }
    }
}

/** 当前星级、折扣比例与可用氢积分 */
@Composable
internal fun DiscountRechargeSummary(star: StarLevel, rateText: String, state: AppUiState, usableHydro: BigDecimal) {
    Column {
        RowKv("当前星级", "${star.level}星", valueColor = goldPrimary)
        RowKv("折扣比例", "${rateText}折", valueColor = goldPrimary)
        // Usable points are the sum of self-device and direct-device points, computed by the
        // caller.
        RowKv("可用氢积分", usableHydro.stripTrailingZeros().toPlainString(), valueColor = hydroGold)
    }
}

/** 折扣批发申请表单：输入消耗氢积分，显示可批发水费并提交 */
@Composable
internal fun DiscountApplicationForm(
    overLimit: Boolean,
    hydro: BigDecimal,
    usableHydro: BigDecimal,
    vm: AppViewModel,
    hydroInputState: MutableState<String>,
    wholesaleWaterFee: BigDecimal,
    loading: Boolean = false
) {
    Column {
        Text("消耗氢积分", color = textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        // Raw text is stored without filtering, so any input is accepted here and simply parses to
        // zero upstream.
        OutlinedTextField(
            value = hydroInputState.value, onValueChange = { hydroInputState.value = it },
            singleLine = true, isError = overLimit, modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = goldPrimary,
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                cursorColor = goldPrimary))
        // The field's error outline and this hint share the overLimit flag, so they always appear
        // together.
        if (overLimit) {
            Spacer(Modifier.height(2.dp))
            Text("超出可用氢积分", color = textHint, fontSize = 10.sp)
        }
        Spacer(Modifier.height(10.dp))

        RowKv("可批发水费", "${wholesaleWaterFee.stripTrailingZeros().toPlainString()} 元",
            valueColor = hydroGold, valueSize = 14)
        Spacer(Modifier.height(10.dp))

        // Submitting needs a positive amount that is not over the limit. The parsed value is sent
        // rather than the raw text, so an input of "1e3" is submitted as "1000". The button state
        // follows state.loading.
        PrimaryButton(text = "提交折扣批发申请", enabled = hydro > BigDecimal.ZERO && !overLimit,
            loading = loading,
            onClick = { vm.applyDiscountRecharge(hydro.toPlainString()) })
    }
}
