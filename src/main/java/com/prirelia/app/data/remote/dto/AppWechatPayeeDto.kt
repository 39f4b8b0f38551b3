/*
 * Payee phone, name and completion flag; absent keys decode as empty strings and false.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppWechatPayeeDto(
    val wechatPhone: String = "",
    val wechatName: String = "",
    val complete: Boolean = false,
)
