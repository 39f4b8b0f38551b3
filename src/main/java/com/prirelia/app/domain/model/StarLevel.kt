/*
 * Lists the star levels from 0 to 5, each with an integer level and a display label.
 */
package com.prirelia.app.domain.model

/**
 * 星级代理等级
 */
enum class StarLevel(val level: Int, val label: String) {
    NORMAL(0, "0星代理"),
    STAR1(1, "1星代理"),
    STAR2(2, "2星代理"),
    STAR3(3, "3星代理"),
    STAR4(4, "4星代理"),
    STAR5(5, "5星代理");

    companion object {
        /**
         * Any level with no match, such as -1 or 6, resolves to NORMAL instead of failing.
         */
        fun of(level: Int): StarLevel = entries.firstOrNull { it.level == level } ?: NORMAL
    }
}
