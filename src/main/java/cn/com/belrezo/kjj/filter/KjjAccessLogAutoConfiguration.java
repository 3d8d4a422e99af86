/*
 * Sets up access logging only when Logback is on the classpath, the application is a web
 * application and classpath:logback/access-logback.xml exists. For servlet applications the nested
 * configuration creates the access-log filter and registers it for every path. A refresh-scoped
 * bean supplies AccessLogProps, so a properties refresh builds a new instance with the current
 * values. A listener for context refresh events loads two extra Logback XML files into the running
 * logger context. It does this only on the first such event it receives.
 */
package cn.com.belrezo.kjj.filter;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(ch.qos.logback.classic.LoggerContext.class)
@ConditionalOnResource(resources = "classpath:logback/access-logback.xml")
@ConditionalOnWebApplication
public class KjjAccessLogAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(KjjAccessLogAutoConfiguration.class);

    @Configuration
    @ConditionalOnClass(ch.qos.logback.classic.LoggerContext.class)
    @ConditionalOnResource(resources = "classpath:logback/access-logback.xml")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class AccessLogServletFilterConfiguration {
        public AccessLogServletFilterConfiguration() {
        }

        @Bean
        public KjjCustomAccessLogFilter accessLogFilter() {
            return new KjjCustomAccessLogFilter();
        }

        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer(KjjCustomAccessLogFilter accessLogFilter) {
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(accessLogFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Limited to REQUEST dispatches, so the filter does not run again on forward, include,
            // error or async dispatches of the same request.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Filters with a lower order value run earlier in the chain than this one.
            registrationBean.setOrder(100);
            return registrationBean;
        }
    }

    /**
     * 重写参数配置类为Bean
     */
    @Bean
    @RefreshScope
    public AccessLogProps accessLogProps() {
        // Built with new so that Spring injects the @Value fields into the bean; refresh scope
        // rebuilds it when properties are refreshed.
        return new AccessLogProps();
    }

    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // Later refresh events, for example from child contexts, also reach this listener, and
            // the flag stops them from loading the files again.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                if (flag) {
                    try {
                        // The cast needs SLF4J to be bound to Logback; a ClassCastException here
                        // is caught below and only logged.
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        // Call context.reset() to clear any previous configuration, e.g. default
                        // configuration. For multi-step configuration, omit calling context.reset().
                        try (InputStream accessLogConfig = new ClassPathResource("/logback/access-logback.xml").getInputStream()) {
                            // Both files are applied in turn to the same context, so the second
                            // one adds to what the first one set up.
                            configurator.doConfigure(accessLogConfig);
                        }
                        // If this resource is missing, getInputStream throws and the exception is
                        // logged, while the first file's configuration stays in place.
                        try (InputStream kjjAccessLogConfig = new ClassPathResource("/logback/Kjj-access-logback.xml").getInputStream()) {
                            configurator.doConfigure(kjjAccessLogConfig);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    // The flag is cleared even after a failure, so a failed load is not retried on
                    // later refreshes.
                    flag = false;
                }
            }
        };
    }
}
