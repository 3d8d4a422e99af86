// Stand-in for the company autoconfigure library's HttpRequestUtils (not served by any registry).
package cn.com.belrezo.ext.autoconfigure.core.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class HttpRequestUtils {

    private HttpRequestUtils() {
    }

    /**
     * The client's address: the first X-Forwarded-For entry, else X-Real-IP, else the peer
     * address.
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded) && !"unknown".equalsIgnoreCase(forwarded)) {
            return StringUtils.trim(StringUtils.substringBefore(forwarded, ","));
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp) && !"unknown".equalsIgnoreCase(realIp)) {
            return realIp;
        }
        return request.getRemoteAddr();
    }
}
