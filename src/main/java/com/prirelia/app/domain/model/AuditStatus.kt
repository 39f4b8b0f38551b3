package com.prirelia.app.domain.model

/** 审核状态，未知取值按待审核处理。 */
enum class AuditStatus(val value: Int, val label: String) {
    PENDING(0, "待审核"),
    APPROVED(1, "已通过"),
    REJECTED(2, "已拒绝"),
    PROCESSING(3, "处理中");

    companion object {
        /**
         * Any value outside 0..3 maps to PENDING, e.g. of(7) returns PENDING.
         */
        fun of(v: Int) = entries.firstOrNull { it.value == v } ?: PENDING
    }
}
