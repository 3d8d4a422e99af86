/*
 * Wires the netty HTTP server, the filter chain factory and several filter beans, and applies only
 * when a NettyServerConfigurationProperties bean exists. The server is built from the properties,
 * the dispatcher and the exception chain. The chain factory receives every CustomFilter bean in
 * the container's order. The CAT filter is left out when server.cat-web is set to anything other
 * than true.
 */
package cn.com.talrevex.kjy.base.customweb.autoconfig;

import cn.com.talrevex.kjy.base.customweb.sever.CustomNettyServer;
import cn.com.talrevex.kjy.base.customweb.sever.NettyServerConfigurationProperties;
import cn.com.talrevex.kjy.base.customweb.web.factory.FilterChainFactory;
import cn.com.talrevex.kjy.base.customweb.web.filter.CustomCatWebFilter;
import cn.com.talrevex.kjy.base.customweb.web.filter.CustomFilter;
import cn.com.talrevex.kjy.base.customweb.web.filter.KjjAccessLogFilter;
import cn.com.talrevex.kjy.base.customweb.web.filter.ListenerFilter;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description : netty server 配置类
 */
@Configuration
@ConditionalOnBean(NettyServerConfigurationProperties.class)
public class NettyAutoConfiguration {

    /**
     * The server implements SmartLifecycle, so creating this bean does not bind the port. Binding
     * happens when the container starts lifecycle beans.
     */
    @Bean
    public CustomNettyServer customNettyServer(NettyServerConfigurationProperties properties,
                                               DispatcherHandler dispatcherHandler,
                                               ExceptionChain exceptionChain) {
        return new CustomNettyServer(properties, dispatcherHandler, exceptionChain);
    }

    /**
     * ObjectProvider lets a context with no CustomFilter beans give an empty list instead of
     * failing.
     */
    @Bean
    public FilterChainFactory filterChainFactory(ObjectProvider<CustomFilter> customFilters) {
        // Filters run in the container's order: Ordered or @Order first, the rest in registration order.
        return new FilterChainFactory(customFilters.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    public KjjAccessLogFilter kjjAccessLogFilter() {
        return new KjjAccessLogFilter();
    }

    @Bean
    public ListenerFilter listenerFilter() {
        return new ListenerFilter();
    }

    /**
     * 是否打开CAT上传, as NettyServerConfigurationProperties.catWeb (true when not set)
     */
    @Bean
    @ConditionalOnProperty(prefix = "server", name = "cat-web", havingValue = "true", matchIfMissing = true)
    public CustomCatWebFilter customCatWebFilter() {
        // For example, server.cat-web=false skips this bean. Leaving it unset or setting true
        // creates it.
        return new CustomCatWebFilter();
    }
}
