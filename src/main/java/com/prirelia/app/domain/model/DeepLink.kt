/*
 * Builds invite links (web landing, scan and custom-scheme URLs) and parses incoming URLs back
 * into an InviteLink. Every builder and the parser pass codes through normalizeCode, so codes are
 * trimmed and upper-cased. The parser also accepts only codes that pass looksLikeCode.
 * baseFromServer picks the web base: a local or LAN server address is kept, and anything else
 * falls back to DEFAULT_BASE.
 */
package com.prirelia.app.domain.model

import java.util.Locale

object DeepLink {
    const val SCHEME = "exampleapp"
    const val HOST = "www.exampleapp.example"
    const val PACKAGE = ""
    const val PATH_PREFIX = "/invite/"
    const val SCAN_PATH_PREFIX = ""

    /** 默认正式域名 */
    val DEFAULT_BASE: String
        get() = "https://$HOST"

    /**
     * A null or blank baseUrl falls back to DEFAULT_BASE, and a trailing slash is dropped before
     * the prefix and normalized code are appended.
     */
    fun scanUrl(inviteCode: String, baseUrl: String? = null): String {
        val base = baseUrl.normalizeBase()
        return "$base$SCAN_PATH_PREFIX${normalizeCode(inviteCode)}"
    }

    fun landingUrl(inviteCode: String, baseUrl: String? = null): String {
        val base = baseUrl.normalizeBase()
        return "$base$PATH_PREFIX${normalizeCode(inviteCode)}"
    }

    /**
     * @param serverBaseUrl 接口地址，如 http://10.0.2.2:8888/
     */
    fun baseFromServer(serverBaseUrl: String?): String {
        val raw = serverBaseUrl?.trim()?.trimEnd('/').orEmpty()
        if (raw.isBlank()) return DEFAULT_BASE
        // 仅本机/局域网地址保留原值，其余一律使用正式域名
        if (!isLocalAddress(raw)) return DEFAULT_BASE
        return raw
    }

    /** 本机/局域网地址检测 */
    fun isLocalAddress(url: String): Boolean {
        val host = url
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore(':')
            .lowercase(Locale.ROOT)
        if (host.isEmpty()) return false
        return when {
            host == "localhost" -> true
            host == "0.0.0.0" -> true
            host == "" -> true
            host.endsWith(".local") -> true
            else -> {
                // Only hosts made of exactly four numeric labels are treated as IPv4. They are
                // checked against 10.x, 127.x, 192.168.x and 172.16–31.x.
                val parts = host.split('.').mapNotNull { it.toIntOrNull() }
                if (parts.size == 4) {
                    parts[0] == 10 || parts[0] == 127 ||
                        (parts[0] == 192 && parts[1] == 168) ||
                        (parts[0] == 172 && parts[1] in 16..31)
                } else {
                    false
                }
            }
        }
    }

    private fun String?.normalizeBase(): String =
        this?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE

    fun schemeUrl(inviteCode: String): String =
        "$SCHEME://invite?code=${normalizeCode(inviteCode)}"

    /**
     * Locale.ROOT keeps upper-casing independent of the device locale.
     */
    fun normalizeCode(code: String): String = code.trim().uppercase(Locale.ROOT)

    /**
     * Tries, in order: a "code" query value, an "invite" query value, the segment after an
     * "invite" path segment, and finally the last segment. It returns null when none of them gives
     * a valid code.
     */
    fun parse(rawUrl: String?): InviteLink? {
        val raw = rawUrl?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val lower = raw.lowercase(Locale.ROOT)
        val isAppLink = lower.startsWith("$SCHEME://") || lower.startsWith("")
        val rest = when {
            lower.startsWith("$SCHEME://") -> raw.substring(SCHEME.length + 3)
            lower.startsWith("") -> raw.substring(6)
            lower.startsWith("https://") -> raw.substring(8)
            lower.startsWith("http://") -> raw.substring(7)
            else -> raw
        }
        // Query values are used without URL decoding. A value that fails looksLikeCode is ignored,
        // and the next lookup is tried.
        queryParam(rest, "code")?.let(::normalizeIfCode)?.let { return InviteLink(it, isAppLink) }
        queryParam(rest, "invite")?.let(::normalizeIfCode)?.let { return InviteLink(it, isAppLink) }
        // Query and fragment are cut off and blank pieces are dropped, so doubled slashes create
        // no empty segments.
        val segments = rest.substringBefore('?').substringBefore('#')
            .split('/')
            .filter { it.isNotBlank() }
        // 指定前缀段之后的一段作为邀请码
        for (i in 1 until segments.size) {
            val prev = segments[i - 1]
            if (prev.equals("invite", ignoreCase = true) || prev.equals("", ignoreCase = true)) {
                normalizeIfCode(segments[i])?.let { return InviteLink(it, isAppLink) }
            }
        }
        val last = segments.lastOrNull() ?: return null
        // Without this check a trailing "invite" segment would itself pass as the six-letter code
        // INVITE.
        if (last.equals("invite", ignoreCase = true) || last.equals("", ignoreCase = true)) return null
        val code = normalizeIfCode(last) ?: return null
        return if (looksLikeCode(code)) InviteLink(code, isAppLink) else null
    }

    /**
     * The first pair whose key matches case-insensitively wins. Pairs with no '=' or an empty key
     * are skipped, and "code=" returns an empty string that normalizeIfCode then rejects.
     */
    private fun queryParam(afterScheme: String, key: String): String? {
        val query = afterScheme.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            if (pair.substring(0, eq).equals(key, ignoreCase = true)) {
                return pair.substring(eq + 1)
            }
        }
        return null
    }

    fun looksLikeCode(code: String): Boolean {
        if (code.isBlank()) return false
        // The bounds are inclusive, and isLetterOrDigit accepts any Unicode letter or digit, not
        // only ASCII.
        if (code.length !in 4..16) return false
        return code.all { it.isLetterOrDigit() }
    }

    /**
     * Returns the normalized code, or null when it fails looksLikeCode.
     */
    private fun normalizeIfCode(raw: String): String? {
        val code = normalizeCode(raw)
        return code.takeIf(::looksLikeCode)
    }
}
