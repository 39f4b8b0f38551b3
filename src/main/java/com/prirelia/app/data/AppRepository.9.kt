package com.prirelia.app.data

import android.content.Context
import com.prirelia.app.domain.model.StarLevel
import java.math.BigDecimal

class AppRepository private constructor(context: Context) {
    data class Dashboard(
        val totalUsers: Int,
        val totalAgents: Int,
        val totalDevices: Int,
        val totalRechargeAmount: BigDecimal,
        val totalHydroIssued: BigDecimal,
        val totalWithdrawAmount: BigDecimal,
        val todayRechargeCount: Int,
        val todayWithdrawCount: Int,
        val starDistribution: Map<StarLevel, Int>
    )

    data class BatchResult(
        val successCount: Int,
        val failedCount: Int,
        val details: List<String>
    )

    class BizException(message: String) : Exception(message)

    data class AppContent(
        val enabled: Boolean = false,
        val banners: List<Item> = emptyList(),
        val sharePromo: List<Item> = emptyList(),
        val shareQrPoster: List<Item> = emptyList()
    ) {
        data class Item(
            val id: Long,
            val title: String,
            val linkUrl: String,
            val imagePath: String
        )

        companion object {
            const val POSITION_HOME_BANNER = "home_banner"
            const val POSITION_SHARE_PROMO = "share_promo"
            const val POSITION_SHARE_QR_POSTER = "share_qr_poster"
        }
    }


    companion object {
        fun isValidWechatPhone(phone: String?): Boolean {
            // Input is trimmed first, so surrounding spaces still pass, and null becomes empty and
            // fails. It needs exactly 11 digits: a leading 1, then a second digit from 3 to 9,
            // e.g. "13812345678".
            return Regex("^1[3-9]\\d{9}$").matches(phone?.trim().orEmpty())
        }

        fun isValidWechatName(name: String?): Boolean {
            val normalized = name?.trim().orEmpty()
            // Length is counted after trimming, so "  张三  " counts as 2.
            if (normalized.length !in 2..20) return false
            // Only CJK ideographs, Latin letters, the middle dot and whitespace are allowed, so
            // any digit rejects the name.
            return Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(normalized)
        }
    }
}
