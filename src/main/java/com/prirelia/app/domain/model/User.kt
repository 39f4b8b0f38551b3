package com.prirelia.app.domain.model

import java.time.LocalDateTime

/**
 * 用户数据模型
 */
data class User(
    val id: Long,                           // 用户ID
    val phone: String,                      // 手机号
    val nickname: String,                   // 昵称
    val inviteCode: String,                 // 邀请码
    val parentId: Long?,                    // 上级ID（可为空）
    val parentPhone: String? = null,        // 上级手机号（可为空）
    val starLevel: StarLevel,               // 星级
    val deviceCount: Int,                   // 用户自己的设备数量
    val directPushCount: Int,               // 直推人数
    val directDeviceCount: Int,             // 直推设备数
    val team1Star: Int,                     // 1星人数
    val team2Star: Int,                     // 2星人数
    val team3Star: Int,                     // 3星人数
    val team4Star: Int,                     // 4星人数
    val team5Star: Int = 0,                 // 5星人数
    val selfDeviceCount: Int,               // 本人设备数
    val friendDeviceCount: Int,             // 好友设备数
    val managedDeviceCount: Int,            // 代管设备数
    val totalDeviceCount: Int,              // 总设备数
    val registerTime: LocalDateTime,        // 注册时间
    val active: Boolean = true              // 是否有效
) {
    // 互推人数 = 1-5星总人数
    val mutualCount: Int
        get() = team1Star + team2Star + team3Star + team4Star + team5Star
}
