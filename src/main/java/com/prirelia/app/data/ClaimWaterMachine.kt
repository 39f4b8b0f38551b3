/*
 * Forwards a water-machine claim, given by device GUID, device number and remark, unchanged to
 * ServerSync.claimWaterMachine.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppClaimResultDto

internal suspend fun ServerSync.remoteClaimWaterMachine(
    deviceGuid: String,
    deviceNo: String,
    remark: String,
): AppClaimResultDto = this.claimWaterMachine(deviceGuid, deviceNo, remark)
