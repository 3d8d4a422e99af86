/*
 * Picks and runs the first matching @ExceptionHandler method from the application's controller
 * advice beans. The constructor builds one ExceptionHandlerMethodResolver per advice bean and
 * keeps them in the order given. doHandler asks each resolver in turn for a method matching the
 * exception's class. It invokes the first match on the advice bean, with arguments that getArgs
 * builds from the request, response, exception and method. A non-null result is written as JSON
 * through the shared ObjectMapper, then the response is flushed and closed.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.ControllerAdviceBean;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;

/**
 * 在controller 根据controller advice bean 处理异常
 *
 *
 */
public class ControllerAdviceHandler implements ExceptionHandler{
    private static final Logger log = LoggerFactory.getLogger(ControllerAdviceHandler.class);

    /**
     * Iteration follows the order of the advice bean list, so when several advice beans handle the
     * same exception type, the one with the highest precedence runs.
     */
    private final Map<ControllerAdviceBean, ExceptionHandlerMethodResolver> exceptionHandler = new LinkedHashMap<>();

    private final ObjectMapper objectMapper;

    /**
     * Advice beans whose getBeanType is null are skipped, because the resolver needs a type to
     * scan for handler methods; insertion into the LinkedHashMap keeps the list order.
     */
    public ControllerAdviceHandler(List<ControllerAdviceBean> adviceBeans,ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        adviceBeans.stream()
                .filter(adviceBean -> Objects.nonNull(adviceBean.getBeanType()))
                .forEach(adviceBean -> {
                    ExceptionHandlerMethodResolver exceptionHandlerMethodResolver
                            = new ExceptionHandlerMethodResolver(adviceBean.getBeanType());
                    exceptionHandler.put(adviceBean, exceptionHandlerMethodResolver);
                });
    }

    @Override
    public boolean doHandler(KjjHttpRequest request, KjjHttpResponse response, Throwable throwable) {
        // Errors and other non-Exception throwables are declined here so a later handler in the
        // chain can take them; the cast to Exception below relies on this check.
        if (!(throwable instanceof Exception)) {
            return false;
        }
        for (Map.Entry<ControllerAdviceBean, ExceptionHandlerMethodResolver> entry : exceptionHandler.entrySet()) {
            // Returns the handler method that best matches this exception class for this advice
            // bean, or null when it has none, in which case the next advice bean is tried.
            Method method = entry.getValue().resolveMethodByExceptionType(throwable.getClass());
            if (Objects.isNull(method)) {
                continue;
            }
            try {
                Object[] args = getArgs(request, response, (Exception) throwable, method);
                Object result = method.invoke(entry.getKey().resolveBean(), args);
                // A null or void result leaves the body empty, yet the content type is still set
                // and the response closed, so the exception still counts as handled.
                if(Objects.nonNull(result)){
                    String responseBody = objectMapper.writeValueAsString(result);
                    response.write(responseBody);
                }
                response.setContentType(ContentType.APPLICATION_JSON.getMimeType());
                response.flushAndClose();
                return true;
            } catch (Exception e) {
                log.error("handler exception has error in controller advice",e);
                return false;
            }
        }
        return false;
    }

    /**
     * Fills arguments by position from each parameter's type: exactly KjjHttpRequest, exactly
     * KjjHttpResponse, any Exception subtype, or Method. For example handle(KjjHttpRequest r,
     * IllegalStateException e) gets {request, exception}. Any other parameter type throws
     * UnsupportedOperationException, which doHandler catches and logs.
     */
    private Object[] getArgs(KjjHttpRequest request, KjjHttpResponse response, Exception exception, Method method) {
        int parameterCount = method.getParameterCount();
        Object[] args = new Object[parameterCount];
        Parameter[] parameters = method.getParameters();
        int index = 0;
        for (Parameter parameter : parameters) {
            if (Objects.equals(parameter.getType(), KjjHttpRequest.class)) {
                args[index++] = request;
            }else if (Objects.equals(parameter.getType(), KjjHttpResponse.class)) {
                args[index++] = response;
            }else if (Exception.class.isAssignableFrom(parameter.getType())) {
                args[index++] = exception;
            }else if (Objects.equals(parameter.getType(), Method.class)) {
                args[index++] = method;
            }else {
                throw  new UnsupportedOperationException("目前暂不支持其他额外的参数。");
            }
        }
        return args;
    }
}
