package com.prirelia.app.data

import java.math.BigDecimal

/**
 * Negatives become BigDecimal.ZERO, e.g. -0.50 gives 0; zero and positive values are returned as
 * they are.
 */
internal fun BigDecimal.coerceAtLeastZero(): BigDecimal =
    if (this < BigDecimal.ZERO) BigDecimal.ZERO else this
