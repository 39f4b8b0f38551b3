/*
 * Returns the server's health check result for testConnection.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

internal suspend fun testConnectionStep(sync: ServerSync): Boolean = sync.health()
