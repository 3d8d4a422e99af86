/*
 * Routes each request to a handler and runs interceptors around it. handler attaches the response
 * to the request and runs a filter chain that the factory builds for this dispatcher. service does
 * the dispatch itself: it finds a mapping, runs the interceptors' pre-handle, calls the handler
 * through its adaptor, runs post-handle, writes the result, then runs after-completion.
 * StopWatchUtil records each stage against the request for timing. After-completion gets null on
 * success and gets the exception when a stage throws an Exception.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler;

import cn.com.talrevex.kjy.base.customweb.exception.ResponseNotClosedException;
import cn.com.talrevex.kjy.base.customweb.exception.ResponseStatusException;
import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.adaptor.RequestHandlerMappingAdaptor;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.factory.FilterChainFactory;
import cn.com.talrevex.kjy.base.customweb.web.filter.CustomFilterChain;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.HandlerExecutionChain;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.RequestMappingsRegister;
import cn.com.talrevex.kjy.base.customweb.web.interceptor.KjjInterceptor;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class DispatcherHandler {
    private static final Logger log = LoggerFactory.getLogger(DispatcherHandler.class);

    /**
     * Searched in list order; the first register that yields a handler wins.
     */
    private final List<RequestMappingsRegister> requestMappingsRegisterList;

    private final List<KjjInterceptor> interceptorList;

    /**
     * Field-injected, so it must be set before handler is first called.
     */
    @Resource
    private FilterChainFactory filterChainFactory;

    public DispatcherHandler(List<RequestMappingsRegister> requestMappingsRegisterList, List<KjjInterceptor> interceptors) {
        this.requestMappingsRegisterList = requestMappingsRegisterList;
        this.interceptorList = interceptors;
    }

    public void handler(KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        // Set first so code later in the chain that holds only the request can reach the response.
        httpRequest.setResponse(response);
        CustomFilterChain customFilterChain = filterChainFactory.getInstance(this);
        customFilterChain.filter(httpRequest,response);
    }

    public void service(KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        StopWatch handle = StopWatchUtil.getAndStart();
        HandlerExecutionChain mappedHandler = getRequestMapping(httpRequest);
        if (Objects.isNull(mappedHandler)) {
            // Thrown before the try, so no interceptor callback runs for an unmapped request.
            throw new ResponseStatusException(HttpResponseStatus.NOT_FOUND);
        }
        StopWatchUtil.mark(StopWatchUtil.Key.EXT1, httpRequest, handle);
        try {
            RequestHandlerMappingAdaptor adaptor = mappedHandler.getAdaptor();
            boolean stop = mappedHandler.applyPreHandle(httpRequest, response, mappedHandler.getHandler());
            // A true result from applyPreHandle means an interceptor ended the request itself. It
            // must already have closed the response, or ResponseNotClosedException is raised; on
            // the closed path the method returns without post-handle or after-completion.
            if (stop) {
                if (!response.isClosed()) {
                    log.error("response is not closed in interceptor.uri = {}", httpRequest.uri());
                    throw new ResponseNotClosedException();
                } else {
                    return;
                }
            }
            StopWatchUtil.mark(StopWatchUtil.Key.EXT2, httpRequest, handle);
            // A separate watch, so CTRL holds only the adaptor's handler call while the EXT marks
            // track the overall HANDLE watch.
            StopWatch ctrl = StopWatchUtil.getAndStart();
            Object result = adaptor.handler(mappedHandler.getHandler(),httpRequest,response);
            StopWatchUtil.stop(StopWatchUtil.Key.CTRL, httpRequest, ctrl);
            StopWatchUtil.mark(StopWatchUtil.Key.EXT3, httpRequest, handle);
            mappedHandler.applyPostHandle(httpRequest, response, mappedHandler.getHandler(), result);
            StopWatchUtil.mark(StopWatchUtil.Key.EXT4, httpRequest, handle);
            adaptor.handlerResult(result, httpRequest,response,mappedHandler.getHandler());
            StopWatchUtil.mark(StopWatchUtil.Key.EXT5, httpRequest, handle);
            // Its own try, so an after-completion failure on success is logged rather than
            // rethrown, and the outer catch does not call after-completion a second time.
            try {
                mappedHandler.afterCompletion(httpRequest,response,null);
            } catch (Exception e) {
                log.error("interceptor after completion has exception", e);
            }
        } catch (Exception e) {
            // Interceptors see the failure first, then it propagates unchanged.
            mappedHandler.afterCompletion(httpRequest,response,e);
            throw e;
        } finally {
            // Stops HANDLE on every path past the lookup, including the early return.
            StopWatchUtil.stop(StopWatchUtil.Key.HANDLE, httpRequest, handle);
        }
    }

    public HandlerExecutionChain getRequestMapping(KjjHttpRequest httpRequest) {
        for (RequestMappingsRegister requestMappingsRegister : requestMappingsRegisterList) {
            Object handler = requestMappingsRegister.getHandler(httpRequest);
            if (Objects.nonNull(handler)) {
                // A new chain for each request, carrying every interceptor plus the register that
                // matched.
                return new HandlerExecutionChain(interceptorList, requestMappingsRegister, handler);
            }
        }
        // A null result here makes service answer 404.
        return null;
    }


}
