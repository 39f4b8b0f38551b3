/*
 * Logs in by forwarding phone and password untouched to ServerSync.login, returning its UserDto.
 */
package com.prirelia.app.data

import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.remote.ServerSync

internal suspend fun ServerSync.remoteLogin(
    phone: String,
    password: String,
): UserDto = this.login(phone, password)
