/*
 * Lays out the withdraw page as one LazyColumn: a header item built by WithdrawListHeader, then
 * either an empty hint or one row per withdraw record, then a bottom spacer. Plain values and
 * setter callbacks from the caller are wrapped in ValueState so that the header can treat them as
 * MutableState. A write goes straight to the caller's setter, while reads keep returning the value
 * passed into this composition until the caller recomposes.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.EmptyHint
import java.math.BigDecimal

/**
 * 提现页列表：头部（概览、金额表单、微信转账信息）+ 提现记录。
 * WithdrawScreen owns every value; the header writes back through the setters passed in.
 */
@Composable
internal fun WithdrawScreenContent(
    withdrawableHydro: BigDecimal,
    overview: HomeOverview?,
    star: StarLevel,
    state: AppUiState,
    hasWechatTransferInfo: Boolean,
    vm: AppViewModel,
    payeePhone: String,
    payeeName: String,
    withdrawAmount: BigDecimal,
    withdrawAmountInput: String,
    onWithdrawAmountInputChange: (String) -> Unit,
    pendingWithdrawAmount: String?,
    setPendingWithdrawAmount: (String?) -> Unit,
    setShowPayeeDialog: (Boolean) -> Unit,
) {
    // A new header is built on every recomposition. Writes to phone and name are discarded, and
    // the dialog holder always reads false, because the caller owns those values.
    val header = WithdrawListHeader(
        payeeComplete = hasWechatTransferInfo,
        available = withdrawableHydro,
        state = state,
        overview = overview,
        star = star,
        vm = vm,
        payeePhone = ValueState(payeePhone) {},
        payeeName = ValueState(payeeName) {},
        amount = withdrawAmount,
        input = ValueState(withdrawAmountInput, onWithdrawAmountInputChange),
        // The pending amount is handed to saveWechatPayee.
        pendingAmount = ValueState(pendingWithdrawAmount, setPendingWithdrawAmount),
        // The header only opens the dialog; WithdrawScreen shows it.
        payeeDialog = ValueState(false, setShowPayeeDialog),
    )
    val records = state.withdrawRecords
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        item { header(this) }
        if (records.isEmpty()) {
            item { EmptyHint("暂无提现记录") }
        } else {
            // Rows are created by index over the same list, with no key, so they are tracked by
            // position.
            items(records.size, contentType = WithdrawItemsContentType(WithdrawItemsDefaultKey, records)) { index ->
                WithdrawItemsContent(records)(this, index)
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** A state view of a value held by the caller: reads give [current], writes go to [onChange]. */
private class ValueState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the value given at construction even after a write: with current "12", setting
     * "123" calls onChange("123"), but value stays "12" in this instance.
     */
    override var value: T
        get() = current
        set(next) = onChange(next)

    /**
     * Destructuring yields the held value and the callback, so val (v, set) = holder behaves as it
     * would for a real MutableState.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}
