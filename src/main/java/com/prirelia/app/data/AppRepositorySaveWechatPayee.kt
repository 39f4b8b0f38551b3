package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppWechatPayeeDto

/**
 * p and n go to saveWechatPayee in that order, unchanged.
 */
internal suspend fun saveWechatPayeeStep(
    sync: ServerSync,
    p: String,
    n: String,
): AppWechatPayeeDto = sync.saveWechatPayee(p, n)
