package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

// A null message id marks every message as read.
internal suspend fun ServerSync.markAllMessagesRead() {
    // Takes no id, so single-message reads must go through remoteMarkMessageRead instead.
    this.markMessageRead(null)
}
