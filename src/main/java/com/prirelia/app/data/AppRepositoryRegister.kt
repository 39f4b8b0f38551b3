/*
 * Registers through the server with the invite code trimmed and upper-cased; phone, password and
 * nickname pass unchanged.
 */
package com.prirelia.app.data

import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.remote.ServerSync

internal suspend fun registerRemoteUserStep(
    sync: ServerSync,
    phone: String,
    password: String,
    inviteCode: String,
    nickname: String,
): UserDto = sync.register(
    phone,
    password,
    inviteCode.trim().uppercase(),
    nickname,
)
