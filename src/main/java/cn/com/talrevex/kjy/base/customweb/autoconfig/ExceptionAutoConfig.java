/*
 * Collects every ExceptionHandler bean in the context into one ExceptionChain, ordered by their
 * Ordered values, and also registers a DefaultExceptionHandler bean. Like the other Netty web
 * configurations, it loads before NettyAutoConfiguration and only when
 * NettyServerConfigurationProperties is a bean.
 */
package cn.com.talrevex.kjy.base.customweb.autoconfig;

import cn.com.talrevex.kjy.base.customweb.sever.NettyServerConfigurationProperties;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.DefaultExceptionHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionHandler;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.OrderComparator;

/**
 * @Description : 异常处理配置类
 */
@Configuration
@AutoConfigureBefore(NettyAutoConfiguration.class)
@ConditionalOnBean(NettyServerConfigurationProperties.class)
public class ExceptionAutoConfig {
    @Bean
    public DefaultExceptionHandler defaultExceptionHandler() {
        return new DefaultExceptionHandler();
    }

    @Bean
    public ExceptionChain exceptionChain(ObjectProvider<ExceptionHandler> exceptionHandlers) {
        // 添加顺序异常处理器
        List<ExceptionHandler> exceptionHandlerList = exceptionHandlers.stream().collect(Collectors.toList());
        // Unlike the resolver and interceptor lists elsewhere, this list is not reversed, so the
        // handler with the lowest order value comes first and handlers that do not implement
        // Ordered sort to the end; with orders 10, 2 and none, the chain receives [2, 10, none].
        OrderComparator.sort(exceptionHandlerList);
        return new ExceptionChain(exceptionHandlerList);
    }
}
