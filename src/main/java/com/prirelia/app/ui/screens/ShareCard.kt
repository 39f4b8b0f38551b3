/*
 * Draws a 1080×1620 portrait invite image on a Canvas, then hands it to the system share sheet or
 * the photo gallery. render paints the header, the inviter line, a rounded card with a QR code
 * from generateQr, and the invite code, all at fixed pixel coordinates. It then calls bottomTip
 * for the footer text and colored bar. writeToCache and saveToGallery each compress a finished
 * bitmap to JPEG, and shareImage relies on writeToCache for a content URI. The object keeps no
 * mutable state, but sharing and saving need a bitmap already returned by render.
 */
package com.prirelia.app.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream

/**
 * 拉新分享卡片 · 本地合成
 *
 * 用 Android 原生 Canvas + MediaStore + FileProvider + Intent
 * 合成一张带二维码和邀请码的竖版分享图。
 */
object ShareCard {

    /** 色板 */
    private const val GOLD = 0xFF17B8A6.toInt()
    private const val GOLD_DEEP = 0xFF0F9C8C.toInt()
    /**
     * INK is used only for the inviter line; SUB colors the invite-code label and the footer tips.
     */
    private const val INK = 0xFF1F2430.toInt()
    private const val SUB = 0xFF6B7280.toInt()

    // 画布尺寸：2:3 竖版
    private const val W = 1080
    /**
     * Layout values below are absolute pixels in this space, so changing W or H moves only what is
     * derived from W (centered text and cardLeft), not the fixed y positions.
     */
    private const val H = 1620

    /**
     * 生成分享卡片 · 返回合成好的 Bitmap。
     *
     * @param inviterName 邀请人展示名（空白时显示"好友"）
     * @param inviteCode  邀请码
     * @param qrContent   二维码要编码的分享链接
     * @param tipUrl      底部展示的链接（空白则不画）
     */
    fun render(
        inviterName: String,
        inviteCode: String,
        qrContent: String,
        tipUrl: String
    ): Bitmap {
        // A fresh bitmap is made on each call and returned to the caller, who decides whether to
        // share, save or discard it.
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. 底色
        canvas.drawColor(0xFFFFFFFF.toInt())

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT
        }

        // 2. 顶部渐变头部
        val headH = 300f
        // The gradient runs diagonally from the top-left corner to the header's bottom-right
        // corner and is clamped past those points.
        bgPaint.shader = LinearGradient(
            0f, 0f, W.toFloat(), headH,
            GOLD, GOLD_DEEP, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, W.toFloat(), headH, bgPaint)
        // bgPaint is reused below for the white card fill, and a leftover shader would override
        // its color.
        bgPaint.shader = null

        // 3. 顶部主标题
        textPaint.apply {
            color = 0xFFFFFFFF.toInt()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 78f
            textAlign = Paint.Align.CENTER
        }
        // drawText y is the baseline, so with headH / 2 = 150 the three header lines sit at
        // baselines 140, 200 and 256.
        canvas.drawText("富氢福安", W / 2f, headH / 2f - 10f, textPaint)
        // The paint would otherwise keep the bold face set for the title.
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = 38f
        canvas.drawText("阳光创富 · 氢水机推广平台", W / 2f, headH / 2f + 50f, textPaint)

        // 4. 副标题
        textPaint.textSize = 34f
        textPaint.color = 0xE6FFFFFF.toInt()
        canvas.drawText("扫码注册，绑定邀请关系", W / 2f, headH / 2f + 106f, textPaint)

        // 邀请人一行
        textPaint.apply {
            textAlign = Paint.Align.CENTER
            color = INK
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 46f
        }
        // A blank or whitespace-only inviterName falls back to the default name before the fixed
        // suffix is appended.
        canvas.drawText(inviterName.ifBlank { "好友" } + " 邀请你一起喝健康好水", W / 2f, 400f, textPaint)

        // 5. 核心信息区（白色卡片 + 二维码）
        val cardW = 660f
        // (1080 − 660) / 2 = 210, so the card spans x 210..870 and, with cardTop 450 and
        // cardBottom 1110, y 450..1110.
        val cardLeft = (W - cardW) / 2f
        val cardTop = headH + 150f
        val cardRight = cardLeft + cardW
        val cardBottom = cardTop + 660f
        val cardR = 30f

