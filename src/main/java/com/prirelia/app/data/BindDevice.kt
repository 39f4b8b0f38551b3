package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppDeviceDto

// Device codes are sent trimmed and upper-cased.
internal suspend fun ServerSync.remoteBindDevice(deviceCode: String): AppDeviceDto =
    this.bindDevice(deviceCode.trim().uppercase())
