/*
 * Lists income sources, each carrying a stored code, a display label and ratio text. `of` maps a
 * stored code back to its entry, falling back to WATER_CARD_RECHARGE when nothing matches, while
 * `forStar` returns a discount reward source only for star levels 2 to 5 and null otherwise.
 */
package com.prirelia.app.domain.model

/** 来源类型枚举 */
enum class HydroSourceType(val code: String, val label: String, val ratioText: String) {
    WATER_CARD_RECHARGE("water_card", "自己喝水", "200元套餐×25%"),
    SHARE_FRIEND_RECHARGE_1("share", "好友喝水", "×25%"),
    /**
     * This entry shares the code "share" with SHARE_FRIEND_RECHARGE_1, and since `of` takes the
     * first declared match, `of("share")` returns SHARE_FRIEND_RECHARGE_1.
     */
    SHARE_FRIEND_RECHARGE_2("share", "好友喝水", "×25%"),
    SELF_DEVICE_RECHARGE("self_device", "自营机售水奖", "×30%"),
    DIRECT_DEVICE_RECHARGE("direct_device", "好友机售水奖", "×10%"),
    MONTHLY_SUBSIDY("monthly_subsidy", "售水机补贴", "×200/月"),
    DIRECT_DEVICE_REWARD("direct_device_reward", "好友机奖", "×500/台"),

    /** 2~5 星各自独立的折扣水费代理奖来源 code */
    DISCOUNT_TEAM_REWARD_2("discount_2", "2星折扣水费代理奖", "×1%"),
    DISCOUNT_TEAM_REWARD_3("discount_3", "3星折扣水费代理奖", "×2%"),
    DISCOUNT_TEAM_REWARD_4("discount_4", "4星折扣水费代理奖", "×2%"),
    DISCOUNT_TEAM_REWARD_5("discount_5", "5星折扣水费代理奖", "×5%"),

    WITHDRAW("withdraw", "提现核销", "-");

    companion object {
        fun of(code: String): HydroSourceType =
            entries.firstOrNull { it.code == code } ?: WATER_CARD_RECHARGE

        /** 是否为折扣代理奖来源（discount_ 前缀） */
        fun isDiscountTeamReward(code: String): Boolean = code.startsWith("discount_")

        fun forStar(star: StarLevel): HydroSourceType? = when (star) {
            StarLevel.STAR2 -> DISCOUNT_TEAM_REWARD_2
            StarLevel.STAR3 -> DISCOUNT_TEAM_REWARD_3
            StarLevel.STAR4 -> DISCOUNT_TEAM_REWARD_4
            StarLevel.STAR5 -> DISCOUNT_TEAM_REWARD_5
            else -> null
        }
    }
}
