package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 兜底的异常处理器: the last in the chain, it answers 500 to any exception left.
 */
public class DefaultExceptionHandler implements ExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    @Override
    public boolean doHandler(KjjHttpRequest request, KjjHttpResponse response, Throwable throwable) {
        log.error("request where uri = {} has exception", request.uri(), throwable);
        // A handler that failed may already have answered; then there is nothing left to send.
        if (!response.isClosed()) {
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
            response.write(HttpResponseStatus.INTERNAL_SERVER_ERROR.reasonPhrase());
            response.flushAndClose();
        }
        return true;
    }
}
