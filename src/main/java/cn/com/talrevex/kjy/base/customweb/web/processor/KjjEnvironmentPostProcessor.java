/*
 * Adds framework defaults to the Spring environment at startup, but only for applications whose
 * main class carries @EnableKjjNettyServer. A fixed table is copied into a mutable map and added
 * as the lowest-precedence property source, so any application setting wins over it. The redis
 * step then merges the application's spring.autoconfigure.exclude with extra auto-configuration
 * classes into a separate highest-precedence source and may add a redis repositories switch. The
 * eureka step may add a home page path taken from the context path, and both of those extra
 * entries land in the same low-precedence map.
 */
package cn.com.talrevex.kjy.base.customweb.web.processor;

import cn.com.talrevex.kjy.base.customweb.autoconfig.EnableKjjNettyServer;
import cn.com.belrezo.ext.autoconfigure.data.redis.TalrevexRedisCondition;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

public class KjjEnvironmentPostProcessor implements EnvironmentPostProcessor {

    /**
     * Defaults keyed by property name; public and read-only so tests can inspect the exact table
     * applied.
     */
    @VisibleForTesting
    public static final Map<String, String> defProperties;

    /**
     * Name of the defaults source; the exclude source reuses it with an Exclude suffix.
     */
    @VisibleForTesting
    public static final String TALREVEX_BOOT_DEFAULT_CONFIG = "belreZoDefaultConfig";

    static {
        Map<String, String> map = new HashMap<>();

        // disable local monitor
        map.put("spring.metrics.servo.enabled", "false");
        map.put("spring.metrics.export.enabled", "false");

        // enable ribbon eager load
        map.put("ribbon.eager-load.enabled", "true");

        // disable some unwanted health check
        map.put("management.health.elasticsearch.enabled", "false");
        map.put("management.health.mail.enabled", "false");
        map.put("management.health.cassandra.enabled", "false");
        map.put("management.health.couchbase.enabled", "false");
        map.put("management.health.mongo.enabled", "false");
        map.put("management.health.rabbit.enabled", "false");
        map.put("management.health.redis.enabled", "false");
        map.put("management.health.solr.enabled", "false");

        // 禁用hazelcast健康检查
        map.put("management.health.hazelcast.enabled", "false");

        map.put("spring.http.encoding.force", "true");

        map.put("spring.zipkin.sender.type", "web");

        // 默认禁用注册到eureka中
        map.put("spring.cloud.service-registry.auto-registration.enabled", "false");

        map.put("server.error.include-exception", "true");

        // 开启actuator endpoint，可监控页面服务指标
        map.put("management.endpoints.web.exposure.include", "*");

        // 新增一项扩展字段
        map.put("spring.sleuth.baggage-keys", "X-B3-Flags");

        // 将 datetime 序列化为 timestamp
        map.put("spring.jackson.serialization.write-dates-as-timestamps", "true");

        map.put("server.use-forward-headers", "true");

        // 不可刷新配置
        map.put("spring.cloud.refresh.refreshable", "");
        map.put("eureka.client.refresh.enable", "false");

        map.put("spring.cloud.refresh.never-refreshable", "com.zaxxer.hikari.HikariDataSource,"
                + "cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSourceForHikari,"
                + "org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory");

        // Wrapped read-only, which is why postProcessEnvironment copies it into a fresh HashMap
        // before adding more entries.
        defProperties = Collections.unmodifiableMap(map);
    }


    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Class<?> mainClass = application.getMainApplicationClass();
        // getMainApplicationClass can return null when Spring cannot deduce the main class; the
        // environment is then left unchanged, as it is for an unannotated class.
        if (Objects.isNull(mainClass) || !mainClass.isAnnotationPresent(EnableKjjNettyServer.class)) {
            return;
        }

        // Typed Map<String, Object> because MapPropertySource needs that type; a new map per call
        // keeps the shared defaults untouched.
        Map<String, Object> properties = new HashMap<>();

        properties.putAll(defProperties);
        PropertySource<?> target = new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG, properties);
        // addLast puts these defaults at the lowest precedence, so any other property source
        // overrides them. The redis and eureka entries are put into the same map afterwards, and
        // they still show up because MapPropertySource reads that map. Only the joined
        // spring.autoconfigure.exclude goes into a source of its own at the highest precedence.
        environment.getPropertySources().addLast(target);
        // Runs after the defaults source is added, so the environment this step queries already
        // includes those defaults.
        configRedisProperties(environment, properties);
        configEurekaProperties(environment, properties);


    }

    /**
     * 修改默认的redis配置
     *
     * @param environment
     * @param properties
     */
    private void configRedisProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        String property = "spring.autoconfigure.exclude";
        // defaultString with a null default returns the value as is, so a missing property stays
        // null and is dropped by the blank check below.
        String excludeAutoConfigClasses = StringUtils.defaultString(environment.getProperty(property), null);

        List<String> excludeList = new ArrayList<>();
        if (StringUtils.isNotBlank(excludeAutoConfigClasses)) {
            // The application's whole comma-separated list goes in as one element and stays first
            // in the joined result.
            excludeList.add(excludeAutoConfigClasses);
        }
        // 底层的redis自动装载默认禁用掉
        excludeList.add(RedisAutoConfiguration.class.getName());
        if (FlowReplayUtils.isReplayEnv()) {
            //回放环境禁用分布式定时任务框架
            excludeList.add("io.elasticjob.autoconfigure.ElasticJobAutoConfiguration");
        }
        excludeList.add("org.springframework.boot.actuate.autoconfigure.hazelcast.HazelcastHealthContributorAutoConfiguration");
        excludeList.add("org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration");

        // Example: an application value of a.B,c.D gives a.B,c.D followed by
        // RedisAutoConfiguration, the ElasticJob class only in a replay environment, then the
        // Hazelcast health and reactive redis classes.
        excludeAutoConfigClasses = Joiner.on(",").skipNulls().join(excludeList);

        // It already holds the app's own value, so it takes the place of that value.
        environment.getPropertySources().addFirst(new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG + "Exclude",
                Collections.singletonMap(property, excludeAutoConfigClasses)));

        // Redis repositories are only switched off when TalrevexRedisCondition reports that redis
        // auto-configuration is disabled.
        if (!TalrevexRedisCondition.isRedisAutoConfigEnable(environment)) {
            //未启用redis自动配置时，禁用redis repositories
            properties.put("spring.data.redis.repositories.enabled", "false");
        }
    }

    /**
     * 修改默认的eureka配置
     *
     * @param environment
     * @param properties
     */
    private void configEurekaProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        String contextPath = environment.getProperty("server.context-path");
        // Falls back to the camel-case key when the dashed one is absent or blank.
        if (StringUtils.isBlank(contextPath)) {
            contextPath = environment.getProperty("server.contextPath");
        }

        if (!StringUtils.isBlank(contextPath)) {
            // When neither key has a non-blank value nothing is added, so this source does not set
            // the key.
            properties.put("eureka.instance.home-page-url-path", contextPath);
        }
    }

}
