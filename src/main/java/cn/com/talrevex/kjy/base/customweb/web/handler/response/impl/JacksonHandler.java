/*
 * Serializes a handler's return value into a JSON response for methods on a @RestController class
 * or carrying @ResponseBody. Results whose class ParamReflectUtil.isPrimitive accepts are turned
 * into text by the injected ConversionService, and anything else goes through the injected Jackson
 * ObjectMapper. The response is flushed and closed on every path out of write.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.response.impl;

import cn.com.talrevex.kjy.base.customweb.util.ParamReflectUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.http.entity.ContentType;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.ConversionService;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description : jackson处理器
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class JacksonHandler implements ResponseHandler {

    @Resource
    private ConversionService conversionService;

    @Resource
    private ObjectMapper objectMapper;

    @Override
    public boolean canWrite(Method method, Class<?> returnType) {
        // returnType is not consulted; the decision rests on the two annotations alone.
        return method.getDeclaringClass().isAnnotationPresent(RestController.class) || method.isAnnotationPresent(ResponseBody.class);
    }

    @Override
    public void write(Object result, KjjHttpRequest kjjHttpRequest, KjjHttpResponse kjjHttpResponse) throws Throwable {
        try {
            kjjHttpResponse.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            // A null result writes no body, so the client gets an empty response still labelled
            // application/json.
            if (!Objects.isNull(result)) {
                if (ParamReflectUtil.isPrimitive(result.getClass())) {
                    String value = conversionService.convert(result, String.class);
                    kjjHttpResponse.write(value);
                    // Returning here still runs the finally block, so this path also closes the
                    // response.
                    return;
                }
                String json = objectMapper.writeValueAsString(result);
                kjjHttpResponse.write(json);
            }
        } finally {
            // Runs even when conversion or serialization throws, so the response is closed before
            // the exception reaches the caller.
            kjjHttpResponse.flushAndClose();
        }
    }
}
