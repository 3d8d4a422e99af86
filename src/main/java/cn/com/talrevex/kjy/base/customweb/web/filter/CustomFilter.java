/*
 * Contract for one request filter: the implementations here wrap their work around passing the
 * request and response on through customFilterChain.filter, and let any Throwable propagate.
 */
package cn.com.talrevex.kjy.base.customweb.web.filter;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

public interface CustomFilter {
    void doFilter(CustomFilterChain customFilterChain, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable;
}