        // 背景阴影模拟（六层偏移）
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x14000000
        }
        // Each layer grows 3 px per side horizontally and moves its top down 2 px and its bottom
        // down 4 px. The translucent layers stack, so the outermost one (i = 6) covers 192..888 by
        // 462..1134 and the shade deepens toward the card.
        for (i in 1..6) {
            canvas.drawRoundRect(
                RectF(cardLeft - i * 3f, cardTop + i * 2f, cardRight + i * 3f, cardBottom + i * 4f),
                cardR + 4f, cardR + 4f, shadowPaint
            )
        }

        // 卡片白底
        bgPaint.color = 0xFFFFFFFF.toInt()
        // Drawn after the shadows so the white fill hides their overlap inside the card.
        canvas.drawRoundRect(RectF(cardLeft, cardTop, cardRight, cardBottom), cardR, cardR, bgPaint)

        // 卡片边框（淡金描边）
        bgPaint.apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = 0x33C8862A }
        canvas.drawRoundRect(RectF(cardLeft, cardTop, cardRight, cardBottom), cardR, cardR, bgPaint)
        // Restores fill style so any later use of bgPaint fills instead of outlining.
        bgPaint.style = Paint.Style.FILL

        // 二维码
        val qrBoxSize = 560
        val qrTop = cardTop + 50f

        // If encoding fails, generateQr returns null and the card is drawn without a QR code
        // instead of render failing.
        val qrBitmap = generateQr(qrContent, qrBoxSize)
        if (qrBitmap != null) {
            // With a 560-px matrix, qrLeft = 210 + (660 − 560) / 2 = 260 and qrTop = 500, so the
            // code ends at y 1060, 50 px above the card bottom. A larger matrix is drawn unscaled.
            val qrLeft = cardLeft + (cardW - qrBoxSize) / 2f
            canvas.drawBitmap(qrBitmap, qrLeft, qrTop, null)
        }

        // 邀请码区（大字）
        val codeBoxTop = qrTop + qrBoxSize + 140f
        textPaint.apply {
            color = SUB
            typeface = Typeface.DEFAULT
            textSize = 34f
        }
        canvas.drawText("邀请码", W / 2f, codeBoxTop, textPaint)
        textPaint.apply {
            color = GOLD_DEEP
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 96f
        }
        // inviteCode is drawn as given on one line, with no wrapping or scaling to fit.
        canvas.drawText(inviteCode, W / 2f, codeBoxTop + 96f, textPaint)

        // 6. 底部提示 + 品牌条
        bottomTip(canvas, tipUrl)

        return bitmap
    }

    /** 底部提示文字 + 品牌条 */
    private fun bottomTip(canvas: Canvas, tipUrl: String) {
        // Uses its own paints, so it does not depend on the state render left in textPaint.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        // 两行操作提示，外加可选链接
        paint.color = SUB
        paint.textSize = 32f
        // Tip baselines 1430, 1480 and the optional 1530 all sit above the colored bar, which
        // starts at 1548.
        canvas.drawText("① 微信扫码或长按识别二维码", W / 2f, 1430f, paint)
        canvas.drawText("② 填邀请码注册，立即绑定邀请关系", W / 2f, 1480f, paint)
        if (tipUrl.isNotBlank()) {
            paint.color = GOLD_DEEP
            paint.textSize = 28f
            canvas.drawText(tipUrl, W / 2f, 1530f, paint)
        }
        // 品牌条
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD }
        // The bar fills the last 72 px, from 1548 to 1620, and its text baseline is 1594.
        canvas.drawRect(0f, 1548f, W.toFloat(), H.toFloat(), bgPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt(); textSize = 30f
        }
        canvas.drawText("富氢福安 · 富氢水健康体验", W / 2f, 1594f, textPaint)
    }

    /** 用 ZXing QRCodeWriter 编码二维码，返回 Android Bitmap */
    internal fun generateQr(content: String, size: Int): Bitmap? {
        // Any encoding or bitmap failure, including content the encoder rejects, is caught and
        // reported as null.
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val writer = QRCodeWriter()
            // The matrix can come back larger than size when the content needs more modules, so
            // its width and height are read back instead of assumed.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val w = bitMatrix.width
            val h = bitMatrix.height
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            for (x in 0 until w) {
                for (y in 0 until h) {
                    // Each set module becomes an opaque black pixel and every other pixel opaque
                    // white; for 560×560 that is 313,600 setPixel calls.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }

    // ═════════════════════════════════════════════════════════
    // 分享动作 · 系统分享 / 保存相册
    // ═════════════════════════════════════════════════════════

    /** 写到 app cache · 返回 FileProvider 转的 content URI */
    fun writeToCache(context: Context, bitmap: Bitmap): Uri? {
        return try {
            // The result of mkdirs is ignored; if the folder is missing, FileOutputStream throws
            // and the catch returns null.
            val cacheDir = File(context.cacheDir, "share_card").apply { mkdirs() }
            // The fixed name means each call overwrites the previously cached card.
            val file = File(cacheDir, "xqf-invite-card.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
            // The authority must match a FileProvider declared for this package with a path
            // covering this folder; otherwise getUriForFile throws and null is returned.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (_: Exception) {
            null
        }
    }

    /** 通过系统分享面板（Intent ACTION_SEND）分享图片 */
    fun shareImage(context: Context, bitmap: Bitmap, text: String): Boolean {
        // Returns false without opening the chooser when the image could not be cached.
        val uri = writeToCache(context, bitmap) ?: return false
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            // Any failure to launch the chooser from this context is caught and reported as false.
            context.startActivity(Intent.createChooser(intent, "分享邀请卡片"))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 保存到系统相册（MediaStore API）·
     * Android 10+ 写入 Pictures/富氢福安 目录。
     */
    fun saveToGallery(context: Context, bitmap: Bitmap): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "xqf-invite-card.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from API 29, so on older versions the image goes to
                // MediaStore's default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/富氢福安")
                }
            }
            val resolver = context.contentResolver
            // A null insert means no gallery row was created, so nothing is written.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            } ?: return false
            true
        } catch (_: Exception) {
            false
        }
    }
}
