// Stand-in for the company autoconfigure library's FilterBasedRule (not served by any registry):
// passes the balancer's reachable servers through the RibbonServerListFilters and lets one of
// Ribbon's own rules choose among what is left. Server weights are not modelled here.
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;

import java.util.List;

public abstract class FilterBasedRule extends AbstractLoadBalancerRule {

    private final List<RibbonServerListFilter> filters;

    /**
     * Ribbon's own rule; it sees the balancer only through a {@link FilteredLoadBalancer}.
     */
    private final AbstractLoadBalancerRule rule;

    protected FilterBasedRule(ILoadBalancer lb, List<RibbonServerListFilter> filters, AbstractLoadBalancerRule rule) {
        this.filters = filters;
        this.rule = rule;
        setLoadBalancer(lb);
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        rule.initWithNiwsConfig(clientConfig);
        // some Ribbon rules drop their balancer when configured, so hand it on again
        setLoadBalancer(getLoadBalancer());
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        rule.setLoadBalancer(lb == null ? null : new FilteredLoadBalancer(lb));
    }

    @Override
    public Server choose(Object key) {
        return rule.choose(key);
    }

    /**
     * The balancer as Ribbon's rule sees it: every server list is the reachable servers after the filters.
     */
    private class FilteredLoadBalancer extends AbstractLoadBalancer {

        private final ILoadBalancer lb;

        FilteredLoadBalancer(ILoadBalancer lb) {
            this.lb = lb;
        }

        private List<Server> servers() {
            List<Server> servers = lb.getReachableServers();
            for (RibbonServerListFilter filter : filters) {
                servers = filter.filter(servers);
            }
            return servers;
        }

        @Override
        public List<Server> getReachableServers() {
            return servers();
        }

        @Override
        public List<Server> getAllServers() {
            return servers();
        }

        @Override
        public List<Server> getServerList(boolean availableOnly) {
            return servers();
        }

        @Override
        public List<Server> getServerList(ServerGroup serverGroup) {
            return servers();
        }

        @Override
        public LoadBalancerStats getLoadBalancerStats() {
            return lb instanceof AbstractLoadBalancer ? ((AbstractLoadBalancer) lb).getLoadBalancerStats() : null;
        }

        @Override
        public void addServers(List<Server> newServers) {
            lb.addServers(newServers);
        }

        @Override
        public Server chooseServer(Object key) {
            return lb.chooseServer(key);
        }

        @Override
        public void markServerDown(Server server) {
            lb.markServerDown(server);
        }
    }
}
