/*
 * Sends JSON requests to the configured backend over HttpURLConnection and unwraps a response
 * envelope that carries a code, a message and data. get, post and ping all go through request,
 * which runs on the IO dispatcher. It builds the URL from the base address, path and query, then
 * sets headers and timeouts and writes any body. It then reads the status and body and decodes the
 * envelope. Transport failures become RemoteUnreachableException, while blank, malformed or
 * non-zero-code responses become ApiException. Each call opens its own connection and closes it
 * when done; only the config and the Json instance are shared between calls.
 */
package com.prirelia.app.data.remote

import com.prirelia.app.data.RemoteConfig
import com.prirelia.app.data.remote.dto.ApiEnvelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 基于 [HttpURLConnection] 的后台接口客户端。
 *
 * 失败分类：
 *  - 写入请求体 / 读取状态码 / 读取响应体时的 IOException → [RemoteUnreachableException]，
 *    上层提示「无法连接后台服务器」。
 *  - 响应为空 / `code != 0` / JSON 解析失败 / 无数据 → [ApiException]，上层提示对应业务信息。
 */
class ApiClient(
    private val config: RemoteConfig,
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
) {
    /**
     * One lenient Json instance is shared by every request. Unknown envelope fields are ignored,
     * and missing nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        isLenient = true
    }

    suspend fun <T> get(
        path: String,
        query: Map<String, Any?> = emptyMap(),
        serializer: KSerializer<T>,
        timeoutMillis: Int = this.timeoutMs,
    ): T = request("GET", path, query, null, serializer, timeoutMillis)

    suspend fun <T> post(
        path: String,
        body: JsonElement? = null,
        deserializer: KSerializer<T>,
    ): T = request("POST", path, emptyMap(), body, deserializer, timeoutMs)

    /** 探测后台服务器是否可达。 */
    suspend fun ping(): Boolean = try {
        // Any exception yields false, including an ApiException for a reachable server that
        // answers with a non-zero code or a malformed body.
        request("GET", "/api/health", emptyMap(), null, JsonElement.serializer(), timeoutMs)
        true
    } catch (_: Exception) {
        false
    }

    private suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, Any?>,
        body: JsonElement?,
        deserializer: KSerializer<T>,
        timeoutMillis: Int,
    ): T = withContext(Dispatchers.IO) {
        val url = buildUrl(path, query)
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw RemoteUnreachableException("服务器地址无效：${config.serverBaseUrl}", e)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            config.token.takeIf { it.isNotBlank() }?.let {
                conn.setRequestProperty("Authorization", "Bearer $it")
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
            val bodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8)
            // Writing the body and reading the status share one try block, so a refused connection
            // or a timeout in either step is reported as unreachable rather than as an API error.
            val statusCode = try {
                if (bodyBytes != null) {
                    conn.outputStream.use { it.write(bodyBytes) }
                }
                conn.responseCode
            } catch (e: IOException) {
                // 连接失败 / 超时 / SocketException / UnknownHost ⇒ 无法连接后台服务器。
                throw RemoteUnreachableException(unreachableMessage(url), e)
            }
            // readBody reads the normal stream for 2xx and the error stream otherwise, so error
            // bodies can still be decoded as envelopes.
            val raw = readBody(conn, statusCode)
            if (raw.isBlank()) {
                throw if (statusCode in 200..299) {
                    ApiException("后台返回内容为空（HTTP $statusCode）", statusCode)
                } else {
                    ApiException("后台返回 HTTP $statusCode", statusCode)
                }
            }
            val envelope = try {
                // On failure, only the first 120 characters of the raw body go into the message,
                // to keep it short.
                json.decodeFromString(ApiEnvelope.serializer(deserializer), raw)
            } catch (e: Exception) {
                throw ApiException(
                    if (statusCode in 200..299) {
                        "后台响应格式不正确：${raw.take(120)}"
                    } else {
                        "后台返回 HTTP $statusCode：${raw.take(120)}"
                    },
                    statusCode,
                )
            }
            // The exception carries the envelope's code here, not the HTTP status, so both kinds
            // of number share ApiException.code.
            if (envelope.code != 0) {
                throw ApiException(envelope.message.ifBlank { "后台返回错误码 ${envelope.code}" }, envelope.code)
            }
            // A null data field fails even when code is 0, unless the deserializer takes null; the
            // exception then carries 0, not an HTTP status.
            envelope.data ?: if (deserializer.descriptor.isNullable) null as T else throw ApiException("后台未返回数据（$path）", 0)
        } finally {
            // Runs on every path, including after the exceptions thrown above.
            conn.disconnect()
        }
    }

    private fun buildUrl(path: String, query: Map<String, Any?>): String {
        val base = config.serverBaseUrl.trimEnd('/')
        val sb = StringBuilder(base)
        if (!path.startsWith("/")) sb.append('/')
        sb.append(path)
        val pairs = query.filter { it.value != null && it.value.toString().isNotEmpty() }
            .map { "${encode(it.key)}=${encode(it.value.toString())}" }
        if (pairs.isNotEmpty()) {
            // If the path already has a query string, the new pairs are joined with '&' instead of
            // '?'.
            sb.append(if (path.contains('?')) '&' else '?').append(pairs.joinToString("&"))
        }
        return sb.toString()
    }

    /**
     * Uses form encoding, so a space becomes '+'.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun readBody(conn: HttpURLConnection, statusCode: Int): String = try {
        val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
        // A missing stream yields "", which request then reports as an empty response.
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    } catch (e: IOException) {
        throw RemoteUnreachableException(unreachableMessage(conn.url.toString()), e)
    }

    private fun unreachableMessage(url: String) =
        "无法连接后台服务器，请检查服务器地址与手机 WiFi（$url）"

    companion object {
        /**
         * Applies to both the connect timeout and the read timeout, so a stalled call can take up
         * to about twice this long.
         */
        const val DEFAULT_TIMEOUT_MS = 8_000
    }
}
