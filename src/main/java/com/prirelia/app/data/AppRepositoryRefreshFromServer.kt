/*
 * Runs a full server sync and returns its counts.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

internal suspend fun refreshFromServerStep(sync: ServerSync): ServerSync.SyncResult =
    sync.sync()
