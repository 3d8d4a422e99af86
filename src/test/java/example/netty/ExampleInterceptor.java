package example.netty;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.interceptor.KjjInterceptor;

import io.netty.handler.codec.http.HttpResponseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Every KjjInterceptor bean runs around each mapped request. Returning true from applyPreHandle
 * ends the request: the interceptor must then answer and close the response itself.
 */
@Component
public class ExampleInterceptor implements KjjInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ExampleInterceptor.class);

    private static final String START = "example_start";

    @Override
    public boolean applyPreHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler) {
        if (request.getRequestURI().startsWith("/demo/admin") && !"secret".equals(request.getHeader("X-Token"))) {
            response.setStatus(HttpResponseStatus.UNAUTHORIZED);
            response.setContentType("text/plain");
            response.write("token required");
            response.flushAndClose();
            return true;
        }
        request.addAttribute(START, System.currentTimeMillis());
        return false;
    }

    /**
     * Runs after the controller and before the result is written, so headers set here are sent.
     */
    @Override
    public void applyPostHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler, Object result) {
        response.getResponse().headers().set("X-Example-Interceptor", "post");
    }

    /**
     * Runs once the answer is written, also when the controller failed (then ex is its exception).
     */
    @Override
    public void afterCompletion(KjjHttpRequest request, KjjHttpResponse response, Object handler, Exception ex) {
        long cost = System.currentTimeMillis() - (Long) request.getAttribute(START);
        log.info("{} {} done in {} ms, exception={}", request.getMethod(), request.getRequestURI(), cost, String.valueOf(ex));
    }
}
