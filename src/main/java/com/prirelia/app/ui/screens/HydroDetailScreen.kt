/*
 * Shows the hydro points ledger: a summary card, a row of source-type filter chips, and a list of
 * records. The data comes from AppUiState. The only local state is the selected filter type, and
 * the header writes to it through a callback. Each recomposition filters the records by that
 * type's code. Each matching record is drawn as a card, or an empty hint is shown if none match,
 * and a bottom spacer ends the list.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.formatDateTime
import com.prirelia.app.ui.theme.ErrorRed
import com.prirelia.app.ui.theme.GoldLight
import com.prirelia.app.ui.theme.GoldPrimary
import com.prirelia.app.ui.theme.HydroGold
import com.prirelia.app.ui.theme.SuccessGreen
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.Color
import com.prirelia.app.domain.model.HydroAccount
import com.prirelia.app.ui.common.EmptyHint
import com.prirelia.app.ui.common.HydroAmountText
import com.prirelia.app.ui.common.LabeledValue
import com.prirelia.app.ui.common.pretty
import com.prirelia.app.ui.theme.CardWhite
import java.math.BigDecimal

/**
 * 氢积分明细页，可按来源类型筛选记录
 */
@Composable
fun HydroDetailScreen(
    state: AppUiState,
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val overview = state.overview

    // Both overview and its account may be null; the header then shows zero for every balance.
    val account = overview?.account

    // A null filter means "all". The choice lives only while this composable stays in composition,
    // so it resets to "all" once the screen is left.
    var filterType by remember { mutableStateOf<HydroSourceType?>(null) }
    // Records are matched on the type's code, not the enum entry. Types that share a code
    // therefore all show up under one chip.
    val records = state.hydroRecords.filter { r ->
        val t = filterType
        t == null || r.changeType == t.code
    }

    ScreenScaffold(title = "氢积分明细", onBack = onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
        ) {
            // The header gets the unfiltered state and a setter for filterType. A chip tap updates
            // the state and recomposes this list with the new filter.
            item { HydroDetailHeader(account, state, filterType) { filterType = it } }

            // This branch covers both an empty ledger and a filter that excludes every record.
            if (records.isEmpty()) {
                item { HydroEmptyRecords() }
            } else {
                items(records) { rec ->
                    HydroRecordItem(rec)
                }
            }

            item { HydroFooter() }
        }
    }
}

@Composable
private fun HydroRecordItem(rec: HydroRecordDto) {
    // An amount that cannot be parsed is treated as zero. Zero counts as positive, so it shows as
    // a green "+0".
    val amountBd = rec.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // For example, "2.50" displays as "+2.5" in green. "-1.500" displays as "-1.5" in red, because
    // toPlainString already carries the minus sign.
    val positive = amountBd >= BigDecimal.ZERO

    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first enum entry whose code matches supplies the label. An unknown code
                // falls back to the raw changeType text.
                val typeLabel = HydroSourceType.entries.firstOrNull { it.code == rec.changeType }?.label
                    ?: rec.changeType
                Text(
                    text = typeLabel,
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = (if (positive) "+" else "") + amountBd.stripTrailingZeros().toPlainString(),
                    color = if (positive) SuccessGreen else ErrorRed,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // If balanceAfter cannot be parsed, the text shows "0". A full-width space separates
            // the time from the balance.
            Text(
                text = "${formatDateTime(rec.createTime)}　变动后余额：${rec.balanceAfter.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "0"}",
                color = TextSecondary,
                fontSize = 11.sp,
            )
            // A blank remark gets no spacer either, so the card stays compact.
            if (rec.remark.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(rec.remark, color = HydroGold, fontSize = 11.sp)
            }
            // The badge is shown only for records flagged as coming from a team reward.
            if (rec.fromTeamReward) {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(GoldLight)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("上级计提（最近一位/星级，防重复计提标记）", color = GoldPrimary, fontSize = 10.sp)
                }
            }
        }
    }
}

/** 明细页头部：氢积分汇总 + 按来源类型筛选 */
@Composable
private fun HydroDetailHeader(
    account: HydroAccount?,
    state: AppUiState,
    filterType: HydroSourceType?,
    onFilterChange: (HydroSourceType?) -> Unit,
) {
    // 同一 code 的来源只留一个筛选项（两个"好友喝水"共用 share）
    val filters = listOf<Pair<HydroSourceType?, String>>(null to "全部") +
        HydroSourceType.entries.distinctBy { it.code }.map { it to it.label }
    Column {
        AppCard {
            Column {
                Text("氢积分总额", color = TextSecondary, fontSize = 12.sp)
                HydroAmountText(account?.totalHydro ?: BigDecimal.ZERO, large = true)
                Spacer(Modifier.height(10.dp))
                Row {
                    // Each balance falls back to zero when the account is missing.
                    LabeledValue("可提现", (account?.withdrawableHydro ?: BigDecimal.ZERO).pretty(), Modifier.weight(1f), valueSize = 14)
                    LabeledValue("提现冻结", (account?.frozenHydro ?: BigDecimal.ZERO).pretty(), Modifier.weight(1f), valueSize = 14)
                    // This counts all records, not just the filtered ones, so it does not change
                    // when a chip is selected.
                    LabeledValue("明细条数", "${state.hydroRecords.size}", Modifier.weight(1f), valueSize = 14)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is marked selected when its entry equals filterType. Because of distinctBy,
            // only the first entry for each code can ever be the selected one.
            filters.forEach { (type, label) ->
                val sel = filterType == type
                // Clicking a chip always sets that chip's type, even if it is already selected.
                // Tapping "全部" is the only way to clear the filter.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (sel) GoldPrimary else CardWhite)
                        .clickable { onFilterChange(type) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(label, fontSize = 12.sp, color = if (sel) Color.White else TextSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
private fun HydroEmptyRecords() {
    // This is only reached when the filtered list is empty.
    EmptyHint("暂无氢积分明细")
}

/**
 * Adds space below the last item so it does not sit flush with the screen edge.
 */
@Composable
private fun HydroFooter() {
    // 底部留白
    Spacer(Modifier.height(24.dp))
}
