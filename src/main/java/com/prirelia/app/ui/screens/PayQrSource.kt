/*
 * Where a pay QR image comes from: a file path or a resource id.
 */
package com.prirelia.app.ui.screens

sealed interface PayQrSource {
    data class Image(val path: String) : PayQrSource
    data class Resource(val res: Int) : PayQrSource
}
