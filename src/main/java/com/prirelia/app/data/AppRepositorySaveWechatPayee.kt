package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppWechatPayeeDto

/**
 * wechatPhone and wechatName go to saveWechatPayee in that order, unchanged.
 */
internal suspend fun saveWechatPayeeStep(
    sync: ServerSync,
    wechatPhone: String,
    wechatName: String,
): AppWechatPayeeDto = sync.saveWechatPayee(wechatPhone, wechatName)
