package cn.com.talrevex.kjy.base.customweb.web.handler.exception;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

/**
 * 异常处理
 *
 *
 */
public interface ExceptionHandler {

    /**
     * 处理异常
     * @param request web request
     * @param response response
     * @param throwable exception
     * @return 是否处理完异常
     */
    boolean doHandler(KjjHttpRequest request, KjjHttpResponse response, Throwable throwable);


}
