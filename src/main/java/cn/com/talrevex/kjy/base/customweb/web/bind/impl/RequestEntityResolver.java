/*
 * Handles a controller parameter that is not a simple type, not @RequestBody and not the request
 * or response object. It creates an instance and binds the request parameters into its fields.
 * Binding errors become ArgResolverException. The bound object is then checked by the bean
 * Validator, and any constraint violation is thrown as ConstraintViolationException, so the
 * controller receives only a bound, valid object.
 */
package cn.com.talrevex.kjy.base.customweb.web.bind.impl;

import cn.com.talrevex.kjy.base.customweb.exception.ArgResolverException;
import cn.com.talrevex.kjy.base.customweb.util.ParamReflectUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.core.convert.ConversionService;
import org.springframework.validation.DataBinder;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 普通对象参数解析：按字段名从请求参数填充对象，再做参数校验
 */
public class RequestEntityResolver implements ArgsResolver {

    @Resource
    private ConversionService conversionService;

    @Resource
    private Validator validator;

    @Override
    public boolean canRead(Parameter parameter, Class<?> handlerMappingClass, Method handlerMappingMethod) {
        Class<?> type = parameter.getType();
        // Acts as a catch-all for the remaining types. Because the first accepting resolver wins,
        // a resolver earlier in ParamResolverProcessor's order can still claim such a parameter.
        return !ParamReflectUtil.isPrimitive(type)
                && !parameter.isAnnotationPresent(RequestBody.class)
                && !Objects.equals(type, KjjHttpRequest.class)
                && !Objects.equals(type, KjjHttpResponse.class);
    }

    /**
     * The object is built with its no-arg constructor and its fields are set directly, converted
     * by the conversion service. A parameter given several times binds all its values, for array
     * or collection fields. Request parameters that name no field are ignored.
     */
    @Override
    public Object doResolver(ParameterBean parameterBean, KjjHttpRequest httpRequest, KjjHttpResponse response) {
        // Needs an instantiable class with a no-arg constructor. An interface or abstract type
        // fails here with BeanInstantiationException.
        Object param = BeanUtils.instantiateClass(parameterBean.getType());
        MutablePropertyValues propertyValues = new MutablePropertyValues();
        for (Map.Entry<String, List<String>> entry : httpRequest.getParamMap().entrySet()) {
            List<String> values = entry.getValue();
            // Example: ?name=a&ids=1&ids=2 binds name to "a" and ids to {"1","2"}, which a
            // List<Long> or long[] field then receives converted.
            propertyValues.add(entry.getKey(), values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
        }
        // The parameter name serves as the object name shown in binding errors.
        DataBinder dataBinder = new DataBinder(param, parameterBean.getName());
        // Direct field access means the target class needs no setters.
        dataBinder.initDirectFieldAccess();
        dataBinder.setConversionService(conversionService);
        // A value that cannot be converted, for example age=abc into an int field, is recorded in
        // the binding result instead of being thrown.
        dataBinder.bind(propertyValues);
        if (dataBinder.getBindingResult().hasErrors()) {
            throw new ArgResolverException("can not bind request parameters uri=" + httpRequest.uri() + " : " + dataBinder.getBindingResult().getAllErrors());
        }

        // Same validation as RequestBodyParamResolver.
        Set<ConstraintViolation<Object>> validate = validator.validate(param);
        // Constraint annotations on the bound fields are checked here, after binding.
        if (!CollectionUtils.isEmpty(validate)) {
            throw new ConstraintViolationException(validate);
        }
        return param;
    }
}
