/*
 * Assembles the request pipeline of the Netty web layer: a HandlerMappingBeanFactory fed with
 * parameter post-processors and response handlers, and a DispatcherHandler fed with
 * request-mapping registers and interceptors. Each list is pulled from the container through
 * ObjectProvider, so any bean of those types joins automatically, and the ordering each list gets
 * (unsorted, ascending, or ascending then reversed) differs per list. It also supplies
 * HttpMessageConverters when the context has none, a controller mapping register, and a listener
 * that layers an access-log Logback configuration onto the running logger context at the first
 * context refresh.
 */
package cn.com.talrevex.kjy.base.customweb.autoconfig;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import cn.com.talrevex.kjy.base.customweb.sever.NettyServerConfigurationProperties;
import cn.com.talrevex.kjy.base.customweb.web.adaptor.RequestHandlerMappingAdaptor;
import cn.com.talrevex.kjy.base.customweb.web.factory.HandlerMappingBeanFactory;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.RequestMappingsRegister;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.ControllerMappingRegister;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;
import cn.com.talrevex.kjy.base.customweb.web.interceptor.KjjInterceptor;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.ParameterPostProcessor;
import cn.com.belrezo.ext.autoconfigure.web.mvc.CustomHttpMessageConverters;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * @Description : Web相关配置文件
 */
@Configuration
@AutoConfigureBefore(NettyAutoConfiguration.class)
@ConditionalOnBean(NettyServerConfigurationProperties.class)
public class NettyWebAutoConfig {

    private static final Logger log = LoggerFactory.getLogger(NettyWebAutoConfig.class);

    @Bean
    public RequestHandlerMappingAdaptor requestHandlerMappingAdaptor() {
        return new RequestHandlerMappingAdaptor();
    }

    @Bean
    public HandlerMappingBeanFactory handlerMappingBeanFactory(ObjectProvider<ParameterPostProcessor> parameterPostProcessors,
                                                               ObjectProvider<ResponseHandler> responseHandlers) {
        // 建立参数后置处理链[注册 processors]
        List<ParameterPostProcessor> parameterPostProcessorList = parameterPostProcessors.stream().collect(Collectors.toList());
        // 建立响应前置处理链[注册 responseHandlers]
        List<ResponseHandler> responseHandlerList = responseHandlers.stream().sorted(OrderComparator.INSTANCE).collect(Collectors.toList());
        // Parameter post-processors keep the order ObjectProvider.stream returns with no
        // comparator applied, while response handlers are sorted ascending so the lowest order
        // value runs first.
        return new HandlerMappingBeanFactory(parameterPostProcessorList, responseHandlerList);
    }

    @Bean
    public DispatcherHandler dispatcherHandler(ObjectProvider<RequestMappingsRegister> requestMappingsList,
                                               ObjectProvider<KjjInterceptor> interceptors) {
        // 反转顺序,使用优先级高的方式处理请求
        List<RequestMappingsRegister> requestMappingRegisters = requestMappingsList.stream().sorted(OrderComparator.INSTANCE).collect(Collectors.toList());
        // After the ascending sort, reversing puts the highest order value first; registers with
        // orders 0 and 100 are consulted as [100, 0], and a register without Ordered counts as
        // lowest precedence and therefore comes first.
        Collections.reverse(requestMappingRegisters);
        // 添加拦截器 逻辑
        List<KjjInterceptor> interceptorList = interceptors.stream().sorted(OrderComparator.INSTANCE).collect(Collectors.toList());
        // Interceptors get the same sort-then-reverse treatment, so the one with the highest order
        // value is first in the list given to DispatcherHandler.
        Collections.reverse(interceptorList);
        // 请求通过 handler
        return new DispatcherHandler(requestMappingRegisters, interceptorList);
    }

    /**
     * 扫描 http 转换器
     *
     * @param converters 容器中所有的 转换器
     * @return HttpMessageConverters
     */
    @Bean
    @ConditionalOnMissingBean
    public HttpMessageConverters messageConverters(ObjectProvider<HttpMessageConverter<?>> converters) {
        // orderedStream sorts the converters by the bean factory's order comparator; because of
        // @ConditionalOnMissingBean, this bean is only created when the context defines no
        // HttpMessageConverters bean of its own.
        return new CustomHttpMessageConverters(converters.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    public ControllerMappingRegister controllerMapping() {
        return new ControllerMappingRegister();
    }

    /**
     * 配置加载access log
     *
     * @return 上下文刷新监听器
     */
    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {

            // ContextRefreshedEvent can arrive more than once, for instance on repeated refreshes
            // or from a child context whose events reach this one, and this flag limits the
            // Logback load to the first event.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                if (flag) {
                    try {
                        // The cast requires Logback to be the SLF4J binding; any other binding
                        // throws ClassCastException, which the catch below logs instead of failing
                        // startup.
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        // No reset() is called on the context, so the settings in this classpath
                        // file are layered onto the Logback configuration that is already active;
                        // try-with-resources closes the stream, and a missing file throws and is
                        // logged.
                        try (InputStream accessLogConfig = new ClassPathResource("/logback/access-logback.xml").getInputStream()) {
                            configurator.doConfigure(accessLogConfig);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(),e);
                    }
                    // The flag is cleared whether loading succeeded or failed, so a failed load is
                    // not retried on a later refresh.
                    flag = false;
                }
            }
        };
    }
}
