package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync

/**
 * Forwards onImageReady unchanged, so a null callback reaches prefetchImages as null.
 */
internal suspend fun prefetchImagesStep(
    sync: ServerSync,
    onImageReady: (suspend () -> Unit)?,
) {
    sync.prefetchImages(onImageReady)
}
