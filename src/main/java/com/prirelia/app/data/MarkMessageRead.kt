/*
 * Marks one message read by passing its non-null id to ServerSync.markMessageRead.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

internal suspend fun ServerSync.remoteMarkMessageRead(messageId: Long) {
    this.markMessageRead(messageId)
}
