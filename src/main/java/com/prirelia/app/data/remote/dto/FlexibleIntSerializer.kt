/*
 * Decodes an Int from a JSON number, a numeric string or anything else, and always encodes a plain
 * JSON number, so a value read from "12" is written back as 12.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Int 的灵活序列化器。
 * 兼容 JSON 数字 (12 / 12.0) 与数字字符串 ("12")，
 * 其余内容（含 null、空串、对象、数组）均解析为 0。
 */
object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    /**
     * A number too big for Int fails toIntOrNull, takes the Double path and saturates, so
     * "3000000000" gives Int.MAX_VALUE; true, objects and arrays give 0.
     */
    override fun deserialize(decoder: Decoder): Int {
        // Non-JSON formats fall back to strict int decoding.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeInt()
        // Reading the whole element also consumes objects and arrays, so they never break decoding
        // of the enclosing class.
        val element = jsonDecoder.decodeJsonElement()
        // JsonNull is a JsonPrimitive whose content is "null", so it reads as 0 below.
        val content = (element as? JsonPrimitive)?.content?.trim().orEmpty()
        // A fractional value is cut towards zero, e.g. "12.9" gives 12.
        return content.toIntOrNull() ?: content.toDoubleOrNull()?.toInt() ?: 0
    }
}
