/*
 * Converts encoded id text to a Long through IdCodec.decode, but only for targets carrying
 * @IdDecode. Blank text gives null, and text that does not decode to exactly one id throws
 * IllegalIdException.
 */
package cn.com.talrevex.kjy.base.customweb.web.codec.convert;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.util.Collections;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

/**
 * 编码后的 id 文本转 Long, 只作用于带 @IdDecode 的目标, 普通数字仍按数字转换
 */
public class IdDecodeConvert implements ConditionalGenericConverter {

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Collections.singleton(new ConvertiblePair(String.class, Long.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        // When this returns false, the conversion service falls back to its ordinary
        // String-to-Long converter.
        return targetType.hasAnnotation(IdDecode.class);
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        return IdCodec.decode((String) source);
    }
}
