package com.prirelia.app.data

/**
 * 服务端地址配置（实现类持久化到 SharedPreferences）。
 *
 * 这里沿用 Kotlin `var xxx` 接口成员风格：接口声明 `var` 时子类实现要用同名 `var` 覆写。
 */
interface RemoteConfig {
    /** 服务器 base URL，如 http://192.168.1.10:8080 */
    var serverBaseUrl: String

    /** 保存的 token */
    var token: String

    /** 是否启用远程 */
    var remoteEnabled: Boolean
}
