/*
 * Passes a request's exception through an ordered list of handlers until one reports it handled.
 * init places a ResponseStatusExceptionHandler, then a ControllerAdviceHandler, ahead of the
 * handlers given to the constructor. init needs the application context and ObjectMapper, so it
 * must run before handlerException is used.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.exception.ExceptionHandlerException;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.method.ControllerAdviceBean;

/**
 * 异常处理器链
 *
 * responseStatusException -> controlAdviceHandler -> defaultExceptionHandler
 *
 */
public class ExceptionChain extends ApplicationObjectSupport {
    private static final Logger log = LoggerFactory.getLogger(ExceptionChain.class);

    @Resource
    private DefaultExceptionHandler defaultExceptionHandler;
    private final LinkedList<ExceptionHandler> exceptionHandlerList = new LinkedList<>();
    @Resource
    private ObjectMapper objectMapper;

    public ExceptionChain(List<ExceptionHandler> handlerList) {
        exceptionHandlerList.addAll(handlerList);
    }

    @PostConstruct
    public void init() {
        List<ControllerAdviceBean> annotatedBeans = ControllerAdviceBean.findAnnotatedBeans(getApplicationContext());
        // Each addFirst pushes ahead of the previous one, so the handler added last runs first.
        exceptionHandlerList.addFirst(new ControllerAdviceHandler(annotatedBeans,objectMapper));
        exceptionHandlerList.addFirst(new ResponseStatusExceptionHandler());
    }

    public void handlerException(KjjHttpRequest request, KjjHttpResponse response, Throwable e) {
        try {
            // If every handler returns false, nothing further is done and the method returns. If a
            // handler throws, the default handler gets both the original exception and the
            // handler's error.
            for (ExceptionHandler exceptionHandler : exceptionHandlerList) {
                if (exceptionHandler.doHandler(request, response, e)) {
                    return;
                }
            }
        } catch (Exception handlerError) {
            // 默认有可能有异常
            defaultExceptionHandler.doHandler(request, response, new ExceptionHandlerException(e,handlerError));
        }
    }

}
