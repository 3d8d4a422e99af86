/*
 * Resolves controller parameters of simple types, and every parameter marked @IdDecode, from one
 * request parameter. The text is looked up by the parameter's name and falls back to the
 * @RequestParam default. The injected ConversionService then converts it to the declared parameter
 * type, so the IdDecode converters apply when the annotation is present.
 */
package cn.com.talrevex.kjy.base.customweb.web.bind.impl;

import cn.com.talrevex.kjy.base.customweb.exception.ArgResolverException;
import cn.com.talrevex.kjy.base.customweb.util.ParamReflectUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;

/**
 * 基础类型参数解析：按参数名取 query 参数，经 conversionService 转换
 */
public class PrimitiveParamResolver implements ArgsResolver {

    private static final TypeDescriptor STRING_TYPE = TypeDescriptor.valueOf(String.class);

    @Resource
    private ConversionService conversionService;

    @Override
    public boolean canRead(Parameter parameter, Class<?> handlerMappingClass, Method handlerMappingMethod) {
        // An @IdDecode parameter is accepted here whatever its declared type, such as a Long[] of
        // encoded ids.
        return ParamReflectUtil.isPrimitive(parameter.getType()) || parameter.isAnnotationPresent(IdDecode.class);
    }

    /**
     * The target TypeDescriptor is built from the MethodParameter, so it carries the parameter's
     * annotations and the @IdDecode converters apply. An absent value without a default gives
     * null, which only a Java primitive such as int cannot take.
     */
    @Override
    public Object doResolver(ParameterBean parameterBean, KjjHttpRequest httpRequest, KjjHttpResponse response) {
        String value = httpRequest.getParameter(parameterBean.getName());
        if (Objects.isNull(value)) {
            value = parameterBean.getDefaultValue();
        }
        // Example: an int page parameter with no query value and no default throws here. An
        // Integer page parameter passes on and resolves to null.
        if (Objects.isNull(value) && parameterBean.isPrimitive()) {
            throw new ArgResolverException("missing required parameter " + parameterBean.getName() + " uri=" + httpRequest.uri());
        }
        try {
            return conversionService.convert(value, STRING_TYPE, new TypeDescriptor(parameterBean.getMethodParameter()));
        } catch (ConversionException e) {
            // For example, "abc" for an Integer parameter fails conversion and is reported with
            // its raw value.
            throw new ArgResolverException("can not convert parameter " + parameterBean.getName() + " value=" + value, e);
        }
    }
}
