/*
 * Three device categories, each with a fixed Chinese label string.
 */
package com.prirelia.app.domain.model

enum class DeviceCategory(val label: String) {
    SELF("自营机"),
    FRIEND("好友机"),
    MANAGED("团队机")
}
