/*
 * Field annotation that bundles @JsonSerialize through JacksonAnnotationsInside. Marking a field
 * @IdEncode makes Jackson serialize it with JacksonIdSerialization, and runtime retention lets
 * Jackson find the annotation.
 */
package cn.com.talrevex.kjy.base.customweb.web.codec;

import cn.com.talrevex.kjy.base.customweb.web.codec.jackson.JacksonIdSerialization;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@JacksonAnnotationsInside
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@JsonSerialize(using = JacksonIdSerialization.class)
public @interface IdEncode {
}
