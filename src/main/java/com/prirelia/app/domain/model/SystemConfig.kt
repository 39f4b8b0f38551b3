/*
 * Holds one configuration entry as a string key, a string value and a description.
 */
package com.prirelia.app.domain.model

data class SystemConfig(
    val key: String,
    val value: String,
    val description: String
)
