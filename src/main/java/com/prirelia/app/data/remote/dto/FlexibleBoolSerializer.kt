/*
 * Reads a Boolean from JSON sent as true/false, 0/1 or matching strings, treating anything else as
 * false. Encoding writes a plain boolean, so output never round-trips as 0/1.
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
 * Boolean 的灵活序列化器。
 * 兼容 JSON 数字 (0/1) 与布尔 (true/false) 两种格式，
 * 其余内容（含 null）均解析为 false。
 */
object FlexibleBoolSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleBool", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) {
        encoder.encodeBoolean(value)
    }

    override fun deserialize(decoder: Decoder): Boolean {
        // Non-JSON decoders skip the lenient path and use their own boolean decoding.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeBoolean()
        val element = jsonDecoder.decodeJsonElement()
        val content = when {
            // Null and non-primitive elements become empty content, which then yields false.
            element == JsonNull -> ""
            element is JsonPrimitive -> element.content
            else -> ""
        }
        // Only "true" in any case or exactly "1" pass, so 2 or 1.0 give false.
        return content.equals("true", ignoreCase = true) || content == "1"
    }
}
