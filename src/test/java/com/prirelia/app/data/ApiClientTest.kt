/*
 * Serves fixed response bodies from a JDK HttpServer on a free local port and checks how ApiClient
 * turns the response envelope into results. Code 0 returns data, and a nonzero code throws
 * ApiException with the message and code. A blank message falls back to a generic text, and null
 * data on code 0 and non-JSON bodies both throw. An unreachable host throws
 * RemoteUnreachableException, while ping returns false.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ApiClient
import com.prirelia.app.data.remote.ApiException
import com.prirelia.app.data.remote.AppApi
import com.prirelia.app.data.remote.RemoteUnreachableException
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private class Config(override var serverBaseUrl: String) : RemoteConfig {
        override var token = ""
        override var remoteEnabled = true
    }

    /**
     * Decoding into JsonElement lets the test compare the raw data payload.
     */
    private fun ApiClient.call(path: String) = runBlocking { get(path, serializer = JsonElement.serializer()) }

    @Test
    fun envelopeCodesMessagesAndFailuresMapToExceptions() {
        val bodies = mapOf(
            "/ok" to """{"code":0,"message":"","data":{"x":1}}""",
            "/biz" to """{"code":5,"message":"余额不足","data":null}""",
            "/blank" to """{"code":7,"message":""}""",
            "/nodata" to """{"code":0,"message":"ok","data":null}""",
            "/html" to "<html>oops</html>",
            "/api/app/messages/read" to """{"code":0,"message":"ok"}""",
        )
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bodies.forEach { (path, body) ->
            server.createContext(path) { ex ->
                val bytes = body.toByteArray()
                // The length is the UTF-8 byte count, which differs from the character count for
                // the Chinese bodies.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        try {
            val client = ApiClient(Config("http://127.0.0.1:${server.address.port}/"))
            assertEquals(JsonObject(mapOf("x" to JsonPrimitive(1))), client.call("/ok"))
            val biz = assertThrows(ApiException::class.java) { client.call("/biz") }
            assertEquals("余额不足" to 5, biz.message to biz.code)
            assertEquals("后台返回错误码 7", assertThrows(ApiException::class.java) { client.call("/blank") }.message)
            // Code 0 with null data still throws for a call that expects data.
            assertThrows(ApiException::class.java) { client.call("/nodata") }
            assertTrue(assertThrows(ApiException::class.java) { client.call("/html") }.message!!.startsWith("后台响应格式不正确"))
            // The messages/read call completes on an envelope that has no data field at all.
            runBlocking { AppApi(client).markMessagesRead(null) }
        } finally {
            server.stop(0)
        }
        // Binding and closing a socket leaves a port with nothing listening, which serves as the
        // unreachable host.
        val closed = ServerSocket(0).use { it.localPort }
        val down = ApiClient(Config("http://127.0.0.1:$closed"), timeoutMs = 2_000)
        assertThrows(RemoteUnreachableException::class.java) { down.call("/ok") }
        assertEquals(false, runBlocking { down.ping() })
    }
}
