/*
 * Composes the top of the withdraw list from values and state holders that the caller hands in: a
 * summary card, an amount form card, the WeChat payee section and the records section header.
 * Typing writes a digits-only string into input, while the button's enablement uses the separately
 * passed amount, so the two agree only if the caller derives amount from the same text. Pressing
 * apply either calls vm.applyWithdraw with the raw digits and the current payee, or stores the
 * text in pendingAmount and sets payeeDialog. Editing the payee sets pendingAmount to null first,
 * so whoever shows the dialog can tell the two cases apart.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.WithdrawRecord
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.common.SectionHeader
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.TextHint as textHint
import java.math.BigDecimal

/**
 * Header items of the withdraw list. Callers own the state holders, and the component writes to
 * them; amount is passed in alongside the raw input text.
 */
internal class WithdrawListHeader(
    private val payeeComplete: Boolean,
    private val available: BigDecimal,
    private val state: AppUiState,
    private val overview: HomeOverview?,
    private val star: StarLevel,
    private val vm: AppViewModel,
    private val payeePhone: MutableState<String>,
    private val payeeName: MutableState<String>,
    private val amount: BigDecimal,
    private val input: MutableState<String>,
    private val pendingAmount: MutableState<String?>,
    private val payeeDialog: MutableState<Boolean>,
) {
    /**
     * The blocks are stacked with 12 dp gaps in a fixed order: summary, amount form, payee
     * section, then the title of the records that the list shows below.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AppCard {
            WithdrawSummaryContent(available = available, state = state, overview = overview, star = star)
        }
        Spacer(modifier = Modifier.height(12.dp))
        AppCard {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Non-digits are dropped, not rejected: pasting "12.5" leaves "125". The
                // placeholder strips trailing zeros before toPlainString, so a minimum of 200.00
                // reads as "200" rather than "200.00" or "2E+2".
                AppTextField(
                    value = input.value,
                    onValueChange = remember {
                        { next: String ->
                            // Only digits are accepted in the amount field
                            input.value = next.filter { it.isDigit() }
                        }
                    },
                    label = "提现氢积分数量",
                    placeholder = "最低 ${WithdrawRecord.MIN_WITHDRAW_AMOUNT.stripTrailingZeros().toPlainString()} 氢积分",
                    keyboardType = KeyboardType.Number,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "提现需扣除10%综合服务费",
                    fontSize = 10.sp,
                    color = textHint,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The click lambda is rebuilt only when payeeComplete, vm or one of the payee
                // holders changes; input, pendingAmount and payeeDialog are read through whichever
                // holders it captured at that time. Enablement needs amount at or above the
                // minimum plus an overview with withdrawActivated set; the star level is not
                // checked here.
                GoldButton(
                    text = "申请提现",
                    onClick = remember(payeeComplete, vm, payeePhone, payeeName) {
                        {
                            // With payee details incomplete, the typed amount is kept in
                            // pendingAmount and the payee dialog opens instead of applying.
                            if (!payeeComplete) {
                                pendingAmount.value = input.value
                                payeeDialog.value = true
                            } else {
                                // The raw digit string is sent; onNeedPayee repeats the same
                                // stash-and-open path if the view model needs payee details.
                                vm.applyWithdraw(
                                    hydroAmount = input.value,
                                    wechatPhone = payeePhone.value,
                                    wechatName = payeeName.value,
                                    onNeedWechatInfo = {
                                        pendingAmount.value = input.value
                                        payeeDialog.value = true
                                    },
                                )
                            }
                        }
                    },
                    enabled = amount >= WithdrawRecord.MIN_WITHDRAW_AMOUNT &&
                        overview != null &&
                        overview.withdrawActivated,
                )
                // The hint shows whenever amount is under the minimum, including zero; with a
                // minimum of 200, an amount of 199 shows it and 200 hides it.
                if (amount < WithdrawRecord.MIN_WITHDRAW_AMOUNT) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "提现满 200 氢积分时才可申请",
                        fontSize = 11.sp,
                        color = errorRed,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The section gets the current payee text and the completeness flag; its edit action is
        // remembered once, with no keys.
        WechatTransferSection(
            phone = payeePhone.value,
            name = payeeName.value,
            complete = payeeComplete,
            onEdit = remember {
                {
                    // A null pending amount marks this as a payee edit, not a withdrawal waiting
                    // on payee details.
                    pendingAmount.value = null
                    payeeDialog.value = true
                }
            },
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Only the title is drawn here; the record rows or the empty hint come from the
        // surrounding list.
        SectionHeader(title = "提现记录")
    }
}
