/*
 * Adds the discount wholesale recharge page to a LazyList: one item with the summary card, the
 * application form and the history header, followed by one row per recharge record. Every figure
 * and flag arrives as a parameter, and the function computes nothing itself. It passes the view
 * model and the hoisted hydro input state through to the form.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.SectionHeader

import java.math.BigDecimal

internal fun LazyListScope.discountRechargePages(
    star: StarLevel,
    rateText: String,
    state: AppUiState,
    usableHydro: BigDecimal,
    overLimit: Boolean,
    hydro: BigDecimal,
    vm: AppViewModel,
    hydroInputState: MutableState<String>,
    wholesaleWaterFee: BigDecimal,
    records: List<RechargeRecordDto>
) {
    item {
        AppCard { DiscountRechargeSummary(star, rateText, state, usableHydro) }
        Spacer(Modifier.height(12.dp))
        AppCard {
            DiscountApplicationForm(
                overLimit = overLimit,
                hydro = hydro,
                usableHydro = usableHydro,
                vm = vm,
                hydroInputState = hydroInputState,
                wholesaleWaterFee = wholesaleWaterFee
            )
        }
        Spacer(Modifier.height(12.dp))
        SectionHeader("折扣批发申请记录")
    }
    // Each record row also reads state.settings. No key is given, so Compose identifies the rows
    // by their position in records.
    items(records) { r ->
        DiscountApplicationItem(r, state.settings)
    }
}
