/*
 * Contract for turning one handler-method parameter into an argument value. canRead decides from
 * the reflected parameter, its class and its method whether this resolver applies, prepareResolver
 * can precompute data on the ParameterBean, and doResolver returns the value for a request.
 */
package cn.com.talrevex.kjy.base.customweb.web.bind;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 *  方法参数解析器，用于解析反射时method compiler和入参
 */
public interface ArgsResolver {

    boolean canRead(Parameter parameter, Class<?> handlerMappingClass, Method handlerMappingMethod);


    Object doResolver(ParameterBean parameterBean, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable;

    default void prepareResolver(ParameterBean parameterBean, Class<?> handlerMappingClass, Method handlerMappingMethod) {
    }
}
