/*
 * Ribbon rule that forwards choose() to a weighted FilterBasedRule, chosen from the property
 * talrevex.ribbon.loadbalance.type. init() climbs to the web server application context, reads the
 * type, builds the rule and swaps it into the volatile delegate, then registers this object for
 * EnvironmentChangeEvent. When that key changes, init() runs again and replaces the delegate. If
 * Ribbon calls setLoadBalancer before any delegate exists, the context and filters are taken from
 * MainApplicationContextHolder and init() runs there. Every rule built receives the current load
 * balancer, the server-list filters and the last stored client config.
 */
package cn.com.talrevex.kjy.base.customweb.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.FilterBasedRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedLeastConnectionRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedRandomRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedRoundRobinRule;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Ribbon支持运行时更改负载均衡类型的类。
 */
public class RuntimeRule extends AbstractLoadBalancerRule implements  ApplicationListener<EnvironmentChangeEvent> {

    private static Logger log = LoggerFactory.getLogger(RuntimeRule.class);

    private static final String RIBBON_LOADBALANCE_TYPE_KEY = "talrevex.ribbon.loadbalance.type";

    /**
     * 当前实际使用的负载均衡规则，volatile保证并发下的可见性。
     */
    private volatile IRule delegate;
    private IClientConfig clientConfig;
    /**
     * Starts as an empty list so the rules never receive null when no filter beans are injected.
     */
    private List<RibbonServerListFilter> ribbonServerListFilters = Collections.emptyList();

    @Resource
    public ApplicationContext applicationContext;

    @Autowired(required = false)
    public void setRibbonServerListFilters(List<RibbonServerListFilter> ribbonServerListFilters) {
        // With required=false, Spring may pass nothing; a null keeps the empty default.
        if (ribbonServerListFilters != null) {
            this.ribbonServerListFilters = ribbonServerListFilters;
        }
    }

    @PostConstruct
    public void init() {
        //递归转到WebApplicationContext
        ApplicationContext tempContext = this.applicationContext;
        // Walks up the parent chain until it reaches a WebServerApplicationContext or the root.
        while (!(tempContext instanceof WebServerApplicationContext) && tempContext.getParent() != null) {
            tempContext = tempContext.getParent();
            if (tempContext == null) {
                break;
            }
        }
        // If no web server context is found, the original context is kept, and the type is still
        // read from its environment.
        if (tempContext == null || !(tempContext instanceof WebServerApplicationContext)) {
            log.warn("[NOTIFYME] can not find valid applicationContext, will use weightedRoundRobin.");
        } else {
            this.applicationContext = tempContext;
        }

        // An unset property gives weightedRoundRobin, and so does any unrecognised value. For
        // example, "leastactive" selects WeightedLeastConnectionRule, while "random" falls to
        // round robin.
        String loadBalanceType = applicationContext.getEnvironment().getProperty(RIBBON_LOADBALANCE_TYPE_KEY, "weightedRoundRobin");
        FilterBasedRule rule;
        if ("weightedRoundRobin".equals(loadBalanceType)) {
            rule = new WeightedRoundRobinRule(getLoadBalancer(), ribbonServerListFilters);
        } else if ("weightedRandom".equals(loadBalanceType)) {
            rule = new WeightedRandomRule(getLoadBalancer(), ribbonServerListFilters);
        } else if ("weightedLeastConnection".equals(loadBalanceType) || "leastactive".equals(loadBalanceType)) {
            rule = new WeightedLeastConnectionRule(getLoadBalancer(), ribbonServerListFilters);
        } else {
            rule = new WeightedRoundRobinRule(getLoadBalancer(), ribbonServerListFilters);
        }

        // Receives whatever initWithNiwsConfig last stored, or null if it has not been called yet.
        rule.initWithNiwsConfig(clientConfig);
        // The rule is fully built before this single volatile write, so choose() sees either the
        // old rule or the new one, never a partly set up one.
        this.delegate = rule;

        if (applicationContext instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext)tempContext).addApplicationListener(this);
        } else {
            log.warn("Not found ConfigurableWebApplicationContext, {} will no be refreshable", RIBBON_LOADBALANCE_TYPE_KEY);
        }
    }

    @Override
    public void onApplicationEvent(EnvironmentChangeEvent event) {
        // Spring Cloud reports the changed property keys; only a change to the load-balance type
        // key rebuilds the rule.
        if (event.getKeys() == null || !event.getKeys().contains(RIBBON_LOADBALANCE_TYPE_KEY)) {
            return;
        }
        // 重新初始化一次，获得当前负载均衡器类型
        init();
    }

    @Override
    public Server choose(Object key) {
        // Requires that init has already set the delegate, either at bean setup or through
        // setLoadBalancer.
        return this.delegate.choose(key);
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        // Only stores the config; the current delegate keeps its own, and the stored one takes
        // effect on the next init.
        this.clientConfig = clientConfig;
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        // A missing delegate means @PostConstruct never ran on this instance, so the context and
        // every RibbonServerListFilter bean are fetched from the holder instead.
        if (this.delegate == null) {
            applicationContext = MainApplicationContextHolder.getApplicationContext();
            if (applicationContext == null) {
                log.warn("[NOTIFYME]applicationContext is null, will not be here");
                // Returns with the balancer set only on this rule and the delegate still unset.
                return;
            }
            ribbonServerListFilters = new ArrayList<RibbonServerListFilter>(MainApplicationContextHolder.getApplicationContext()
                    .getBeansOfType(RibbonServerListFilter.class)
                    .values());
            init();
        }
        // The balancer is passed to the current delegate as well, since init may have built it
        // before any balancer was set.
        this.delegate.setLoadBalancer(lb);
    }
}
