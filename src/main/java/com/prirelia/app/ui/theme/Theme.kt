/*
 * Declares the app's fixed color constants and text sizes and builds one Material 3 light color
 * scheme and typography from them. PrireLiaTheme passes both to MaterialTheme around its content,
 * so screens can read the colors through MaterialTheme.colorScheme or import the constants
 * directly.
 */
package com.prirelia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════
// 品牌色彩体系
// ═══════════════════════════════════════════════════════════════════════
val GoldPrimary   = Color(0xFF17B8A6)   // 主品牌色
/**
 * ShareCard's GOLD and GOLD_DEEP repeat GoldPrimary and this value.
 */
val GoldDark      = Color(0xFF0F9C8C)   // 深色主色
val GoldLight     = Color(0xFFE4F8F5)   // 浅色背景
val AppBackground = Color(0xFFF7F7F9)   // 页面背景
val CardWhite     = Color(0xFFFFFFFF)   // 卡片背景
val TextPrimary   = Color(0xFF1F2329)   // 主文字
val TextSecondary = Color(0xFF8A9099)   // 次级文字
val TextHint      = Color(0xFFB0B6BE)   // 辅助/提示文字
val DividerColor  = Color(0xFFEDEFF2)   // 分隔线

// 按钮色
val BtnFreeWater   = Color(0xFF31A8E0)  // 抽取免费水 蓝
/**
 * Same value as GoldPrimary but a separate constant, so changing one does not change the other.
 */
val BtnFreeDevice  = Color(0xFF17B8A6)  // 抽取免费机 青绿
val BtnDiscount    = Color(0xFFA64FB5)  // 申请优惠机 紫
val BtnShare       = Color(0xFF5BB85C)  // 扫码分享   绿

// 状态色
val SuccessGreen  = Color(0xFF52C41A)
val WarningOrange = Color(0xFFFA8C16)
val ErrorRed      = Color(0xFFE34D59)
/**
 * Close to, but not equal to, GoldDark.
 */
val HydroGold     = Color(0xFF0E9E8C)   // 品牌点缀色

/**
 * Color roles not set here keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary          = GoldPrimary,
    onPrimary        = Color.White,
    primaryContainer = GoldLight,
    onPrimaryContainer = GoldDark,
    secondary        = GoldDark,
    onSecondary      = Color.White,
    background       = AppBackground,
    onBackground     = TextPrimary,
    surface          = CardWhite,
    onSurface        = TextPrimary,
    surfaceVariant   = Color(0xFFF2F4F7),
    onSurfaceVariant = TextSecondary,
    error            = ErrorRed,
    outline          = DividerColor
)

/**
 * Styles not listed keep Material 3 defaults. labelLarge sets no color, so it takes the
 * surrounding content color.
 */
private val AppTypography = Typography(
    titleLarge  = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold,    color = TextPrimary),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary),
    titleSmall  = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary),
    bodyLarge   = TextStyle(fontSize = 16.sp, color = TextPrimary),
    bodyMedium  = TextStyle(fontSize = 14.sp, color = TextPrimary),
    bodySmall   = TextStyle(fontSize = 12.sp, color = TextSecondary),
    labelLarge  = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium)
)

@Composable
fun PrireLiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // content is composed inside MaterialTheme, so it reads these values through
    // MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = LightColors,
        typography  = AppTypography,
        content     = content
    )
}
