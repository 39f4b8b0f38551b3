package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

/**
 * Forwards onImageReady; a null callback becomes a no-op for prefetchImages.
 */
internal suspend fun prefetchImagesStep(
    sync: ServerSync,
    onImageReady: (suspend () -> Unit)?,
) {
    sync.prefetchImages(onImageReady ?: {})
}
