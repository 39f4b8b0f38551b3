/*
 * Renders the first item of the recharge screen's list: a card holding RechargeScreenContent, then
 * a 12 dp gap and a "充值记录" section header. The class stores every value that RechargeScreenContent
 * needs and passes each one on unchanged when it is invoked. The LazyItemScope argument goes
 * unused. Every field is a val, so new values need a new instance.
 */
package com.prirelia.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirelia.app.data.AppRepository
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.SectionHeader
import java.math.BigDecimal

internal class RechargeScreenItemLambda(
    private val isPackage200: Boolean,
    private val unlock: Package200Unlock,
    private val deviceQr: AppRepository.PayableDeviceQrs?,
    private val viewModel: AppViewModel,
    private val amountValue: BigDecimal,
    private val payFlow: PayFlow,
    private val deviceQrContext: Context,
    private val hydroPreview: BigDecimal,
    private val phoneState: MutableState<String>,
    private val packages: List<String>,
    private val amountState: MutableState<String>,
    private val state: AppUiState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only RechargeScreenContent sits inside AppCard. The spacer and the header are placed
        // after the card, directly in the list item.
        AppCard {
            RechargeScreenContent(
                isPackage200 = isPackage200,
                unlock = unlock,
                deviceQr = deviceQr,
                viewModel = viewModel,
                amountValue = amountValue,
                payFlow = payFlow,
                deviceQrContext = deviceQrContext,
                hydroPreview = hydroPreview,
                phoneState = phoneState,
                packages = packages,
                amountState = amountState,
                state = state
            )
        }
        Spacer(Modifier.height(12.dp))
        SectionHeader("充值记录")
    }
}
