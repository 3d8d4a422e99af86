package cn.com.talrevex.kjy.base.customweb.web.handler.response;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import java.lang.reflect.Method;

/**
 * @Description : Response handler， 处理返回数据
 */
public interface ResponseHandler {

    /**
     * 判断是否可以进行数据返回处理
     *
     * @param method
     * @param returnType
     * @return java.lang.boolean
     */
    boolean canWrite(Method method, Class<?> returnType);

    /**
     * 处理返回数据
     *
     * @param result
     * @param kjjHttpRequest
     * @param kjjHttpResponse
     * @return void
     */
    void write(Object result, KjjHttpRequest kjjHttpRequest, KjjHttpResponse kjjHttpResponse) throws Throwable;

}
