package com.prirelia.app.data.remote

/** 后台已连通，但业务/HTTP/JSON 解析失败（非网络不可达）。 */
class ApiException(message: String, val code: Int = -1) : Exception(message)
