// Stand-in of the app's backend for local runs and tests: a JDK HttpServer on 127.0.0.1 that answers the
// endpoints the app calls (data/remote/AppApi.kt) in the {"code","message","data"} envelope, from the
// in-memory state in Backend.kt. Start it in-process with BackendStub.start(0), or run main(port).
package com.prirelia.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.imageio.ImageIO

object BackendStub {
    /** Starts a fresh backend (seed data only) on 127.0.0.1:[port]; port 0 picks a free port (read server.address.port). */
    @JvmStatic
    fun start(port: Int = 0): HttpServer {
        System.setProperty("java.awt.headless", "true")
        val backend = Backend()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        // No executor: requests are handled one at a time, so the in-memory state needs no locking.
        server.createContext("/") { handle(backend, it) }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = BackendStub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in listening on http://127.0.0.1:${server.address.port} (demo 13800001234 / 123456)")
}

private fun handle(b: Backend, ex: HttpExchange) {
    val (status, reply) = try {
        200 to envelope(0, "", route(b, ex))
    } catch (e: Fail) {
        (if (e.code == 401 || e.code == 404) e.code else 200) to envelope(e.code, e.message.orEmpty(), null)
    } catch (e: Exception) {
        500 to envelope(500, "服务器内部错误：${e.message}", null)
    }
    val bytes = reply.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

private fun envelope(code: Int, message: String, data: Any?) = obj("code" to code, "message" to message, "data" to data)

private fun route(b: Backend, ex: HttpExchange): Any {
    val method = ex.requestMethod.uppercase()
    val path = ex.requestURI.path.trimEnd('/')
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body = if (method == "POST") readBody(ex) else JsonObject(emptyMap())
    fun str(key: String) = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
    val route = "$method $path"
    when (route) {
        "GET /api/health" -> return obj("status" to "ok", "serverTime" to now())
        "POST /api/app/auth/login" -> return auth(b, b.login(str("phone"), str("password")))
        "POST /api/app/auth/register" -> return auth(b, b.register(str("phone"), str("password"), str("inviteCode"), str("nickname")))
    }
    if (!path.startsWith("/api/app/")) fail("接口不存在：$route", 404)
    val me = b.userByToken(ex.requestHeaders.getFirst("Authorization"))
    Regex("GET /api/app/content/(\\d+)/image").matchEntire(route)?.let { m ->
        val c = b.contents.firstOrNull { it.id == m.groupValues[1].toLong() } ?: fail("内容不存在")
        return obj("id" to c.id, "mime" to "image/png", "imageBase64" to png(contentImage(c)))
    }
    Regex("POST /api/app/devices/(\\d+)/unbind").matchEntire(route)?.let { m ->
        b.unbindDevice(me, m.groupValues[1].toLong())
        return obj("id" to m.groupValues[1].toLong())
    }
    return when (route) {
        "GET /api/app/sync" -> sync(b, me)
        "GET /api/app/config" -> obj("settings" to b.settings, "missing" to emptyList<String>(), "count" to b.settings.size)
        "POST /api/app/recharges" -> obj("id" to b.createRecharge(me, str("type"), str("amount"), str("payChannel"), str("phone"),
            str("starLevel").takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: fail("星级不正确") }).id)
        "POST /api/app/discounts" -> b.createDiscount(me, str("hydroAmount")).let {
            obj("id" to it.id, "waterFee" to it.waterFee, "discountRate" to it.rate,
                "rateLabel" to "${it.rate.movePointRight(2).stripTrailingZeros().toPlainString()}折")
        }
        "POST /api/app/withdraws" -> b.createWithdraw(me, str("amount"), str("wechatPhone"), str("wechatName")).let {
            obj("id" to it.id, "queueNo" to it.queueNo, "serviceFee" to it.serviceFee, "actualAmount" to it.actualAmount)
        }
        "POST /api/app/wechat-payee" -> {
            b.saveWechatPayee(me, str("wechatPhone"), str("wechatName"))
            obj("wechatPhone" to me.wechatPhone, "wechatName" to me.wechatName, "complete" to true)
        }
        "GET /api/app/agent-device-qr" -> agentQr(b, me)
        "GET /api/app/agent-device-qr/image" -> {
            val code = query["deviceCode"].orEmpty().trim()
            if (code.isEmpty()) fail("请提供设备码")
            val agent = b.qrAgent(me)
            if (agent == null || b.devices.none { it.deviceNo == code && it.ownerId == agent.id }) fail("设备码不存在")
            obj("deviceCode" to code, "version" to QR_VERSION, "imageBase64" to png(qrImage(code)))
        }
        "POST /api/app/devices/bind" -> deviceDto(b, b.bindDevice(me, str("deviceNo")), me)
        "GET /api/app/water-machines" -> waterMachines(b, me)
        "POST /api/app/water-machines/claim" -> b.claim(me, str("deviceGuid"), str("deviceNo"), str("remark")).let {
            obj("id" to it.id, "deviceCode" to it.machine.code, "status" to it.status, "statusLabel" to CLAIM_STATUS[it.status],
                "needManualReview" to (it.status == 0),
                "message" to if (it.status == 0) "已提交认领申请，该水机有经销商记录，需人工审核" else "认领成功")
        }
        "POST /api/app/messages/read" -> {
            val ids = (body["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
            obj("updated" to b.markRead(me, ids?.takeIf { it.isNotEmpty() }))
        }
        else -> fail("接口不存在：$route", 404)
    }
}

private fun readBody(ex: HttpExchange): JsonObject {
    val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail("请求格式不正确") }
}

// ---- JSON shapes (names as in the app's dto classes) ----

/** Builds JSON from plain values; BigDecimal goes out as a plain string, as the app's Flexible serializers accept. */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is BigDecimal -> JsonPrimitive(v.toPlainString())
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

private const val QR_VERSION = "v1"
private val CLAIM_STATUS = mapOf(0 to "待审核", 1 to "已通过", 2 to "已拒绝")
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun daysSince(t: String) = ChronoUnit.DAYS.between(LocalDateTime.parse(t, TIME), LocalDateTime.now()).toInt()

private fun auth(b: Backend, login: Pair<String, User>) = obj("token" to login.first, "user" to userDto(b, login.second))

private fun userDto(b: Backend, u: User): JsonObject {
    val own = b.devices.filter { it.ownerId == u.id }
    val team = b.descendants(u.id)
    val parent = b.user(u.parentId)
    return obj(
        "id" to u.id, "phone" to u.phone, "nickname" to u.nickname, "star" to u.star, "starLabel" to "${u.star}星代理",
        "inviteCode" to u.inviteCode, "parentId" to u.parentId, "parentPhone" to parent?.phone.orEmpty(),
        "deviceNo" to own.firstOrNull()?.deviceNo.orEmpty(), "address" to own.firstOrNull()?.address.orEmpty(),
        "operateDays" to (own.minOfOrNull { it.bindTime }?.let(::daysSince) ?: 0),
        "withdrawActivated" to u.withdrawActivated, "registerTime" to u.registerTime, "deviceCount" to own.size,
        *(1..5).map { s -> "team${s}Star" to team.count { it.star == s } }.toTypedArray(),
    )
}

/** Categories are relative to the viewer: own machines, direct children's, deeper team's. */
private fun deviceDto(b: Backend, d: Device, viewer: User): JsonObject {
    val owner = b.user(d.ownerId)
    val category = when {
        d.ownerId == viewer.id -> "自营机"
        owner?.parentId == viewer.id -> "好友机"
        else -> "团队机"
    }
    return obj("id" to d.id, "deviceNo" to d.deviceNo, "category" to category, "ownerId" to d.ownerId,
        "agentId" to (if ((owner?.star ?: 0) >= 1) owner?.id else owner?.parentId), "address" to d.address,
        "bindTime" to d.bindTime, "status" to 1)
}

private fun agentQr(b: Backend, me: User): JsonObject {
    val agent = b.qrAgent(me) ?: return obj("bound" to false, "items" to emptyList<Any>())
    return obj("bound" to true, "agentId" to agent.id, "agentPhone" to agent.phone, "agentName" to agent.nickname,
        "items" to b.devices.filter { it.ownerId == agent.id }.map { obj("deviceCode" to it.deviceNo, "version" to QR_VERSION) })
}

private fun sync(b: Backend, me: User): JsonObject {
    val team = b.descendants(me.id)
    val (direct, later, unlocked) = b.unlock(me)
    val teamIds = team.map { it.id }.toSet() + me.id
    return obj(
        "serverTime" to now(),
        "me" to userDto(b, me),
        "account" to obj(*SPENDABLE.map { it to me.bal(it) }.toTypedArray(), "frozen" to me.bal("frozen"),
            "lockedPackage200" to b.lockedHydro(me)),
        "unlock" to obj("direct" to direct, "later" to later, "unlocked" to unlocked,
            "needDirect" to b.setting("unlock_direct_count").toInt(), "needQueue" to b.setting("unlock_queue_count").toInt()),
        "users" to (b.ancestors(me).reversed() + me + team).map { userDto(b, it) },
        "devices" to b.devices.filter { it.ownerId in teamIds }.map { deviceDto(b, it, me) },
        "hydroRecords" to b.hydroRecords.filter { it.userId == me.id }.map {
            obj("id" to it.id, "sourceType" to it.sourceType, "amount" to it.amount, "baseAmount" to it.baseAmount, "rate" to it.rate,
                "relatedUserId" to it.relatedUserId, "remark" to it.remark, "createTime" to it.createTime)
        },
        "recharges" to b.recharges.filter { it.userId == me.id }.map {
            obj("id" to it.id, "type" to it.type, "amount" to it.amount, "hydroAmount" to it.hydroAmount, "payChannel" to it.payChannel,
                "phone" to it.phone, "status" to it.status, "auditRemark" to it.auditRemark, "auditTime" to it.auditTime,
                "createTime" to it.createTime)
        },
        "withdraws" to b.withdraws.filter { it.userId == me.id }.map {
            obj("id" to it.id, "queueNo" to it.queueNo, "amount" to it.amount, "serviceFee" to it.serviceFee,
                "actualAmount" to it.actualAmount, "status" to it.status, "createTime" to it.createTime,
                "payeeWechatPhone" to it.payeePhone, "payeeWechatName" to it.payeeName)
        },
        "discounts" to b.discounts.filter { it.userId == me.id }.map {
            obj("id" to it.id, "star" to it.star, "hydroAmount" to it.hydroAmount, "discountRate" to it.rate,
                "waterFee" to it.waterFee, "status" to it.status, "createTime" to it.createTime)
        },
        "messages" to b.messages.filter { it.userId == me.id }.map {
            obj("id" to it.id, "category" to it.category, "title" to it.title, "content" to it.content, "read" to it.read,
                "createTime" to it.createTime)
        },
        "agentDeviceQr" to agentQr(b, me),
        "content" to obj("enabled" to true, "positions" to CONTENT_POSITIONS.map { (key, label) ->
            obj("key" to key, "label" to label, "items" to b.contents.filter { it.position == key }.map {
                obj("id" to it.id, "position" to it.position, "title" to it.title, "linkUrl" to it.linkUrl, "mime" to "image/png",
                    "width" to CONTENT_W, "height" to CONTENT_H, "sortNo" to it.sortNo, "status" to 1,
                    "createTime" to it.createTime, "updateTime" to it.createTime, "imageUrl" to "/api/app/content/${it.id}/image")
            })
        }),
    )
}

private val CONTENT_POSITIONS = listOf("home_banner" to "首页轮播", "share_promo" to "分享推广", "share_qr_poster" to "分享海报")

/** Claimable: machines nobody owns and nobody has a pending claim on; requests and bound: the user's own. */
private fun waterMachines(b: Backend, me: User): JsonObject {
    val mine = b.claims.filter { it.userId == me.id }
    return obj(
        "claimable" to b.machines.filter { m -> m.boundTo == null && b.claims.none { it.machine == m && it.status == 0 } }.map {
            obj("deviceGuid" to it.guid, "deviceId" to it.tyDeviceId, "deviceType" to it.type, "deviceRemark" to it.remark,
                "distributor" to it.distributor, "deviceCode" to it.code)
        },
        "requests" to mine.map {
            obj("id" to it.id, "deviceCode" to it.machine.code, "tyDeviceId" to it.machine.tyDeviceId, "tyDeviceType" to it.machine.type,
                "tyDistributor" to it.machine.distributor, "status" to it.status, "statusLabel" to CLAIM_STATUS[it.status],
                "remark" to it.remark, "auditRemark" to it.auditRemark, "auditTime" to it.auditTime, "createTime" to it.createTime)
        },
        "bound" to b.machines.filter { it.boundTo == me.id }.map {
            obj("id" to (mine.lastOrNull { c -> c.machine == it }?.id ?: 0L), "deviceCode" to it.code, "status" to 1,
                "remark" to it.remark, "createTime" to it.boundTime)
        },
        "tyError" to "",
        "pendingCount" to mine.count { it.status == 0 },
    )
}

// ---- images ----

private const val CONTENT_W = 750
private const val CONTENT_H = 300

private fun png(img: BufferedImage): String =
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray().let { Base64.getEncoder().encodeToString(it) }

/** A QR code whose content is the device code. */
private fun qrImage(code: String): BufferedImage {
    val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
    val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) img.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    return img
}

/** A banner drawn from the item's data: colours from the title, one bubble per character (no fonts needed headless). */
private fun contentImage(c: Content): BufferedImage {
    val img = BufferedImage(CONTENT_W, CONTENT_H, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    val hue = (c.title.hashCode() and 0xFFFF) / 65535f
    g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.55f, 0.95f), CONTENT_W.toFloat(), CONTENT_H.toFloat(),
        Color.getHSBColor((hue + 0.15f) % 1f, 0.75f, 0.7f))
    g.fillRect(0, 0, CONTENT_W, CONTENT_H)
    g.color = Color(255, 255, 255, 90)
    c.title.forEachIndexed { i, ch ->
        val r = 20 + ch.code % 40
        g.fillOval(40 + i * 70 % (CONTENT_W - 80), 60 + (ch.code * 7) % (CONTENT_H - 120), r * 2, r * 2)
    }
    g.dispose()
    return img
}
