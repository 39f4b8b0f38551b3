package com.prirelia.app.data.remote

/**
 * 无法连接远程服务时抛出。
 */
class RemoteUnreachableException(message: String, cause: Throwable? = null) : Exception(message, cause)
