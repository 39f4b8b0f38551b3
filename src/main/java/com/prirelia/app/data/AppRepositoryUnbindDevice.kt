/*
 * Asks the server to unbind the device with this id.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

internal suspend fun unbindDeviceStep(sync: ServerSync, deviceId: Long) {
    sync.unbindDevice(deviceId)
}
