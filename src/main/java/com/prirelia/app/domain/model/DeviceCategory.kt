package com.prirelia.app.domain.model

enum class DeviceCategory(val label: String) {
    SELF(""),
    FRIEND(""),
    MANAGED("")
}
