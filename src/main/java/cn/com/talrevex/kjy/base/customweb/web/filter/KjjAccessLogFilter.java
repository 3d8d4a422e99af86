/*
 * Writes one JSON access-log line for each GET or POST request after the rest of the filter chain
 * finishes, whether the chain returned or threw. doFilter times the chain in wall-clock
 * milliseconds and passes the cost to doAfter. doAfter skips load-test traffic and requests
 * flagged with DONT_WRITE_CURRENT_ACCESSLOG; processAccessLog then builds the map and logs it.
 * Code running earlier in the same request can attach a consumer id, an app id and free-form "ex"
 * pairs as request attributes, which are read back only when the line is built. The protected
 * accessors wrap the request and response calls so a subclass can change where each value comes
 * from.
 */
package cn.com.talrevex.kjy.base.customweb.web.filter;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.kjy.base.customweb.util.PerfTestUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class KjjAccessLogFilter implements CustomFilter {

    private static final Logger log = LoggerFactory.getLogger(KjjAccessLogFilter.class);

    /**
     * 是否忽略这次的日志记录
     */
    public static final String DONT_WRITE_CURRENT_ACCESSLOG = "dont_write_current_accesslog";

    /**
     * Named logger, not bound to a class, so logging configuration can route access lines to their
     * own output.
     */
    private static final Logger accessLog = LoggerFactory.getLogger("talrevex_access_log");

    /**
     * Request-attribute keys under which values set during handling wait until the log line is
     * built.
     */
    private static final String EX_ATTRIBUTE_KEY = "_accesslog_ex";
    private static final String APP_ID_ATTRIBUTE_KEY = "_accesslog_app_id";
    private static final String CONSUMER_ID_ATTRIBUTE_KEY = "_accesslog_consumer_id";

    /**
     * Injected from configuration and written as app_name; it stays null if this instance is not
     * created by Spring.
     */
    @Value("${spring.application.name}")
    private String appName;

    @Override
    public void doFilter(CustomFilterChain customFilterChain, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            customFilterChain.filter(httpRequest, response);
        } finally {
            // Runs in finally so the line is written even when the chain throws; that exception
            // still propagates afterwards.
            doAfter(httpRequest, response, System.currentTimeMillis() - start);
        }
    }

    protected void doAfter(KjjHttpRequest req, KjjHttpResponse resp, long cost) {
        try {
            // 判断是否请求是从否影子模式压测流量，如果是影子模式则不记录log
            boolean isPerfUrl = isPerfTestRequest(req);
            if (!isPerfUrl && needLog(req)) {
                processAccessLog(req, resp, cost);
            }
        } catch (Exception e) {
            log.error("AccessLogFilter process error, message=", e);
        }
    }

    private void processAccessLog(KjjHttpRequest req, KjjHttpResponse resp, long cost) throws Exception {

        String method = StringUtils.lowerCase(getMethod(req));
        // lowerCase returns null for a null method, so a request with no method is skipped along
        // with every verb other than GET and POST.
        if (!"get".equals(method) && !"post".equals(method)) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("app_name", appName);
        map.put("url_host", getHeader(req, "host"));
        map.put("url_path", getRequestURI(req));
        map.put("url_query", getQueryString(req));
        map.put("http_method", getMethod(req));
        map.put("rc", getStatus(resp));
        map.put("rt", cost);
        map.put("mip", NetUtils.getLocalIp());
        putIfNotNull(map, "ex", getExPair(req));

        // A non-blank callback parameter makes the log show http_method "POST" even for a GET,
        // overwriting the value put above.
        String callback = getParameter(req, "callback");
        if (!StringUtils.isBlank(callback)) {
            map.put("http_method", "POST");
        }
        Long consumerId = getConsumerId(req);

        Long appId = getAppId(req);
        putIfNotNull(map, "consumer_id", consumerId);
        putIfNotNull(map, "app_id", appId);

        putUa(req, map);
        // A new formatter for each call, since SimpleDateFormat is not thread-safe; the time is
        // when the line is built, not when the request arrived.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("time", sdf.format(new Date()));
        String referer = getHeader(req, "referer");
        putIfNotNull(map, "referer", referer);
        String ip = getIpAddr(req);
        putIfNotNull(map, "ip", ip);

        // Fields added through putIfNotNull are absent from the JSON when their value is null.
        String logString = JSON.toJSONString(map);
        // The same line goes to the dedicated talrevex_access_log logger and to this class's logger.
        accessLog.info(logString);
        log.info(logString);
    }

    /**
     * Adds one key to the per-request map logged as "ex". The map is created on first use and
     * stored as an attribute, so later calls and getExPair see the same instance; a repeated key
     * overwrites the earlier value.
     */
    public void putExPair(KjjHttpRequest req, String key, Object value) {
        // Only logs an error when called off a netty thread; the pair is still stored.
        ensureSafeCall();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<>();
            addAttribute(req, EX_ATTRIBUTE_KEY, map);
        }
        map.put(key, value);
    }

    private Map<String, Object> getExPair(KjjHttpRequest req) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
        return map;
    }

    public void setConsumerId(KjjHttpRequest req, Long consumerId) {
        addAttribute(req, CONSUMER_ID_ATTRIBUTE_KEY, consumerId);
    }

    public void setAppId(KjjHttpRequest request, Long sellerId) {
        addAttribute(request, APP_ID_ATTRIBUTE_KEY, sellerId);
    }

    private Long getAppId(KjjHttpRequest req) {
        return (Long) getAttribute(req, APP_ID_ATTRIBUTE_KEY);
    }

    private Long getConsumerId(KjjHttpRequest req) {
        return (Long) getAttribute(req, CONSUMER_ID_ATTRIBUTE_KEY);
    }

    private void putUa(KjjHttpRequest req, Map<String, Object> map) {
        String ua = StringUtils.trimToEmpty(getHeader(req, "user-agent"));
        // Values longer than 500 characters are cut to their first 500. For example, 600 becomes
        // 500, and exactly 500 is kept whole.
        if (ua.length() > 500) {
            ua = ua.substring(0, 500);
        }
        // trimToEmpty above turns a missing header into "", so a missing or blank user agent
        // leaves user_agent out.
        if (!StringUtils.isEmpty(ua)) {
            map.put("user_agent", ua);
        }
    }

    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private boolean needLog(KjjHttpRequest req) {
        Boolean val = (Boolean) getAttribute(req, DONT_WRITE_CURRENT_ACCESSLOG);
        // No attribute means the line is written; a stored true suppresses it, and a stored false
        // keeps it.
        return val == null ? true : !val;
    }

    protected String getRequestURI(KjjHttpRequest req) {
        return req.getRequestURI();
    }

    protected String getMethod(KjjHttpRequest req) {
        return req.getMethod();
    }

    protected String getQueryString(KjjHttpRequest req) {
        return req.getQueryString();
    }

    protected String getHeader(KjjHttpRequest req, String key) {
        return req.getHeader(key);
    }

    protected String getIpAddr(KjjHttpRequest req) {
        return req.getIpAddr();
    }

    protected boolean isPerfTestRequest(KjjHttpRequest req) {
        return PerfTestUtil.isPerfTestRequest(req);
    }

    protected void addAttribute(KjjHttpRequest req, String key, Object value) {
        req.addAttribute(key, value);
    }

    protected Object getAttribute(KjjHttpRequest req, String key) {
        return req.getAttribute(key);
    }

    protected String getParameter(KjjHttpRequest req, String key) {
        return req.getParameter(key);
    }

    protected int getStatus(KjjHttpResponse resp) {
        return resp.getResponse().status().code();
    }

    protected void ensureSafeCall() {
        // A null thread name becomes "" and so counts as outside netty.
        String threadName = StringUtils.defaultString(Thread.currentThread().getName());
        if (!threadName.startsWith("netty")) {
            log.error("can not use accessLogger out of netty work thread!");
        }
    }
}
