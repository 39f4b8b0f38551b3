/*
 * Shows the withdraw form and the withdraw records from the current AppUiState, and shows nothing
 * at all until an overview is present. On every recomposition the typed text is parsed to a
 * BigDecimal and checked against the withdrawable balance, cut to two decimals. When the user's
 * payee name and phone are both filled, pressing the button submits directly through
 * vm.applyWithdraw. When either is blank, the button keeps the typed text in pendingAmount and
 * opens WechatPayeeDialog, whose save hands the new payee and that kept text to
 * vm.saveWechatPayee.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import java.math.BigDecimal
import java.math.RoundingMode

/* =========================================
 *  WithdrawScreen – 提现表单 + 提现记录列表
 * ========================================= */
@Composable
fun WithdrawScreen(state: AppUiState, vm: AppViewModel) {

    // These values live in plain remember, so a configuration change such as rotation clears them.
    var input by remember { mutableStateOf("") }
    // Holds the raw input text, not the parsed amount, as it was when the payee dialog was opened.
    var pendingAmount by remember { mutableStateOf("") }
    // Both payee fields are read from the user on every recomposition; a null user gives empty
    // strings, so payeeComplete is false.
    val payeeName = state.user?.wechatName.orEmpty()
    val payeePhone = state.user?.wechatPhone.orEmpty()
    var payeeDialog by remember { mutableStateOf(false) }

    // The remember calls above run before this return, so their slot order stays the same whether
    // or not an overview exists yet.
    val overview: HomeOverview = state.overview ?: return
    // Extra digits are cut off rather than rounded up, so the shown limit never exceeds the
    // withdrawable balance.
    val available: BigDecimal = overview.account.withdrawableHydro.setScale(2, RoundingMode.DOWN)
    val star: StarLevel = overview.user.starLevel
    // Empty or non-numeric input counts as zero, which keeps the submit button disabled.
    val amount: BigDecimal = input.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // A value made only of spaces counts as missing, which sends the button to the payee dialog
    // instead of submitting.
    val payeeComplete = payeeName.isNotBlank() && payeePhone.isNotBlank()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        // Header: balance, amount input and submit button
        item {
            Column {
                Text("可提现余额 ¥$available")
                Text("当前星级 $star")
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("提现金额") }
                )
                if (payeeComplete) {
                    Text("收款人：$payeeName $payeePhone")
                }
                // Enabled only for 0 < amount <= available. With 123.45 available, an input of
                // 123.456 stays disabled.
                Button(
                    onClick = {
                        if (!payeeComplete) {
                            // Ask for payee details first and keep the requested amount
                            pendingAmount = input
                            payeeDialog = true
                        } else {
                            // toPlainString keeps exponent notation out of the request: input
                            // "1E+2" parses to 100 and is sent as "100".
                            vm.applyWithdraw(amount.toPlainString(), payeePhone, payeeName)
                        }
                    },
                    enabled = amount > BigDecimal.ZERO && amount <= available
                ) {
                    Text("申请提现")
                }
            }
        }

        // An empty list shows one placeholder row instead of nothing.
        if (state.withdrawRecords.isEmpty()) {
            item {
                Text("暂无提现记录")
            }
        } else {
            // Each record is shown through its toString, and with no key the rows are tracked by
            // position.
            items(state.withdrawRecords) { record ->
                Text(record.toString())
            }
        }

        item {
            Spacer(Modifier.height(24.dp))
        }
    }

    // Saving the payee then submits the kept amount.
    if (payeeDialog) {
        // Dismissing only hides the dialog; pendingAmount keeps its text until the button stores a
        // new one.
        WechatPayeeDialog(payeePhone, payeeName, forWithdraw = true, onDismiss = { payeeDialog = false }) { p, name ->
            payeeDialog = false
            vm.saveWechatPayee(p, name, pendingAmount)
        }
    }
}
