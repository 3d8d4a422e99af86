// Stand-in for the company autoconfigure library's WeightedRoundRobinRule (not served by any registry):
// chooses among the filtered reachable servers through Ribbon's round-robin rule.
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;

import java.util.List;

public class WeightedRoundRobinRule extends FilterBasedRule {

    public WeightedRoundRobinRule(ILoadBalancer lb, List<RibbonServerListFilter> filters) {
        super(lb, filters, new RoundRobinRule());
    }
}
