/*
 * Maps each app backend endpoint to a suspend function that assembles a path, an optional query
 * map or JSON body, and a response serializer, then delegates to ApiClient get or post. Arguments
 * reach the request body either straight through buildJsonObject or through jsonBody, which drops
 * nulls and empty strings, so the two routes differ in what the server receives. Endpoints with no
 * useful reply decode it as a nullable JsonElement and discard it. The injected client is the only
 * state, and calls need no particular order.
 */
package com.prirelia.app.data.remote

import com.prirelia.app.data.remote.dto.AppAgentDeviceQrDto
import com.prirelia.app.data.remote.dto.AppAuthDto
import com.prirelia.app.data.remote.dto.AppClaimResultDto
import com.prirelia.app.data.remote.dto.AppConfigDto
import com.prirelia.app.data.remote.dto.AppContentDto
import com.prirelia.app.data.remote.dto.AppContentImageDto
import com.prirelia.app.data.remote.dto.AppDeviceDto
import com.prirelia.app.data.remote.dto.AppDeviceListDto
import com.prirelia.app.data.remote.dto.AppDeviceQrImageDto
import com.prirelia.app.data.remote.dto.AppDiscountCreatedDto
import com.prirelia.app.data.remote.dto.AppDiscountDto
import com.prirelia.app.data.remote.dto.AppHydroRecordDto
import com.prirelia.app.data.remote.dto.AppMessageListDto
import com.prirelia.app.data.remote.dto.AppRechargeCreatedDto
import com.prirelia.app.data.remote.dto.AppRechargeDto
import com.prirelia.app.data.remote.dto.AppShareDto
import com.prirelia.app.data.remote.dto.AppSyncDto
import com.prirelia.app.data.remote.dto.AppUserDto
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.data.remote.dto.AppWechatPayeeDto
import com.prirelia.app.data.remote.dto.AppWithdrawCreatedDto
import com.prirelia.app.data.remote.dto.AppWithdrawDto
import com.prirelia.app.data.remote.dto.PagedDto
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state besides client; each method makes exactly one call on it and returns the decoded
 * result.
 */
class AppApi(private val client: ApiClient) {

    /**
     * Builds the body directly rather than through jsonBody, so an empty phone or password is
     * still sent as an empty string instead of being omitted.
     */
    suspend fun login(phone: String, password: String): AppAuthDto =
        client.post(
            "/api/app/auth/login",
            buildJsonObject {
                put("phone", phone)
                put("password", password)
            },
            AppAuthDto.serializer()
        )

    /**
     * All four fields are always sent, even when inviteCode or nickname is empty, because they
     * bypass jsonBody's empty-string filter.
     */
    suspend fun register(phone: String, password: String, inviteCode: String, nickname: String): AppAuthDto =
        client.post(
            "/api/app/auth/register",
            buildJsonObject {
                put("phone", phone)
                put("password", password)
                put("inviteCode", inviteCode)
                put("nickname", nickname)
            },
            AppAuthDto.serializer()
        )

