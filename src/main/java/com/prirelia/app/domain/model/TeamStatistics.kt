package com.prirelia.app.domain.model

/** 团队统计 */
data class TeamStatistics(
    val directUserTotal: Int,        // 直接来源人数
    val directUserRecharge: Int,     // 来源人数名下充值人数
    val team1Star: Int,
    val team2Star: Int,
    val team3Star: Int,
    val team4Star: Int,
    val team5Star: Int,
    val teamDeviceTotal: Int,        // 团队设备总数
    val directDeviceTotal: Int,      // 直接设备数量
    val selfDeviceTotal: Int,        // 个人直接设备数量
    val managedDeviceTotal: Int      // 团队管理设备总数
)
