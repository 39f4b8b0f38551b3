/*
 * Lists the recharge types, each with a code used for lookup and a display label.
 */
package com.prirelia.app.domain.model

/**
 * 充值类型
 */
enum class RechargeType(val code: String, val label: String) {
    WATER_CARD("water_card", "免费喝水（水卡充值）"),
    FREE_DEVICE("free_device", "免2000元押金得水机"),
    DISCOUNT("discount", "折扣批发");

    companion object {
        /**
         * Any unmatched code falls back to WATER_CARD instead of failing, so of("x") returns
         * WATER_CARD.
         */
        fun of(code: String): RechargeType = entries.firstOrNull { it.code == code } ?: WATER_CARD
    }
}
