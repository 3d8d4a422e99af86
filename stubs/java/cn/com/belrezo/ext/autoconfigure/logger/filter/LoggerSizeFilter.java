// Stand-in for the company autoconfigure library's LoggerSizeFilter (not served by any
// registry): in a servlet app it is itself a bean and holds the size, in characters, at which a
// log line counts as too large (logger.size.warn.threshold, default 10240).
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class LoggerSizeFilter {

    @Value("${logger.size.warn.threshold:10240}")
    private int warnThreshold;

    public int getWarnThreshold() {
        return warnThreshold;
    }
}
