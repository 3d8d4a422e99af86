/*
 * Exception handler that answers a ResponseStatusException with the status it carries and its
 * message as plain text, and declines every other throwable.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.exception.ResponseStatusException;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import org.apache.http.entity.ContentType;

/**
 * 处理 ResponseStatusException, answering with its status, e.g. 404 for an unmapped path
 */
public class ResponseStatusExceptionHandler implements ExceptionHandler {

    @Override
    public boolean doHandler(KjjHttpRequest request, KjjHttpResponse response, Throwable throwable) {
        // Returning false leaves the throwable to the next exception handler in line.
        if (!(throwable instanceof ResponseStatusException)) {
            return false;
        }
        ResponseStatusException exception = (ResponseStatusException) throwable;
        response.setStatus(exception.getHttpResponseStatus());
        response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
        response.write(exception.getMessage());
        // Flushing and closing finishes the response; DefaultExceptionHandler checks isClosed
        // before it writes its own 500.
        response.flushAndClose();
        return true;
    }
}