    /** 登录后修改登录密码。 */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        // The response data, if any, is discarded, so the call returns nothing on success.
        client.post(
            "/api/app/auth/password",
            buildJsonObject {
                // Both passwords are put directly, so empty values are sent as empty strings
                // rather than left out.
                put("oldPassword", oldPassword)
                put("newPassword", newPassword)
            },
            JsonElement.serializer().nullable
        )
    }

    /**
     * The named serializer argument skips the query-map parameter, so this GET carries no query
     * values; sync, config and share below follow the same pattern.
     */
    suspend fun me(): AppUserDto = client.get("/api/app/me", serializer = AppUserDto.serializer())

    suspend fun sync(): AppSyncDto = client.get("/api/app/sync", serializer = AppSyncDto.serializer())

    suspend fun config(): AppConfigDto = client.get("/api/app/config", serializer = AppConfigDto.serializer())

    suspend fun share(): AppShareDto = client.get("/api/app/share", serializer = AppShareDto.serializer())

    /**
     * Filters default to null and are placed in the query map as given; paging defaults to page 1
     * with 50 rows, and the reply is decoded as a PagedDto of hydro records.
     */
    suspend fun hydroRecords(
        sourceType: String? = null,
        direction: String? = null,
        page: Int = 1,
        pageSize: Int = 50
    ): PagedDto<AppHydroRecordDto> = client.get(
        "/api/app/hydro/records",
        mapOf(
            "sourceType" to sourceType,
            "direction" to direction,
            "page" to page,
            "pageSize" to pageSize
        ),
        PagedDto.serializer(AppHydroRecordDto.serializer())
    )

    /**
     * Same paging defaults as hydroRecords; type is an optional filter passed through the query
     * map.
     */
    suspend fun recharges(
        type: String? = null,
        page: Int = 1,
        pageSize: Int = 50
    ): PagedDto<AppRechargeDto> = client.get(
        "/api/app/recharges",
        mapOf("type" to type, "page" to page, "pageSize" to pageSize),
        PagedDto.serializer(AppRechargeDto.serializer())
    )

    /**
     * extra is merged last with +, so its keys replace the fixed ones: extra = mapOf("payChannel"
     * to "card") sends card instead of wechat. The merged map goes through jsonBody, so a null
     * extra value or an empty amount leaves that key out.
     */
    suspend fun createRecharge(
        type: String,
        amount: String,
        payChannel: String = "wechat",
        extra: Map<String, Any?> = emptyMap()
    ): AppRechargeCreatedDto = client.post(
        "/api/app/recharges",
        jsonBody(mapOf("type" to type, "amount" to amount, "payChannel" to payChannel) + extra),
        AppRechargeCreatedDto.serializer()
    )

    /**
     * Page-only listing with the same page 1 and pageSize 50 defaults.
     */
    suspend fun discounts(
        page: Int = 1,
        pageSize: Int = 50
    ): PagedDto<AppDiscountDto> = client.get(
        "/api/app/discounts",
        mapOf("page" to page, "pageSize" to pageSize),
        PagedDto.serializer(AppDiscountDto.serializer())
    )

    /**
     * An empty hydroAmount is dropped by jsonBody, so the request body becomes an empty object.
     */
    suspend fun createDiscount(hydroAmount: String): AppDiscountCreatedDto = client.post(
        "/api/app/discounts",
        jsonBody(mapOf("hydroAmount" to hydroAmount)),
        AppDiscountCreatedDto.serializer()
    )

    /**
     * Lists withdrawals page by page, with no filter parameters.
     */
    suspend fun withdraws(
        page: Int = 1,
        pageSize: Int = 50
    ): PagedDto<AppWithdrawDto> = client.get(
        "/api/app/withdraws",
        mapOf("page" to page, "pageSize" to pageSize),
        PagedDto.serializer(AppWithdrawDto.serializer())
    )

    /**
     * Amount is a string passed through unchanged; any empty field is omitted from the body rather
     * than sent blank.
     */
    suspend fun createWithdraw(amount: String, wechatPhone: String, wechatName: String): AppWithdrawCreatedDto = client.post(
        "/api/app/withdraws",
        jsonBody(mapOf("amount" to amount, "wechatPhone" to wechatPhone, "wechatName" to wechatName)),
        AppWithdrawCreatedDto.serializer()
    )

    /**
     * Saves the payout contact on its own; the same two fields are also sent with each
     * createWithdraw request.
     */
    suspend fun saveWechatPayee(wechatPhone: String, wechatName: String): AppWechatPayeeDto = client.post(
        "/api/app/wechat-payee",
        jsonBody(mapOf("wechatPhone" to wechatPhone, "wechatName" to wechatName)),
        AppWechatPayeeDto.serializer()
    )

    /**
     * Takes no query; the QR image for a specific device is fetched by deviceQrImage with the
     * longer image timeout.
     */
    suspend fun agentDeviceQr(): AppAgentDeviceQrDto =
        client.get("/api/app/agent-device-qr", serializer = AppAgentDeviceQrDto.serializer())

    /** 拉取设备二维码图片，带 60s 超时。 */
    suspend fun deviceQrImage(deviceCode: String): AppDeviceQrImageDto =
        client.get(
            "/api/app/agent-device-qr/image",
            mapOf("deviceCode" to deviceCode),
            AppDeviceQrImageDto.serializer(),
            timeoutMillis = IMAGE_TIMEOUT_MS
        )

    /** 读取 App 内容列表。 */
    suspend fun appContent(): AppContentDto =
        client.get("/api/app/content", serializer = AppContentDto.serializer())

    /** 拉取单条内容的图片，带 60s 超时。 */
    suspend fun appContentImage(id: Long): AppContentImageDto =
        client.get("/api/app/content/$id/image", serializer = AppContentImageDto.serializer(), timeoutMillis = IMAGE_TIMEOUT_MS)

    /**
     * Unwraps the list field of the wrapper DTO so callers receive a plain List of devices.
     */
    suspend fun devices(): List<AppDeviceDto> =
        client.get("/api/app/devices", serializer = AppDeviceListDto.serializer()).list

    /**
     * An empty deviceNo is dropped by jsonBody, so the server would receive an empty object.
     */
    suspend fun bindDevice(deviceNo: String): AppDeviceDto = client.post(
        "/api/app/devices/bind",
        jsonBody(mapOf("deviceNo" to deviceNo)),
        AppDeviceDto.serializer()
    )

    /**
     * The device id is interpolated into the path, and nothing is returned on success.
     */
    suspend fun unbindDevice(deviceId: Long) {
        // Sends a null body and decodes the reply as a nullable JsonElement only so the call can
        // complete, then ignores it.
        client.post("/api/app/devices/$deviceId/unbind", null, JsonElement.serializer().nullable)
    }

    suspend fun waterMachines(): AppWaterMachineDto =
        client.get("/api/app/water-machines", serializer = AppWaterMachineDto.serializer())

    /**
     * 认领净水机；为空的字段不会提交。
     */
    suspend fun claimWaterMachine(
        deviceGuid: String? = null,
        deviceNo: String? = null,
        remark: String = ""
    ): AppClaimResultDto = client.post(
        "/api/app/water-machines/claim",
        jsonBody(
            mapOf(
                "deviceGuid" to deviceGuid,
                "deviceNo" to deviceNo,
                "remark" to remark
            )
        ),
        AppClaimResultDto.serializer()
    )

    /**
     * category is optional and goes into the query map even when null.
     */
    suspend fun messages(category: String? = null): AppMessageListDto =
        client.get("/api/app/messages", mapOf("category" to category), AppMessageListDto.serializer())

    /**
     * Null and empty ids are treated alike: both send an empty JSON object instead of an ids
     * array.
     */
    suspend fun markMessagesRead(ids: List<Long>?) {
        // Non-empty ids go through jsonBody, where each Long becomes a string: ids [3, 7] produce
        // {"ids":["3","7"]}.
        val body = if (ids.isNullOrEmpty()) buildJsonObject { } else jsonBody(mapOf("ids" to ids))
        client.post("/api/app/messages/read", body, JsonElement.serializer().nullable)
    }

    /**
     * Returns client.ping's result unchanged.
     */
    suspend fun ping(): Boolean = client.ping()

    /**
     * Converts a map to a JSON object, keeping Boolean, Int, Long and Double values typed, turning
     * lists into arrays of strings via toString, and stringifying any other value; a null element
     * inside a list therefore becomes the string "null".
     */
    private fun jsonBody(values: Map<String, Any?>): JsonObject = buildJsonObject {
        values.forEach { (key, value) ->
            when (value) {
                // Null values and empty strings leave the key absent, so optional fields such as
                // claimWaterMachine's deviceGuid or an empty remark are not submitted.
                null -> Unit
                is String -> if (value.isNotEmpty()) put(key, value)
                is Boolean -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                is List<*> -> put(key, JsonArray(value.map { JsonPrimitive(it.toString()) }))
                else -> put(key, value.toString())
            }
        }
    }

    /**
     * Used as timeoutMillis by deviceQrImage and appContentImage; other requests pass no timeout.
     */
    companion object {
        /** 图片类请求超时（毫秒）。 */
        const val IMAGE_TIMEOUT_MS = 60000
    }
}
