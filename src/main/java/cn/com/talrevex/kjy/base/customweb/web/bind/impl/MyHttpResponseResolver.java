/*
 * Passes the current KjjHttpResponse through unchanged as the argument for any handler parameter
 * declared with exactly that type.
 */
package cn.com.talrevex.kjy.base.customweb.web.bind.impl;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Objects;

import org.springframework.core.annotation.Order;

/**
 * Under Spring's Order semantics, -100 ranks this resolver ahead of the -50 request-body resolver.
 */
@Order(-100)
public class MyHttpResponseResolver implements ArgsResolver {


    @Override
    public boolean canRead(Parameter parameter, Class<?> handlerMappingClass, Method handlerMappingMethod) {
        // This is an exact class comparison, so a parameter typed as a supertype or subclass of
        // KjjHttpResponse is not matched.
        return Objects.equals(parameter.getType(), KjjHttpResponse.class);
    }

    @Override
    public Object doResolver(ParameterBean parameterBean, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        return response;
    }
}
