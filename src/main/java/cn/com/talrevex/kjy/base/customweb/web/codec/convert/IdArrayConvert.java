/*
 * The registered pairs limit this converter to String sources with Long[] or long[] targets, and
 * matches further limits it to targets annotated @IdDecode. IdCodec.decodeList splits and decodes
 * the text. Blank text gives null, and every piece must decode to exactly one id, otherwise
 * IdCodec throws.
 */
package cn.com.talrevex.kjy.base.customweb.web.codec.convert;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

/**
 * 以分隔符隔开的多个编码 id 转 Long[] 或 long[], 只作用于带 @IdDecode 的目标
 */
public class IdArrayConvert implements ConditionalGenericConverter {

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return ImmutableSet.of(new ConvertiblePair(String.class, Long[].class), new ConvertiblePair(String.class, long[].class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return targetType.hasAnnotation(IdDecode.class);
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        List<Long> ids = IdCodec.decodeList((String) source);
        if (Objects.isNull(ids)) {
            return null;
        }
        // For a long[] target the ids are unboxed. For a Long[] target they stay boxed.
        if (targetType.getType() == long[].class) {
            return ids.stream().mapToLong(Long::longValue).toArray();
        }
        return ids.toArray(new Long[0]);
    }
}
