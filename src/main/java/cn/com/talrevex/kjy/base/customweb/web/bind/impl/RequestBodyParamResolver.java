/*
 * Reads a @RequestBody parameter from the JSON body with Jackson, using the JavaType that
 * prepareResolver stored on the ParameterBean, so prepareResolver must run before doResolver. The
 * result then goes through Bean Validation. A non-JSON or unparsable body falls back to a
 * no-arg-constructed instance, or to null when that construction fails.
 */
package cn.com.talrevex.kjy.base.customweb.web.bind.impl;

import cn.com.talrevex.kjy.base.customweb.util.ParamReflectUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * -50 places this resolver after the -100 request and response resolvers.
 */
@Order(-50)
public class RequestBodyParamResolver implements ArgsResolver {

    private static final Logger log = LoggerFactory.getLogger(RequestBodyParamResolver.class);

    @Resource
    private ObjectMapper objectMapper;

    @Resource
    private Validator validator;

    @Override
    public boolean canRead(Parameter parameter, Class<?> handlerMappingClass, Method handlerMappingMethod) {
        // All three conditions must hold: the annotation is present, the type is not primitive by
        // ParamReflectUtil's rule, and Jackson reports that it can deserialize the type.
        return parameter.isAnnotationPresent(RequestBody.class)
                && !ParamReflectUtil.isPrimitive(parameter.getType())
                && objectMapper.canDeserialize(objectMapper.getTypeFactory().constructType(parameter.getType()));
    }

    @Override
    public Object doResolver(ParameterBean parameterBean, KjjHttpRequest httpRequest, KjjHttpResponse response) {
        //先尝试反序列化
        Object param;
        try {
            // Only an exact application/json mime type is parsed; form data or any other content
            // type gets the empty fallback without the body being read.
            if (Objects.equals(httpRequest.getContentType().getMimeType(), ContentType.APPLICATION_JSON.getMimeType())) {
                param = objectMapper.readValue(httpRequest.getRequestBody(), parameterBean.getJavaType());
            } else {
                param = downgradeGetEmptyEntity(parameterBean);
            }
        } catch (Exception e) {
            // Parse errors are logged and swallowed, so a malformed body still yields an empty
            // instance, which is validated like any other.
            log.error("read json from netty request uri={} has error!", httpRequest.uri(), e);
            param = downgradeGetEmptyEntity(parameterBean);
        }

        Set<ConstraintViolation<Object>> validate = validator.validate(param);
        // Any violation fails the call, for example a @NotNull field that the empty fallback left
        // null.
        if (!CollectionUtils.isEmpty(validate)) {
            throw new ConstraintViolationException(validate);
        }
        return param;
    }

    @Override
    public void prepareResolver(ParameterBean parameterBean, Class<?> handlerMappingClass, Method handlerMappingMethod) {
        //构建jackson的java类型
        JavaType javaType = objectMapper.getTypeFactory().constructType(parameterBean.getType());
        if (Objects.isNull(javaType)) {
            throw new RuntimeException("can not reflect param for this type :" + parameterBean.getType().getName());
        }
        parameterBean.setJavaType(javaType);
    }

    @Nullable
    private Object downgradeGetEmptyEntity(ParameterBean parameterBean) {
        try {
            // This needs an accessible no-arg constructor; the two reflective failures caught
            // below are logged and produce null.
            return parameterBean.getType().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("there is no public and no args construct in class {}", parameterBean.getType().getName());
            return null;
        }
    }
}
