package com.prirelia.app.data

// Nested data types for payable device QR codes, share information and WeChat payee details.
class AppRepository {

    /**
     * All defaults make PayableDeviceQrs() an unbound result with no items.
     */
    data class PayableDeviceQrs(
        val bound: Boolean = false,
        val agentId: Long = 0L,
        val agentName: String = "",
        val agentPhone: String = "",
        val items: List<Item> = emptyList(),
        val hint: String = "",
    ) {
        data class Item(val deviceCode: String = "", val localDrawable: String = "", val imagePath: String = "")
    }

    /**
     * ShareInfo has no defaults, so every field must be supplied.
     */
    data class ShareInfo(val inviteCode: String,
                         val qrContent: String,
                         val shareUrl: String,
                         val shareText: String)

    /**
     * complete defaults to false, so a bare WechatPayee() is incomplete.
     */
    data class WechatPayee(
        val phone: String = "",
        val name: String = "",
        val complete: Boolean = false,
    )

}
