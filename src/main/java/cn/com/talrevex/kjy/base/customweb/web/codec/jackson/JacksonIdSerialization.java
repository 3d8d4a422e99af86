/*
 * Jackson serializer that writes a Long id as IdCodec.encode of the value, so clients see encoded
 * text instead of the number.
 */
package cn.com.talrevex.kjy.base.customweb.web.codec.jackson;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * 把 @IdEncode 的 Long 字段写成编码后的文本, null 字段由 jackson 直接写 null
 */
public class JacksonIdSerialization extends JsonSerializer<Long> {

    @Override
    public void serialize(Long value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // writeString emits a quoted JSON string, never a JSON number.
        gen.writeString(IdCodec.encode(value));
    }
}
