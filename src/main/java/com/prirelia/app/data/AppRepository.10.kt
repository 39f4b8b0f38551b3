package com.prirelia.app.data

import com.prirelia.app.domain.model.StarLevel
import java.math.BigDecimal

class AppRepository {

    /**
     * Generated equals and hashCode compare BigDecimal fields by value and scale, so a rate of 0.5
     * and 0.50 make two applications unequal.
     */
    data class DiscountApplication(
        val recordId: Long,
        val starLevel: StarLevel,
        val discountRate: BigDecimal,
        val consumedHydro: BigDecimal,
        val wholeSaleWaterFee: BigDecimal
    )

    /**
     * The same scale-sensitive equality applies here: amounts must share a scale before rows are
     * compared or used as keys.
     */
    data class GrantRow(
        val userId: Long,
        val phone: String,
        val relation: String,
        val rechargeAmount: BigDecimal,
        val selfHydro: BigDecimal,
        val uplineCHydro: BigDecimal,
        val uplineCDirect: Int,
        val uplineBHydro: BigDecimal,
        val topHydro: BigDecimal,
        val directDeviceCount: Int,
        val directDeviceHistory: Int,
        val directDeviceReward: BigDecimal,
        val selfDeviceCount: Int,
        val selfDeviceHistory: Int,
        val monthlySubsidy: BigDecimal,
        val star1Discount: BigDecimal,
        val star2Discount: BigDecimal,
        val star3Discount: BigDecimal,
        val star4Discount: BigDecimal,
        val star5Discount: BigDecimal
    )
}
