/*
 * Callback contract around request handling: a boolean pre-handle hook, a post-handle hook that
 * also receives the result, and a completion hook whose default does nothing.
 */
package cn.com.talrevex.kjy.base.customweb.web.interceptor;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

public interface KjjInterceptor {

    boolean applyPreHandle(KjjHttpRequest kjjHttpRequest, KjjHttpResponse kjjHttpResponse, Object url);


    void applyPostHandle(KjjHttpRequest kjjHttpRequest, KjjHttpResponse kjjHttpResponse, Object url, Object result);

    default void afterCompletion(KjjHttpRequest request, KjjHttpResponse response, Object handler, Exception ex) {

    }

}
