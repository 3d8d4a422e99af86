/*
 * Logs how long the rest of the filter chain took for each request, keyed by request URI, at a
 * level chosen by the elapsed milliseconds.
 */
package cn.com.talrevex.kjy.base.customweb.web.filter;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerFilter implements CustomFilter {
    private static final Logger log = LoggerFactory.getLogger(ListenerFilter.class);

    @Override
    public void doFilter(CustomFilterChain customFilterChain, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            customFilterChain.filter(httpRequest, response);
        } finally {
            try {
                long end = System.currentTimeMillis();
                long during = end - start;
                // More than 10 ms logs a warning, 2 to 10 ms logs at info, and 0 or 1 ms logs
                // nothing; for example, 11 ms warns and 5 ms logs at info.
                if (during > 10) {
                    log.warn("url ={} cost time = {} ms.", httpRequest.getRequestURI(), during);
                } else if (during > 1) {
                    log.info("url ={} cost time = {} ms.", httpRequest.getRequestURI(), during);
                }
            } catch (Exception e1) {
                log.info("listener has ex ", e1);
            }
        }
    }
}
