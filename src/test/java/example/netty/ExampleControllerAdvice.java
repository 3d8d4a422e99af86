/*
 * Turns constraint violations, argument-resolver failures and IllegalArgumentException thrown by
 * handlers into a JSON answer with status 400 holding a code and the exception's message.
 */
package example.netty;

import cn.com.talrevex.kjy.base.customweb.exception.ArgResolverException;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Answers bad input as JSON with status 400. Exceptions not listed here answer 500.
 */
@ControllerAdvice
public class ExampleControllerAdvice {

    @ExceptionHandler({ConstraintViolationException.class, ArgResolverException.class, IllegalArgumentException.class})
    public Map<String, Object> badRequest(Exception e, KjjHttpResponse response) {
        // The status is set on the response directly, while the returned map becomes the body.
        response.setStatus(HttpResponseStatus.BAD_REQUEST);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 400);
        // The exception's message is copied as is, so it may be null when the exception carries
        // none.
        result.put("message", e.getMessage());
        return result;
    }
}
