package cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller;

import cn.com.talrevex.kjy.base.customweb.web.adaptor.RequestHandlerMappingAdaptor;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.RequestMappingsRegister;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * controller method 的映射注册器
 *
 *
 */
public class ControllerMappingRegister implements RequestMappingsRegister {
    private static final Logger log = LoggerFactory.getLogger(ControllerMappingRegister.class);

    /**
     * A list rather than a map keyed by RequestMappingInfo, because infos with the same paths are
     * equal even when their methods differ (GET and POST on one path).
     */
    private final List<ControllerMappingHandler> handlers = new ArrayList<>();

    @Resource
    private RequestHandlerMappingAdaptor requestHandlerMappingAdaptor;

    /**
     * Called while the context starts, before any request is served.
     */
    public void registerHandler(ControllerMappingHandler controllerMappingHandler) {
        log.info("mapped {} onto {}", controllerMappingHandler.getRequestMappingInfo(), controllerMappingHandler.getHandlerMethod());
        handlers.add(controllerMappingHandler);
    }

    /**
     * Among the handlers whose info matches the request, the one that compares lowest wins; on a
     * tie the first registered one. Null when none matches.
     */
    @Override
    public Object getHandler(KjjHttpRequest kjjHttpRequest) {
        ControllerMappingHandler best = null;
        for (ControllerMappingHandler handler : handlers) {
            RequestMappingInfo info = handler.getRequestMappingInfo();
            if (!info.getMatchingCondition(kjjHttpRequest)) {
                continue;
            }
            if (best == null || info.compareTo(best.getRequestMappingInfo(), kjjHttpRequest) < 0) {
                best = handler;
            }
        }
        return best;
    }

    @Override
    public RequestHandlerMappingAdaptor getAdaptor() {
        return requestHandlerMappingAdaptor;
    }
}
