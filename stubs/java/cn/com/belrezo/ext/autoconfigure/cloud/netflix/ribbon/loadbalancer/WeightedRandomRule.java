// Stand-in for the company autoconfigure library's WeightedRandomRule (not served by any registry):
// chooses among the filtered reachable servers through Ribbon's random rule.
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RandomRule;

import java.util.List;

public class WeightedRandomRule extends FilterBasedRule {

    public WeightedRandomRule(ILoadBalancer lb, List<RibbonServerListFilter> filters) {
        super(lb, filters, new RandomRule());
    }
}
