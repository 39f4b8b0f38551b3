/*
 * Asks the server to refresh the agent's device codes.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

internal suspend fun refreshAgentDeviceQrStep(sync: ServerSync) {
    sync.refreshAgentDeviceQr()
}
