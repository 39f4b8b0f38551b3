/*
 * Turns a server time string into epoch milliseconds by trying formats from the most specific to
 * the least specific.
 */
package com.prirelia.app.data.remote.dto

import com.prirelia.app.data.local.toEpoch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime

/**
 * 后台时间字符串转 epoch 毫秒。
 * 支持 "yyyy-MM-dd HH:mm:ss"、ISO 形式（可带 T、毫秒与时区/Z）、纯日期 "yyyy-MM-dd" 和纯数字毫秒；
 * 不带时区的时间按设备时区解释。空串或无法解析时返回 0。
 */
fun serverTimeToEpoch(value: String): Long {
    val raw = value.trim()
    if (raw.isEmpty()) return 0L
    // Any all-digit string, with or without a sign, is taken as milliseconds before any date
    // parsing is tried.
    raw.toLongOrNull()?.let { return it }
    val iso = raw.replace(' ', 'T')
    runCatching { return OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
    runCatching { return LocalDateTime.parse(iso).toEpoch() }
    runCatching { return LocalDate.parse(raw).atStartOfDay().toEpoch() }
    return 0L
}
