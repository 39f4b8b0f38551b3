package com.prirelia.app.domain.model

/** 首页数据指标 */
data class HomeOverview(
    val user: User,
    val account: HydroAccount,
    // 设备与好友统计
    val selfDeviceCount: Int,
    val friendDeviceCount: Int,
    val managedDeviceCount: Int,
    val friendRegisterCount: Int,
    val friendRechargeCount: Int,
    // 各级代理数、总代理、天数、提现激活状态
    val team1Star: Int,
    val team2Star: Int,
    val team3Star: Int,
    val team4Star: Int,
    val team5Star: Int,
    val teamAgentTotal: Int,
    val runningDays: Int,           // 运行天数
    val withdrawActivated: Boolean,
    val pendingWithdrawCount: Int
)
