package cn.com.talrevex.kjy.base.customweb.web.handler.mapping;

import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.adaptor.RequestHandlerMappingAdaptor;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.interceptor.KjjInterceptor;

import java.util.List;

import org.springframework.util.StopWatch;

/**
 * 一次请求的处理链：handler 以及拦截器
 *
 *
 */
public class HandlerExecutionChain {

    private final List<KjjInterceptor> interceptorList;

    private final RequestMappingsRegister requestMappingsRegister;

    private final Object handler;

    /**
     * Index of the last interceptor whose pre handle let the request pass, so afterCompletion
     * reaches only those interceptors.
     */
    private int interceptorIndex = -1;

    public HandlerExecutionChain(List<KjjInterceptor> interceptorList, RequestMappingsRegister requestMappingsRegister, Object handler) {
        this.interceptorList = interceptorList;
        this.requestMappingsRegister = requestMappingsRegister;
        this.handler = handler;
    }

    public RequestHandlerMappingAdaptor getAdaptor() {
        return requestMappingsRegister.getAdaptor();
    }

    public Object getHandler() {
        return handler;
    }

    /**
     * Runs the interceptors in list order. The first one returning true has ended the request
     * itself; later interceptors are skipped and true is returned.
     */
    public boolean applyPreHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler) {
        StopWatch stopWatch = StopWatchUtil.getAndStart();
        try {
            for (int i = 0; i < interceptorList.size(); i++) {
                if (interceptorList.get(i).applyPreHandle(request, response, handler)) {
                    return true;
                }
                this.interceptorIndex = i;
            }
            return false;
        } finally {
            StopWatchUtil.stop(StopWatchUtil.Key.INTERCEPTOR_BEFORE, request, stopWatch);
        }
    }

    /**
     * Runs in reverse order, before the result is written.
     */
    public void applyPostHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler, Object result) {
        StopWatch stopWatch = StopWatchUtil.getAndStart();
        try {
            for (int i = interceptorList.size() - 1; i >= 0; i--) {
                interceptorList.get(i).applyPostHandle(request, response, handler, result);
            }
        } finally {
            StopWatchUtil.stop(StopWatchUtil.Key.INTERCEPTOR_AFTER, request, stopWatch);
        }
    }

    /**
     * Runs in reverse order over the interceptors whose pre handle was called. An exception from
     * an interceptor is not caught here.
     */
    public void afterCompletion(KjjHttpRequest request, KjjHttpResponse response, Exception ex) {
        for (int i = this.interceptorIndex; i >= 0; i--) {
            interceptorList.get(i).afterCompletion(request, response, this.handler, ex);
        }
    }
}
