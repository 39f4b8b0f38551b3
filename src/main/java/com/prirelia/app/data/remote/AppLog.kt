/*
 * Forwards error logs to Android's Log and swallows any exception that logging itself throws.
 */
package com.prirelia.app.data.remote

import android.util.Log

/**
 * android.util.Log 的包装，记录失败时静默忽略。
 */
object AppLog {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        try {
            Log.e(tag, message, throwable)
        } catch (_: Throwable) {
            // Log 不可用时（如 JVM 单测）静默忽略，不影响业务。
        }
    }
}
