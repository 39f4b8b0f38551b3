/*
 * Decoded image record holding id, MIME type and Base64 data, the data read through
 * FlexibleStringSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppContentImageDto(
    val id: Long = 0L,
    val mime: String = "",
    @Serializable(with = FlexibleStringSerializer::class)
    val imageBase64: String = ""
)
