/*
 * Shared Compose building blocks for the app's screens: cards, section headers, badges, buttons,
 * label-and-value blocks, notes, menu rows, plus number and time formatting helpers. Each
 * composable is stateless and draws only what its parameters hold, passing clicks straight back
 * through the lambda it is given. Colors come from the theme constants, except for the literal
 * badge and button colors. HydroAmountText shows amounts through pretty(), and formatDate reuses
 * formatDateTime with a date-only pattern.
 */
package com.prirelia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.theme.CardWhite
import com.prirelia.app.ui.theme.DividerColor
import com.prirelia.app.ui.theme.ErrorRed
import com.prirelia.app.ui.theme.GoldDark
import com.prirelia.app.ui.theme.GoldLight
import com.prirelia.app.ui.theme.GoldPrimary
import com.prirelia.app.ui.theme.HydroGold
import com.prirelia.app.ui.theme.SuccessGreen
import com.prirelia.app.ui.theme.TextHint
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary
import com.prirelia.app.ui.theme.WarningOrange
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 通用白色卡片容器 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so a card always spans its parent's
    // width. Elevation is zero, so the card is set apart from the page by its color and rounded
    // corners alone.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Children stack vertically inside 14dp of padding, so callers pass plain rows and texts
        // without adding their own Column.
        Column(modifier = Modifier.padding(14.dp)) { content() }
    }
}

/** 带金色竖线的小节标题 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(4.dp, 16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(GoldPrimary)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the title all leftover width, which pushes trailing to the right edge;
        // a long title wraps rather than hiding trailing.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // When trailing is null nothing is drawn after the title.
        trailing?.invoke()
    }
}

/** 氢积分金额展示（数值 + 单位） */
@Composable
fun HydroAmountText(
    amount: BigDecimal,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    color: Color = HydroGold
) {
    // Bottom alignment lines the small unit up with the foot of the larger number rather than
    // centering it.
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        // Rounded to two places and stripped of trailing zeros by pretty(), so 12.50 shows as
        // "12.5".
        Text(
            text = amount.pretty(),
            color = color,
            fontSize = if (large) 26.sp else 19.sp,
            fontWeight = FontWeight.Bold
        )
        // The extra bottom padding lifts the smaller unit text, and it is larger for the large
        // variant to match its bigger number.
        Text(
            text = "氢积分",
            color = color,
            fontSize = if (large) 13.sp else 11.sp,
            modifier = Modifier.padding(start = 2.dp, bottom = if (large) 4.dp else 2.dp)
        )
    }
}

/** 星级徽章色块 */
@Composable
fun StarBadge(level: StarLevel, modifier: Modifier = Modifier) {
    // This when has no else branch, so it must name every StarLevel; adding a level means adding
    // its color pair here.
    val (bg, fg) = when (level) {
        StarLevel.NORMAL -> Color(0xFFEEF0F3) to TextSecondary
        StarLevel.STAR1 -> Color(0xFFE4F8F5) to Color(0xFF0A7C70)
        StarLevel.STAR2 -> Color(0xFFD3F5EF) to Color(0xFF0B8478)
        StarLevel.STAR3 -> Color(0xFFB6EFE7) to Color(0xFF0C7F73)
        StarLevel.STAR4 -> Color(0xFF8FE3D8) to Color(0xFF0B6F65)
        StarLevel.STAR5 -> Color(0xFF4FD1C0) to Color(0xFF07564F)
    }
    // Clip comes before background so the fill takes the rounded shape, and padding comes after so
    // it stays inside the colored area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text = level.label, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** 审核状态徽章 */
@Composable
fun StatusBadge(status: AuditStatus, modifier: Modifier = Modifier) {
    // Like StarBadge, every AuditStatus needs its own pair here because there is no else branch.
    val (bg, fg) = when (status) {
        AuditStatus.PENDING -> Color(0xFFE4F8F5) to WarningOrange
        AuditStatus.APPROVED -> Color(0xFFEAF7E6) to SuccessGreen
        AuditStatus.REJECTED -> Color(0xFFFDECEC) to ErrorRed
        AuditStatus.PROCESSING -> Color(0xFFE8F2FD) to Color(0xFF2A7FE0)
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text = status.label, color = fg, fontSize = 11.sp)
    }
}

/** 空态提示 */
@Composable
fun EmptyHint(text: String = "暂无数据", modifier: Modifier = Modifier) {
    // Vertical padding gives the empty state a fixed height, so a list area does not collapse when
    // it has no items.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 36.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = TextHint, fontSize = 13.sp)
    }
}

/** 金色渐变圆角大按钮，禁用时显示灰色渐变 */
@Composable
fun GoldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Disabled state swaps the gold gradient for a gray one; the gray is drawn by this code rather
    // than by any Material disabled styling.
    val brush = if (enabled) {
        Brush.horizontalGradient(listOf(GoldPrimary, GoldDark))
    } else {
        Brush.horizontalGradient(listOf(Color(0xFFD9DDE3), Color(0xFFC9CED6)))
    }
    // Height 46dp with a 23dp corner radius (half the height) gives a pill shape. Clip comes
    // before clickable so the ripple stays inside the rounded outline. With enabled false, taps
    // are ignored and onClick is never called.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(brush)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 小号圆角动作按钮 */
