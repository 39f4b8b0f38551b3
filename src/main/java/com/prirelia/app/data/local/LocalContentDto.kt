/*
 * Serializable content record holding a position, title, link and image details.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input that omits any field.
 */
@Serializable
data class LocalContentDto(
    val id: Long = 0,
    val position: String = "",
    val title: String = "",
    val linkUrl: String = "",
    val imageVersion: String = "",
    val imageFile: String = "",
)
