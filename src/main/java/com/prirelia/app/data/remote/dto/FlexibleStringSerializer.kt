/*
 * Decodes a String from any JSON element and always encodes a JSON string, so a number read as
 * "12.50" is written back quoted.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * String 的灵活序列化器。
 * 兼容 JSON 字符串与数字（金额 12.50 按原文保留为 "12.50"），
 * null 解析为空串，对象与数组按其 JSON 文本保留。
 */
object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        return when {
            // This check must come before the JsonPrimitive one, because JsonNull is itself a
            // JsonPrimitive whose content is "null" and would otherwise come back as that text.
            element == JsonNull -> ""
            // Booleans come through as "true" or "false".
            element is JsonPrimitive -> element.content
            else -> element.toString()
        }
    }
}
