/*
 * Claims handler methods whose return type is the boxed Void class and answers them with an empty
 * HTML-typed response, ignoring both result and request.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.response.impl;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * @Description : void处理，不处理数据
 */
public class VoidHandler implements ResponseHandler {
    @Override
    public boolean canWrite(Method method, Class<?> returnType) {
        // Void.class is a different Class object from the primitive void.class; a null returnType
        // gives false.
        return Objects.equals(returnType, Void.class);
    }

    @Override
    public void write(Object result, KjjHttpRequest kjjHttpRequest, KjjHttpResponse kjjHttpResponse) {
        kjjHttpResponse.setContentType("text/html; charset=utf-8");
        kjjHttpResponse.flushAndClose();
    }
}
