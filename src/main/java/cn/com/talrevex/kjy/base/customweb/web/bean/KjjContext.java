package cn.com.talrevex.kjy.base.customweb.web.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Handed out by KjjHttpRequest.startAsync, so the request can be answered later from another thread.
 */
@Getter
@AllArgsConstructor
public class KjjContext {

    private final KjjHttpRequest request;

    private final KjjHttpResponse response;
}
