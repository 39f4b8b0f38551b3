/*
 * Stores the server base URL, session token and remote switch in private SharedPreferences,
 * implementing RemoteConfig for the repository and sync.
 */
package com.prirelia.app.data

import android.content.Context

/**
 * 服务端地址等本机设置，持久化到 SharedPreferences。
 */
class AppSettings(context: Context) : RemoteConfig {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var serverBaseUrl: String
        get() = normalize(prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty())
        set(value) {
            // The URL is normalized both when written and when read, so stored values always come
            // back normalized.
            prefs.edit().putString(KEY_BASE_URL, normalize(value)).apply()
        }

    override var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) {
            // apply writes in the background, and the getter reads the in-memory preference value
            // straight away.
            prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    /**
     * 本机是否启用远程：默认 true。
     */
    override var remoteEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMOTE_ENABLED, true)
        set(value) {
            // remoteEnabled defaults to true when it has never been set.
            prefs.edit().putBoolean(KEY_REMOTE_ENABLED, value).apply()
        }

    companion object {
        private const val PREFS_NAME = "xqf_remote_settings"
        private const val KEY_BASE_URL = "serverBaseUrl"
        private const val KEY_TOKEN = "token"
        private const val KEY_REMOTE_ENABLED = "remoteEnabled"

        /** 默认服务端地址（HTTPS）。 */
        const val DEFAULT_BASE_URL = "https://server.example"

        fun normalize(url: String): String {
            val trimmed = url.trim().trimEnd('/')
            if (trimmed.isEmpty()) return DEFAULT_BASE_URL
            return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
            else "http://$trimmed"
        }
    }
}
