package cn.com.talrevex.kjy.base.customweb.web.filter;

import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;

import java.util.List;

import org.springframework.util.StopWatch;

/**
 * One chain per request: each filter call moves on to the next filter, and after the last one
 * the request reaches DispatcherHandler.service. FILTER times the way through the filters.
 */
public class CustomFilterChain {

    private final List<CustomFilter> filters;

    private final DispatcherHandler dispatcherHandler;

    private final StopWatch stopWatch = StopWatchUtil.getAndStart();

    private int position;

    public CustomFilterChain(List<CustomFilter> filters, DispatcherHandler dispatcherHandler) {
        this.filters = filters;
        this.dispatcherHandler = dispatcherHandler;
    }

    public void filter(KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        if (position < filters.size()) {
            filters.get(position++).doFilter(this, httpRequest, response);
            return;
        }
        StopWatchUtil.stop(StopWatchUtil.Key.FILTER, httpRequest, stopWatch);
        dispatcherHandler.service(httpRequest, response);
    }
}