@Composable
fun MiniActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF5BB85C)
) {
    // Padding is applied after clickable, so the whole pill, padding included, responds to taps.
    // Height 28dp with radius 14dp keeps the pill shape whatever the text width.
    Box(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * 标签-数值对的展示块。
 * @param unit 单位后缀（如 "氢积分"），传空则认为 [value] 已自带单位。
 */
@Composable
fun LabeledValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = TextPrimary,
    valueSize: Int = 16,
    center: Boolean = false,
    unit: String? = null
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (center) Alignment.CenterHorizontally
        else Alignment.Start
    ) {
        Text(text = label, color = TextSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = valueColor,
                fontSize = valueSize.sp,
                fontWeight = FontWeight.Bold
            )
            // isNullOrEmpty treats null and "" alike, so no spacer or unit is drawn. After this
            // check the compiler knows unit is not null.
            if (!unit.isNullOrEmpty()) {
                Spacer(modifier = Modifier.width(2.dp))
                // Unit size scales with the value size: the default 16 gives 16 × 0.62 = 9.92sp.
                Text(
                    text = unit,
                    color = valueColor,
                    fontSize = (valueSize * 0.62f).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * "大数字堆叠"展示：标签在上，数字与单位片段在下，
 * 数字字号按 [labelScale] 大于单位字号。
 */
@Composable
fun BigNumberValue(
    label: String,
    parts: List<NumPart>,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    numberSize: Int = 16,
    valueColor: Color = TextPrimary,
    labelColor: Color = TextSecondary,
    labelScale: Float = 0.72f
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (center) Alignment.CenterHorizontally
        else Alignment.Start
    ) {
        // The top label always uses TextSecondary; the labelColor parameter only colors
        // NumPart.Label fragments in the row below.
        Text(text = label, color = TextSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // Fragments are drawn left to right in list order, so callers can mix numbers and
            // units freely. An empty list leaves only the label.
            parts.forEach { part ->
                when (part) {
                    is NumPart.Number -> Text(
                        text = part.text,
                        color = valueColor,
                        fontSize = numberSize.sp,
                        fontWeight = FontWeight.Bold
                    )
                    is NumPart.Label -> Text(
                        text = part.text,
                        color = labelColor,
                        fontSize = (numberSize * labelScale).sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/** 淡色分割线 */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DividerColor)
    )
}

/** 金色提示小条（可选标题 + 多行说明） */
@Composable
fun InfoNote(lines: List<String>, modifier: Modifier = Modifier, title: String? = null) {
    // The border comes after clip and background but before padding, so it traces the rounded edge
    // and the padding sits inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(GoldLight)
            .border(1.dp, GoldPrimary.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Without a title, both the title and its spacer are skipped and the lines start at the
        // top. An empty lines list leaves only the title or a bare padded box.
        if (title != null) {
            Text(text = title, color = GoldDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
        }
        lines.forEach { line ->
            Text(
                text = line,
                color = GoldDark,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(vertical = 1.dp)
            )
        }
    }
}

/** 次要信息行（图标 + 文字） */
@Composable
fun IconTextRow(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = TextSecondary,
    textSize: Int = 13
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = color
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = text, color = color, fontSize = textSize.sp)
    }
}

/** BigDecimal 美化：四舍五入保留 2 位小数，去尾零 */
fun BigDecimal.pretty(): String =
    setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** 时间戳格式化 */
fun formatDateTime(epochMillis: Long, pattern: String = "yyyy-MM-dd HH:mm"): String {
    // A formatter is built on every call from the given pattern; a malformed pattern makes
    // ofPattern throw IllegalArgumentException.
    val fmt = DateTimeFormatter.ofPattern(pattern)
    // The device's default time zone is used, so the same timestamp can show a different hour or
    // day on phones set to different zones.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
        .format(fmt)
}

/**
 * Shares formatDateTime's time-zone handling but prints only year, month and day.
 */
fun formatDate(epochMillis: Long): String = formatDateTime(epochMillis, "yyyy-MM-dd")

/** 菜单行：标题 + 右箭头，整行可点 */
@Composable
fun MenuItem(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so taps anywhere in the padded row count, not just on the
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes the leftover width, which pins the arrow to the trailing edge. The
        // auto-mirrored arrow flips in right-to-left layouts.
        Text(text = title, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TextHint
        )
    }
}

/** 主色圆角按钮；loading 时显示转圈且不可点 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false
) {
    // Loading disables the button as well, so a second tap during a running action does nothing.
    // Only the enabled container color is set; disabled and loading states use ButtonDefaults'
    // disabled colors.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp),
        shape = RoundedCornerShape(23.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GoldPrimary)
    ) {
        // The spinner replaces the text rather than sitting beside it, which keeps the button's
        // size steady.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 键值行：左侧标签，右侧数值 */
@Composable
fun RowKv(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = TextPrimary,
    valueSize: Int = 13
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all width the value leaves, so the value sits flush at the right edge; a
        // long value squeezes the label.
        Text(text = label, modifier = Modifier.weight(1f), color = TextSecondary, fontSize = 13.sp)
        Text(text = value, color = valueColor, fontSize = valueSize.sp, fontWeight = FontWeight.SemiBold)
    }
}
