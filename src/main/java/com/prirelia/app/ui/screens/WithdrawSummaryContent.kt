/*
 * Renders the withdraw summary: the withdrawable amount with the star badge, a row of total,
 * frozen and package-locked figures, then notices that depend on the star level, activation, the
 * 200 package unlock state and the queue of pending withdrawals. With a null overview the figures
 * read zero and the activation and pending notices are skipped. The star notice and the unlock
 * notice still follow star and state.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.common.HydroAmountText
import com.prirelia.app.ui.common.LabeledValue
import com.prirelia.app.ui.common.StarBadge
import com.prirelia.app.ui.common.pretty
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.math.BigDecimal

/** 提现概览：可提现氢积分、星级、冻结/锁定部分与提现权限提示 */
@Composable
internal fun WithdrawSummaryContent(
    available: BigDecimal,
    state: AppUiState,
    overview: HomeOverview?,
    star: StarLevel,
) {
    // A null overview makes every account figure below fall back to BigDecimal.ZERO.
    val account = overview?.account
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("可提现氢积分", modifier = Modifier.weight(1f), color = textSecondary, fontSize = 12.sp)
            StarBadge(star)
        }
        Spacer(Modifier.height(4.dp))
        // available is shown as passed in; any rounding is left to the caller.
        HydroAmountText(available, large = true)
        Spacer(Modifier.height(10.dp))
        // Each LabeledValue has weight 1f, so the three figures split the row equally.
        Row(modifier = Modifier.fillMaxWidth()) {
            LabeledValue("总氢积分", (account?.totalHydro ?: BigDecimal.ZERO).pretty(), Modifier.weight(1f), valueSize = 14)
            LabeledValue("提现冻结", (account?.frozenHydro ?: BigDecimal.ZERO).pretty(), Modifier.weight(1f), valueSize = 14)
            LabeledValue("套餐锁定", (account?.lockedPackage200Hydro ?: BigDecimal.ZERO).pretty(), Modifier.weight(1f), valueSize = 14)
        }
        // 提现权限：0星无权限；未做过折扣批发的需先激活
        if (star == StarLevel.NORMAL) {
            // NORMAL is checked first and the branches are exclusive, so at most one permission
            // notice shows, and the activation notice reaches only starred agents.
            Spacer(Modifier.height(8.dp))
            Text("0星代理暂无提现权限，请先成为星级代理", color = errorRed, fontSize = 11.sp)
        } else if (overview != null && !overview.withdrawActivated) {
            Spacer(Modifier.height(8.dp))
            Text("提现需先点击「折扣批发」激活后才能提现", color = errorRed, fontSize = 11.sp)
        }
        val unlock = state.package200Unlock
        // Both conditions are needed: an unlock state that is not unlocked but has zero locked
        // hydro shows nothing.
        if (!unlock.unlocked && unlock.lockedHydro > BigDecimal.ZERO) {
            Spacer(Modifier.height(6.dp))
            Text(
                "200 元套餐赠送的 ${unlock.lockedHydro.pretty()} 氢积分需解锁后提现（直推满${state.settings.unlockDirectCount}人 或 排队后新增200元客户满${state.settings.unlockQueueCount}人）",
                color = textHint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        // A null overview counts as zero pending, so the text below runs only when overview is
        // non-null.
        if ((overview?.pendingWithdrawCount ?: 0) > 0) {
            Spacer(Modifier.height(6.dp))
            Text("有 ${overview?.pendingWithdrawCount} 笔提现正在排队审核", color = goldPrimary, fontSize = 11.sp)
        }
    }
}
