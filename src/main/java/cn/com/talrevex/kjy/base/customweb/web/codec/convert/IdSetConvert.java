/*
 * Converts one text value into a Set<Long> of decoded ids, for targets annotated with IdDecode
 * only. It reuses IdCodec.decodeList and copies its result into a set.
 */
package cn.com.talrevex.kjy.base.customweb.web.codec.convert;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

/**
 * 以分隔符隔开的多个编码 id 转 Set<Long>, 只作用于带 @IdDecode 的目标
 */
public class IdSetConvert implements ConditionalGenericConverter {

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Collections.singleton(new ConvertiblePair(String.class, Set.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return targetType.hasAnnotation(IdDecode.class);
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        List<Long> ids = IdCodec.decodeList((String) source);
        // A null list stays null. Otherwise LinkedHashSet keeps the first-seen order and drops
        // repeated ids, so decoded ids [5, 3, 5] become {5, 3}.
        return Objects.isNull(ids) ? null : new LinkedHashSet<>(ids);
    }
}
