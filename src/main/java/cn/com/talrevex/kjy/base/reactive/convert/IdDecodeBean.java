package cn.com.talrevex.kjy.base.reactive.convert;

import cn.com.talrevex.kjy.base.customweb.exception.IllegalIdException;
import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;

import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.ClassUtils;

/**
 * Id decoding and the type checks HttpReader uses to walk IdDecode fields.
 */
@Slf4j
public class IdDecodeBean {

    /**
     * Blank text decodes to null; text that is not a valid encoded id throws IllegalIdException.
     */
    protected Long decodeId(IdDecode annotation, String value, Class<?> type, String name) {
        try {
            return IdCodec.decode(value);
        } catch (IllegalIdException e) {
            log.warn("illegal id for field {} of type {}, value={}", name, type.getName(), value);
            throw e;
        }
    }

    protected boolean isPrimitiveOrString(Class<?> clazz) {
        return ClassUtils.isPrimitiveOrWrapper(clazz) || String.class == clazz;
    }

    protected boolean isMap(Class<?> clazz) {
        return Map.class.isAssignableFrom(clazz);
    }

    protected boolean isArray(Class<?> clazz) {
        return clazz.isArray();
    }

    protected boolean isCollection(Class<?> clazz) {
        return Collection.class.isAssignableFrom(clazz);
    }
}
