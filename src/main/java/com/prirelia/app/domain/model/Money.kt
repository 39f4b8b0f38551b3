/*
 * Money helpers that parse strings into BigDecimal, round to cents with HALF_UP and build display
 * text.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.math.RoundingMode

fun String.bd(): BigDecimal = BigDecimal(this)

/**
 * JvmName stops this from clashing with String.bd(), which compiles to the same static signature.
 */
@JvmName("bdOf")
fun bd(value: String): BigDecimal = value.bd()

fun BigDecimal.money(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

@JvmName("moneyOf")
fun money(value: BigDecimal): BigDecimal = value.money()

/**
 * Rounds to cents, then drops trailing zeros: 12.50 gives "12.5", 100.00 gives "100".
 */
fun BigDecimal.pretty(): String = money().stripTrailingZeros().toPlainString()
