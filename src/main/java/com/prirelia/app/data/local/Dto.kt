/*
 * Converts local data-layer DTOs into domain models and builds file names for cached QR and
 * content images. Money and hydro amounts stored as strings are parsed into BigDecimal through d,
 * and epoch-millisecond timestamps become LocalDateTime in the device's default zone. Values the
 * DTOs do not hold, such as phone numbers or the locked package amount, must be looked up by the
 * caller and passed in. All functions are stateless, so they can be called in any order.
 */
package com.prirelia.app.data.local

import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.Device
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.DiscountRecord
import com.prirelia.app.domain.model.HydroAccount
import com.prirelia.app.domain.model.HydroRecord
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.MonthlySubsidyRecord
import com.prirelia.app.domain.model.RechargeRecord
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.User
import com.prirelia.app.domain.model.WithdrawRecord
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// ============ 转换函数 ============

val DeviceDto.displayNo: String
    get() = deviceNo.ifBlank { deviceCode }

/**
 * Each character outside ASCII letters, digits, underscore and hyphen becomes an underscore before
 * trimming. For example, ("AB 12/x", "1.0") gives "qr-AB_12_x-1_0.png", and a blank version gives
 * the "v0" suffix.
 */
fun deviceQrFileName(deviceCode: String, version: String): String {
    val code = deviceCode.replace(Regex("[^0-9A-Za-z_-]"), "_").take(40)
    val sourceVersion = version.replace(Regex("[^0-9A-Za-z_-]"), "_").take(24)
    return "qr-$code-${sourceVersion.ifBlank { "v0" }}.png"
}

/**
 * Sanitized like the QR name, but a blank position becomes "pos". For example, ("home banner", 7,
 * "") gives "content-home_banner-7-v0.img".
 */
fun contentFileName(position: String, id: Long, version: String): String {
    val key = position.replace(Regex("[^0-9A-Za-z_-]"), "_").take(24).ifBlank { "pos" }
    val sourceVersion = version.replace(Regex("[^0-9A-Za-z_-]"), "_").take(24)
    return "content-$key-$id-${sourceVersion.ifBlank { "v0" }}.img"
}

/**
 * Both directions use the system default zone, so stored millis show as local wall-clock time, and
 * converting back returns the same millis for ordinary times.
 */
