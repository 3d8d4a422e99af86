/*
 * Checks that RuntimeRule, a Ribbon IRule, chooses servers according to
 * talrevex.ribbon.loadbalance.type, both when Ribbon builds it by class name and when it is a
 * Spring bean. Each test starts a small non-web context holding a RibbonServerListFilter bean that
 * drops host d, builds a fixed balancer over a..d, and classifies 30 choices with kind as least,
 * roundRobin or random. Other tests change the key at runtime through EnvironmentChangeEvent, run
 * a context refresh, or start a second context, and expect the rule to follow the right
 * environment.
 */
package cn.com.talrevex.kjy.base.customweb.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerBuilder;
import com.netflix.loadbalancer.Server;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

class RuntimeRuleTest {

    /**
     * The property whose value selects the rule's behaviour; the CSV cases show that an absent or
     * unknown value gives round robin.
     */
    private static final String KEY = "talrevex.ribbon.loadbalance.type";

    @Configuration
    static class App {
        @Bean
        RibbonServerListFilter dropD() {
            // Removes host d from the candidate list; kind asserts d is never chosen, so the rule
            // must apply this bean.
            return servers -> servers.stream().filter(s -> !"d".equals(s.getHost())).collect(Collectors.toList());
        }
    }

    @Configuration
    static class RuleBean {
        @Bean
        RuntimeRule runtimeRule() {
            return new RuntimeRule();
        }
    }

    private static ConfigurableApplicationContext start(Class<?> source, String... args) {
        // Bootstrap is disabled so only this non-web context is created.
        return new SpringApplicationBuilder(App.class, source).web(WebApplicationType.NONE)
                .properties("spring.cloud.bootstrap.enabled=false").run(args);
    }

    /** Servers a..d, a with 2 active requests, b with 1; rule null means Ribbon builds RuntimeRule by class name. */
    private static BaseLoadBalancer balancer(IRule rule) {
        // The rule class name is set in the config, so with a null rule argument the builder
        // creates RuntimeRule from that name.
        DefaultClientConfigImpl config = DefaultClientConfigImpl.getClientConfigWithDefaultValues("svc");
        config.set(CommonClientConfigKey.NFLoadBalancerRuleClassName, RuntimeRule.class.getName());
        List<Server> servers = Stream.of("a", "b", "c", "d").map(h -> new Server(h, 80)).collect(Collectors.toList());
        BaseLoadBalancer lb = LoadBalancerBuilder.newBuilder().withClientConfig(config).withRule(rule)
                .buildFixedServerListLoadBalancer(servers);
        // Active requests end up a=2, b=1, c=0, d=0; with d filtered out, a least-active rule
        // always picks c.
        Stream.of(0, 0, 1).forEach(i -> lb.getLoadBalancerStats().incrementActiveRequestsCount(servers.get(i)));
        return lb;
    }

    /** Which Ribbon rule 30 choices look like; the filter bean must keep d out of all of them. */
    private static String kind(BaseLoadBalancer lb) {
        // Thirty picks are enough to tell the three patterns apart; a null key is passed because
        // the rules here do not use it.
        List<String> picks = IntStream.range(0, 30).mapToObj(i -> lb.chooseServer(null).getHost())
                .collect(Collectors.toList());
        assertThat(picks).doesNotContain("d");
        // Only a least-active rule picks c every time, given the counts set in balancer.
        if (picks.stream().allMatch("c"::equals)) {
            return "least";
        }
        // Round robin over a, b, c repeats with period 3, e.g. a,b,c,a,b,c...; random picks are
        // not expected to match that.
        boolean cyclic = new HashSet<>(picks.subList(0, 3)).size() == 3
                && IntStream.range(3, 30).allMatch(i -> picks.get(i).equals(picks.get(i - 3)));
        return cyclic ? "roundRobin" : "random";
    }

    @ParameterizedTest
    @CsvSource({", roundRobin", "bogus, roundRobin", "weightedRandom, random",
            "weightedLeastConnection, least", "leastactive, least"})
    void ruleBuiltByClassNameChoosesThroughTheConfiguredType(String type, String expected) {
        // An empty CSV cell arrives as null, and then an empty string is passed instead of a
        // property argument.
        try (ConfigurableApplicationContext ctx = start(App.class, type == null ? "" : "--" + KEY + "=" + type)) {
            assertThat(kind(balancer(null))).isEqualTo(expected);
        }
    }

    @Test
    void onlyAChangeOfTheTypeKeyRebuildsTheRule() {
        try (ConfigurableApplicationContext ctx = start(App.class)) {
            BaseLoadBalancer lb = balancer(null);
            // The new value is in the environment, but the event below names another key, so the
            // rule must keep round robin.
            TestPropertyValues.of(KEY + "=leastactive").applyTo(ctx);
            ctx.publishEvent(new EnvironmentChangeEvent(ctx, Set.of("other.key")));
            assertThat(kind(lb)).isEqualTo("roundRobin");
            // Only an event naming this key makes the rule switch to least-active.
            ctx.publishEvent(new EnvironmentChangeEvent(ctx, Set.of(KEY)));
            assertThat(kind(lb)).isEqualTo("least");
        }
    }

    @Test
    void ruleBuiltByClassNameAfterARefreshStillChooses() {
        try (ConfigurableApplicationContext ctx = start(App.class, "--" + KEY + "=leastactive")) {
            // The refresh scope is bound to the running context so ContextRefresher can refresh
            // it.
            RefreshScope scope = new RefreshScope();
            scope.setApplicationContext(ctx);
            // what /refresh runs: it starts and closes a temporary context
            new ContextRefresher(ctx, scope).refresh();
            // A rule built after the refresh must still read leastactive from the original
            // context.
            assertThat(kind(balancer(null))).isEqualTo("least");
        }
    }

    @Test
    void springBeanRuleUsesItsOwnContext() {
        try (ConfigurableApplicationContext ctx = start(RuleBean.class, "--" + KEY + "=leastactive");
                ConfigurableApplicationContext other = start(App.class)) {
            // MainApplicationContextHolder now holds the other app, so only @PostConstruct can give "least"
            assertThat(kind(balancer(ctx.getBean(RuntimeRule.class)))).isEqualTo("least");
        }
    }
}
