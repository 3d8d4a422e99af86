// Stand-in for the company autoconfigure library's WeightedLeastConnectionRule (not served by any registry):
// chooses among the filtered reachable servers through Ribbon's least-active rule (BestAvailableRule:
// fewest active requests in the balancer's LoadBalancerStats).
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.BestAvailableRule;
import com.netflix.loadbalancer.ILoadBalancer;

import java.util.List;

public class WeightedLeastConnectionRule extends FilterBasedRule {

    public WeightedLeastConnectionRule(ILoadBalancer lb, List<RibbonServerListFilter> filters) {
        super(lb, filters, new BestAvailableRule());
    }
}
