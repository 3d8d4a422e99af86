/*
 * Hands out a new CustomFilterChain on each call. All chains share one filter list and use the
 * DispatcherHandler passed in. A fresh chain is needed because each chain keeps its own position
 * and stopwatch.
 */
package cn.com.talrevex.kjy.base.customweb.web.factory;

import cn.com.talrevex.kjy.base.customweb.web.filter.CustomFilter;
import cn.com.talrevex.kjy.base.customweb.web.filter.CustomFilterChain;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;

import java.util.List;

/**
 * 过滤器链工厂, a new chain for each request over the same CustomFilter beans
 */
public class FilterChainFactory {

    /**
     * Shared by every chain this factory creates; the list order is the filter order.
     */
    private final List<CustomFilter> filters;

    public FilterChainFactory(List<CustomFilter> filters) {
        this.filters = filters;
    }

    public CustomFilterChain getInstance(DispatcherHandler dispatcherHandler) {
        return new CustomFilterChain(filters, dispatcherHandler);
    }
}