fun Long.toDateTime(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
fun LocalDateTime.toEpoch(): Long = this.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
fun nowEpoch(): Long = System.currentTimeMillis()

/**
 * Unparseable text, including an empty string, becomes zero instead of throwing. For example,
 * "12.50" gives 12.50 and "abc" gives 0.
 */
fun d(s: String): BigDecimal = try { BigDecimal(s) } catch (e: NumberFormatException) { BigDecimal.ZERO }

val UserDto.star: StarLevel
    get() = StarLevel.of(starLevel)

/**
 * Sums the five team star counts. For example, teams 1 to 5 holding 1, 0, 2, 0, 0 give 3.
 */
val UserDto.mutualCount: Int
    get() = team1Star + team2Star + team3Star + team4Star + team5Star

fun UserDto.toDomain(parentPhone: String? = null): User = User(
    id = id, phone = phone, nickname = nickname, inviteCode = inviteCode,
    parentId = parentId, parentPhone = parentPhone, starLevel = StarLevel.of(starLevel),
    deviceCount = deviceCount, directPushCount = directPushCount,
    directDeviceCount = directDeviceCount,
    team1Star = team1Star, team2Star = team2Star, team3Star = team3Star,
    team4Star = team4Star, team5Star = team5Star,
    selfDeviceCount = selfDeviceCount, friendDeviceCount = friendDeviceCount,
    managedDeviceCount = managedDeviceCount, totalDeviceCount = totalDeviceCount,
    registerTime = registerTime.toDateTime(), active = active
)

/**
 * The DTO has no locked package amount, so it stays zero unless the caller supplies it.
 */
fun HydroAccountDto.toDomain(lockedPackage200: BigDecimal = BigDecimal.ZERO): HydroAccount = HydroAccount(
    userId = userId,
    waterCardHydro = d(waterCardHydro),
    shareFriendHydro = d(shareFriendHydro),
    selfDeviceHydro = d(selfDeviceHydro),
    directDeviceHydro = d(directDeviceHydro),
    monthlySubsidyHydro = d(monthlySubsidyHydro),
    discountAgentHydro = d(discountAgentHydro),
    directDeviceRewardHydro = d(directDeviceRewardHydro),
    frozenHydro = d(frozenHydro),
    lockedPackage200Hydro = lockedPackage200
)

/**
 * Category is matched against enum constant names exactly, case included. Any value with no equal
 * name falls back to SELF.
 */
fun DeviceDto.toDomain(ownerPhone: String): Device = Device(
    id = id, deviceCode = deviceCode, ownerId = ownerId, ownerPhone = ownerPhone,
    category = DeviceCategory.entries.find { it.name == category } ?: DeviceCategory.SELF,
    deviceType = deviceType, online = online, bindTime = bindTime.toDateTime()
)

/**
 * auditTime stays null for records that have no audit timestamp.
 */
fun RechargeRecordDto.toDomain(userPhone: String): RechargeRecord = RechargeRecord(
    id = id, userId = userId, userPhone = userPhone, phone = phone,
    amount = d(amount), hydroAward = d(hydroAward),
    rechargeType = RechargeType.of(rechargeType),
    starLevelAtRecharge = StarLevel.of(starLevelAtRecharge),
    status = AuditStatus.of(status), remark = remark,
    createTime = createTime.toDateTime(), auditTime = auditTime?.toDateTime()
)

fun HydroRecordDto.toDomain(sourcePhone: String? = null): HydroRecord = HydroRecord(
    id = id, userId = userId, changeType = HydroSourceType.of(changeType),
    amount = d(amount), sourceUserId = sourceUserId, sourceUserPhone = sourcePhone,
    relatedId = relatedId, remark = remark, balanceAfter = d(balanceAfter),
    fromTeamReward = fromTeamReward, createTime = createTime.toDateTime()
)

fun WithdrawRecordDto.toDomain(userPhone: String): WithdrawRecord = WithdrawRecord(
    id = id, userId = userId, userPhone = userPhone,
    hydroAmount = d(hydroAmount), serviceFee = d(serviceFee),
    actualAmount = d(actualAmount), status = AuditStatus.of(status),
    queueNo = queueNo, auditRemark = auditRemark,
    createTime = createTime.toDateTime(), auditTime = auditTime?.toDateTime()
)

/**
 * Team reward keys are parsed as integers, and a non-numeric key is treated as 0. If two keys
 * resolve to the same StarLevel, mapKeys keeps the later entry's value.
 */
fun DiscountRecordDto.toDomain(): DiscountRecord = DiscountRecord(
    id = id, userId = userId, starLevel = StarLevel.of(starLevel),
    hydroAmount = d(hydroAmount), discountRate = d(discountRate),
    consumedHydro = d(consumedHydro),
    teamRewards = teamRewards.mapKeys { StarLevel.of(it.key.toIntOrNull() ?: 0) }.mapValues { d(it.value) },
    createTime = createTime.toDateTime()
)

/**
 * The user's phone comes from the caller because the DTO stores only the user id.
 */
fun MonthlySubsidyDto.toDomain(userPhone: String): MonthlySubsidyRecord = MonthlySubsidyRecord(
    id = id, userId = userId, userPhone = userPhone,
    subsidyAmount = d(subsidyAmount),
    directDeviceRewardTotal = d(directDeviceRewardTotal),
    monthlySubsidyTotal = d(monthlySubsidyTotal),
    active = active, stopReason = stopReason, createTime = createTime.toDateTime(), null
)
