// Stand-in for the company autoconfigure library's TalrevexRedisCondition (not served by any
// registry): redis auto-configuration is on when spring.redis.host is set.
package cn.com.belrezo.ext.autoconfigure.data.redis;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public final class TalrevexRedisCondition {

    private TalrevexRedisCondition() {
    }

    public static boolean isRedisAutoConfigEnable(Environment environment) {
        return StringUtils.isNotBlank(environment.getProperty("spring.redis.host"));
    }
}
