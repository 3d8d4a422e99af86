// Stand-in for the company boot library's RibbonServerListFilter (not served by any registry):
// narrows the servers a rule may choose from.
package cn.com.talrevex.boot.netflix.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;

public interface RibbonServerListFilter {

    List<Server> filter(List<Server> servers);
}
