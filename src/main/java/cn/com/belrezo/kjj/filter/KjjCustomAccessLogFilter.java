/*
 * Writes one JSON access-log line for each GET or POST request that passes the host and path
 * filters. doFilter wraps the request and response, and doBefore turns verified "tck_" parameters
 * into "_coll_" cookies. It then runs the chain and, in a finally block, calls doAfter, which
 * builds the log map in processAccessLog. Asynchronous requests are skipped there and must be
 * logged through printAsyncAccessLog. Other code passes extra data through request attributes,
 * which the public put/set methods write and the log step reads. Filter settings load once from a
 * classpath properties file in afterPropertiesSet.
 */
package cn.com.belrezo.kjj.filter;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.wolf.utils.SecurityUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;
import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyReaderHttpServletRequestWrapper;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyWriterHttpServletResponseWrapper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.AntPathMatcher;

/**
 * accesslog后端日志过滤filter
 */
public class KjjCustomAccessLogFilter implements Filter, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(KjjCustomAccessLogFilter.class);
    /**
     * The JSON lines go to this named logger; processAccessLog copies them to the class logger
     * only when the props flag is on.
     */
    private static final Logger accessLog = LoggerFactory.getLogger("talrevex_access_log");
    public static final String OW_HOST = "host";
    /**
     * Request attribute key: setOverWritePath stores a replacement path here and getPath prefers
     * it over the request URI.
     */
    private static final String OW_PATH = "accesslog_overwrite_path";

    private static final String ModeBlack = "black";
    private static final String ModeWhite = "white";

    /**
     * Holds the per-request map that doBefore fills and doAfter reads back, so both phases share
     * one map.
     */
    private static final String COLLECT_COOKIE_MAP_KEY = "_accesslog_collect_cookie_map";
    private static final String LOG_COOKIE_ATTRIBUTE_KEY = "_accesslog_log_cookie";
    private static final String EX_ATTRIBUTE_KEY = "_accesslog_ex";
    private static final String OVERWRITE_ATTRIBUTE_KEY = "_accesslog_overwrite";

    /**
     * dontWriteCurrentLog sets this attribute to true, and needLog checks it before any other
     * rule.
     */
    private static final String DONT_WRITE_CURRENT_ACCESSLOG = "dont_write_current_accesslog";

    /**
     * With the default black mode and an empty inhosts set, no host is excluded.
     */
    private String mode = ModeBlack;

    /**
     * Meaning depends on mode: black skips listed hosts, white logs only listed hosts. Entries are
     * compared exactly with the value from getHost, port included.
     */
    private Set<String> inhosts = new HashSet<String>();

    private Set<String> blackPaths = new HashSet<String>();

    /**
     * 包含通配符的路径
     */
    private Set<String> blackUriPatterns = new HashSet<>();

    /**
     * Shared by all request threads of this one filter instance, hence the concurrent map. Only
     * hosts that matched a suffix are cached.
     */
    private Map<String, String> cookieHosts = new ConcurrentHashMap<String, String>();

    private AntPathMatcher pathMatcher = new AntPathMatcher();

    @Resource
    private LoggerSizeFilter loggerSizeFilter;

    @Value("${spring.application.name}")
    private String appName;

    @Resource
    private AccessLogProps accessLogProps;

    /**
     * 用户userId
     */
    private static final String KJJ_ACCESS_UID = "kjj_access_uid";
    /**
     * sellerId
     * */
    private static final String KJJ_ACCESS_SID = "kjj_access_sid";






    /**
     * A missing file leaves every default in place, and an empty file changes nothing. Any
     * exception is logged and swallowed, so startup continues with whatever loadConfig had set by
     * then.
     */
    @Override
    public void afterPropertiesSet() {
        try {
            Properties p = new Properties();
			ClassPathResource res = new ClassPathResource("/accesslog_filter.properties");
			if(! res.exists()) {
                return;
            }
            try (InputStream in = res.getInputStream()) {
                p.load(in);
            }
            if (!p.isEmpty()) {
                loadConfig(p);
                log.info("load accesslog_filter.properties success");
            }

        } catch (Exception e) {
            log.warn("load accesslog_filter.properties failed", e);
        }
    }

    private void loadConfig(Properties properties) {
        // When the key is absent, mode becomes null, so needLog matches neither mode branch and
        // applies no host filtering.
        mode = properties.getProperty("accesslog.mode");

        String hoststring = properties.getProperty("accesslog.hosts");
        if (hoststring != null) {
            // Only the whole string is trimmed, so a space after a comma stays part of the next
            // host name. The new set replaces the default set rather than adding to it.
            List<String> hosts = Arrays.asList(hoststring.trim().split(","));
            if (!CollectionUtils.isEmpty(hosts)) {
                inhosts = new HashSet<>(hosts);
            }
        }

        String blackpaths = properties.getProperty("accesslog.blackpaths");
        // StringUtils.split drops empty tokens and returns an empty array for "". Entries
        // containing "*" go to blackUriPatterns for Ant matching and all others to blackPaths for
        // exact lookup.
        List<String> paths = Arrays.asList(StringUtils.split(StringUtils.trimToEmpty(blackpaths), ","));
        for (String path : paths) {
            if ((path == null) || path.contains("*")) {
                if (path != null && path.contains("*")) {
                    blackUriPatterns.add(path);
                }
            } else {
                blackPaths.add(path);
            }
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(
            final ServletRequest servletRequest,
            final ServletResponse servletResponse,
            final FilterChain filterChain
    ) throws IOException, ServletException {
        // The wrapped objects are passed down the chain so the body-reader and body-writer types
        // can be read back after the chain returns.
        HttpServletRequest req = getServletRequest((HttpServletRequest) servletRequest);
        HttpServletResponse resp = getResp((HttpServletResponse) servletResponse);
        long start = System.currentTimeMillis();
        try {
            doBefore(req, resp);

            filterChain.doFilter(req, resp);
        } finally {
            //无论是否异常，都记录accesslog
            // An async request is logged once, by printAsyncAccessLog, when its response is done.
            if (!req.isAsyncStarted()) {
                // cost is the elapsed milliseconds for doBefore plus the downstream chain.
                doAfter(req, resp, System.currentTimeMillis() - start);
            }
        }

    }

    /**
     * 异步请求时手动打印accesslog，只能在异步已开始后调用
     */
    public void printAsyncAccessLog(HttpServletRequest req, HttpServletResponse resp) {
        // An async request has no start time here, so -1 is logged as its cost. Outside an async
        // request this only logs an error and writes no line.
        if (req.isAsyncStarted()) {
            doAfter(req, resp, -1L);
        } else{
            log.error("this methods can only be called at the Async servlet's thread");
        }
    }


    @NotNull
    private HttpServletResponse getResp(HttpServletResponse servletResponse) throws IOException {
        // Only a wrapped response lets processAccessLog add the "pb" response-body field.
        if (accessLogProps.isResponseBodyPrintFLag()) {
            return new BodyWriterHttpServletResponseWrapper(servletResponse);
        }
        return servletResponse;
    }

    private HttpServletRequest getServletRequest(HttpServletRequest req) {
        // Lower-casing makes "POST" and "post" both match. Only POST requests get the body-reader
        // wrapper, so "rb" is logged only for POST.
        String method = StringUtils.lowerCase(getMethod(req));
        if (StringUtils.equals(method, "post")) {
            return new BodyReaderHttpServletRequestWrapper(req);
        }
        return req;
    }

    protected void doBefore(HttpServletRequest req, HttpServletResponse resp) {
        // The attribute is set only after addCookieIfNeed finishes; if that throws, the error is
        // logged and the attribute stays unset.
        Map<String, String> collCookie = new HashMap<String, String>();
        try {
            addCookieIfNeed(req, resp, collCookie);
            addAttribute(req, COLLECT_COOKIE_MAP_KEY, collCookie);
        } catch (Exception e) {
            log.error("addCookieIfNeed error");
        }
    }

    protected void doAfter(HttpServletRequest req, HttpServletResponse resp, long cost) {
        try {
            // Perf-test requests and those rejected by needLog write nothing. Every exception is
            // caught and logged, so logging never fails the request.
            boolean isPerfUrl = isPerfTestRequest(req);
            if (!isPerfUrl && this.needLog(req)) {
                Map<String, String> collCookie = (Map<String, String>) getAttribute(req, COLLECT_COOKIE_MAP_KEY);
                processAccessLog(req, resp, cost, collCookie);
            }
        } catch (Exception e) {
            log.error("AccessLogFilter process error, message=", e);
        }
    }

    private void addCookieIfNeed(HttpServletRequest req, HttpServletResponse resp, Map<String, String> collCookie) {
        // getCookieHost runs once per request, so every cookie set in the loop shares one domain.
        List<String> parameterNames = getParameterNames(req);

        String host = getHeader(req, "host");
        String cookieHost = getCookieHost(host);
        for (String key : parameterNames) {
            if (!key.startsWith("tck_")) {
                continue;
            }
            // Example: "tck_src_ab12" splits into three parts, name "src" and check "ab12", and is
            // accepted only if the string from encode2StringByMd5("src") ends with "ab12". A name
            // containing "_" gives more than three parts and is skipped.
            String[] v = key.split("_");
            if (v.length != 3) {
                continue;
            }
            //参数名格式为 tck_名称_校验码，校验码需为名称md5的结尾
            String verify = SecurityUtils.encode2StringByMd5(v[1]);
            if (verify.endsWith(v[2])) {
                String name = v[1];
                String value = getParameter(req, key);
                // The value goes into this request's log and is also sent as a cookie on path "/",
                // so later requests carry it and handleCookies picks it up.
                String cookiekey = "_coll_" + name;
                collCookie.put(cookiekey, value);
                try {
                    // A failure on one cookie is logged and the loop moves on to the next
                    // parameter.
                    addCookie(resp, cookiekey, value, cookieHost, "/");
                } catch (Exception e) {
                    log.error("addCookie error,cookieKey=" + cookiekey + ",value=" + value, e);
                }
            }
        }
    }

    private void processAccessLog(
            HttpServletRequest req,
            HttpServletResponse resp,
            long cost,
            Map<String, String> collCookie
    ) throws Exception {
        // Methods other than GET and POST, such as PUT or HEAD, write nothing even after needLog
        // accepted them.
        String method = StringUtils.lowerCase(getMethod(req));
        if (!"get".equals(method) && !"post".equals(method)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("app_name", appName);
        map.put("url_host", getHost(req));
        String path = clearRequestURI(getPath(req));
        map.put("url_path", path);
        map.put("url_query", getQueryString(req));
        // The instanceof check matches the wrapper that getServletRequest creates for POST
        // requests only.
        if (method.equals("post") && req instanceof BodyReaderHttpServletRequestWrapper) {
            map.put("rb", ((BodyReaderHttpServletRequestWrapper) req).getBody());
        }
        // Values set earlier by setUid and setSid; each key is left out when its attribute was
        // never set.
        putIfNotNull(map, "uid", getAttribute(req, KJJ_ACCESS_UID));
        putIfNotNull(map, "sid", getAttribute(req, KJJ_ACCESS_SID));
        map.put("http_method", method);
        map.put("rc", getStatus(resp));
        // Milliseconds from doFilter, or -1 for a line written by printAsyncAccessLog.
        map.put("rt", cost);
        map.put("mip", NetUtils.getLocalIp());
        Map<String, Object> exPair = getExPair(req);
        putIfNotNull(map, "ex", exPair);

        // A non-blank callback parameter replaces http_method with upper-case "POST", even on a
        // GET.
        String callback = getParameter(req, "callback");
        if (!StringUtils.isBlank(callback)) {
            map.put("http_method", "POST");
        }

        // Later puts win on the same key, so entries merge in this order: "_coll_" cookies, then
        // the adslotId and deviceId parameters, then putLogCookie entries, which override both.
        Map<String, String> cookieMap = getCookieMap(req);
        handleCookies(cookieMap, collCookie);
        handleParams(req, collCookie);
        handleLogCookie(req, collCookie);
        //如果cookie里和当前参数里都有，就只打印当前参数的
        putIfNotEmpty(map, "cookie", collCookie);
        putUa(req, map);

        if(resp instanceof BodyWriterHttpServletResponseWrapper){
            // Truncated to getResponseBodyMaxLength characters before being stored as "pb".
            String responseBody = new String(((BodyWriterHttpServletResponseWrapper) resp).getResponseBody());
            if (StringUtils.isNotBlank(responseBody)) {
                map.put("pb", StringUtils.substring(responseBody, 0, accessLogProps.getResponseBodyMaxLength()));
            }
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The time is when
        // the line is written, in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("time", sdf.format(new Date()));
        String referer = getHeader(req, "referer");
        putIfNotNull(map, "referer", referer);

        String ip = getIpAddr(req);
        putIfNotNull(map, "ip", ip);

        String body = JSON.toJSONString(map);
        // At or above the warn threshold, only the two body fields are dropped and the map is
        // serialized again, so the line may still exceed the threshold.
        if (body.length() >= loggerSizeFilter.getWarnThreshold()) {
            map.remove("pb");
            map.remove("rb");
            log.info("access Log too large so rm request body and response body ! url = {}", path);
            body = JSON.toJSONString(map);
        }
        accessLog.info(body);
        if (accessLogProps.isPrintAccessLogIntoApplication()) {
            log.info(body);
        }

    }

    private Map<String, Object> getExPair(HttpServletRequest req) {
        return (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
    }

    /**
     * 主动设置uid
     * @param req http请求
     */
    public void setUid(HttpServletRequest req, Long uid) {
        // A null id is ignored, leaving any value set earlier on this request.
        if (Objects.isNull(uid)) {
            return;
        }
        req.setAttribute(KJJ_ACCESS_UID, uid);
    }

    /**
     * 主动设置sid
     *
     * @param req http请求
     */
    public void setSid(HttpServletRequest req, Long sid) {
        if (Objects.isNull(sid)) {
            return;
        }
        req.setAttribute(KJJ_ACCESS_SID, sid);
    }


    private void putUa(HttpServletRequest req, Map<String, Object> map) {
        // A missing header becomes "", and an empty user agent is omitted from the map. Longer
        // values are cut to their first 500 characters.
        String ua = StringUtils.trimToEmpty(getHeader(req, "user-agent"));
        // ua not too long
        if (ua.length() > 500) {
            ua = ua.substring(0, 500);
        }
        if (!StringUtils.isEmpty(ua)) {
            map.put("user_agent", ua);
        }
    }

    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void putIfNotEmpty(Map<String, Object> map, String key, Map<String, String> collCookie) {
        // collCookie must not be null here; an empty map leaves the "cookie" field out.
        if (!collCookie.isEmpty()) {
            map.put(key, collCookie);
        }
    }

    private void handleCookies(Map<String, String> cookieMap, Map<String, String> collCookie) {
        //处理cookie里以_coll_开头的变量名
        for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
            String key = entry.getKey();
            String cookie = entry.getValue();
            // Only names with this prefix are kept, such as those addCookieIfNeed set on an
            // earlier response.
            if (key.startsWith("_coll_")) {
                collCookie.put(key, cookie);
            }
        }
    }

    private void handleParams(HttpServletRequest req, Map<String, String> collCookie) {
        // A null result means the parameter is absent; an empty string is still recorded.
        String slotId = getParameter(req, "adslotId");
        if (slotId != null) {
            collCookie.put("_coll_slot", slotId);
        }

        String deviceId = getParameter(req, "deviceId");
        if (deviceId != null) {
            collCookie.put("_coll_device", deviceId);
        }
    }

    private void handleLogCookie(HttpServletRequest req, Map<String, String> collCookie) {
        // Entries come from putLogCookie during this request; null means none were added.
        Map<String, String> logCookie = getLogCookie(req);
        if (logCookie != null) {
            for (Map.Entry<String, String> entry : logCookie.entrySet()) {
                collCookie.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, String> getLogCookie(HttpServletRequest req) {
        return (Map<String, String>) getAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY);
    }

    private String clearRequestURI(String requestURI) {
        if (StringUtils.isBlank(requestURI)) {
            return requestURI;
        }
        // A single left-to-right pass: "a//b" becomes "a/b", but "///a" becomes "//a".
        return StringUtils.replace(requestURI, "//", "/");
    }


    private String getCookieHost(String host) {
        // A null domain makes addCookie leave the cookie's domain unset.
        if(host==null){
            return null;
        }
        // Strips the port, so "host:8080" becomes "host" before the cache lookup.
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String cookieHost = cookieHosts.get(host);
        if (cookieHost != null) {
            return cookieHost;
        }
        // Matching ignores case, while the cache key keeps the original case. Each suffix starts
        // with ".", so a bare parent domain does not match. An unmatched host returns null and is
        // not cached, so it is checked again on every request.
        String hostLow = host.toLowerCase();
        if (hostLow.endsWith(".site-one.example")) {
            cookieHost = "site-one.example";
        } else if (hostLow.endsWith(".site-two.example")) {
            cookieHost = "site-two.example";
        } else if (hostLow.endsWith(".site-three.example")) {
            cookieHost = "site-three.example";
        } else if (hostLow.endsWith(".site-four.example")) {
            cookieHost = "site-four.example";
        }
        if (cookieHost != null) {
            cookieHosts.put(host, cookieHost);
        }
        return cookieHost;
    }

    public void putLogCookie(HttpServletRequest req, String key, String value) {
        // ensureSafeCall only logs an error for unexpected threads; the write below still happens.
        ensureSafeCall();
        // The map is created on the first put of each request and stored as an attribute; a later
        // put with the same key replaces the value.
        Map<String, String> map = (Map<String, String>) getAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<String, String>();
            addAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY, map);
        }
        map.put(key, value);
    }

    public void putExPair(HttpServletRequest req, String key, Object value) {
        ensureSafeCall();
        Map<String, Object> map = (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<String, Object>();
            addAttribute(req, EX_ATTRIBUTE_KEY, map);
        }
        map.put(key, value);
    }

    /**
     * In this class, getHost reads only the OW_HOST key of these overrides.
     */
    public void putOverWritePair(HttpServletRequest req, String key, String value) {
        ensureSafeCall();
        Map<String, String> map = (Map<String, String>) getAttribute(req, OVERWRITE_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<String, String>();
            addAttribute(req, OVERWRITE_ATTRIBUTE_KEY, map);
        }
        map.put(key, value);
    }

    public void dontWriteCurrentLog(HttpServletRequest req) {
        addAttribute(req, DONT_WRITE_CURRENT_ACCESSLOG, true);
    }


    private String getPath(HttpServletRequest req) {
        // A blank override falls back to the real request URI.
        String path = (String) getAttribute(req, OW_PATH);
        if (StringUtils.isBlank(path)) {
            path = getRequestURI(req);
        }
        return path;
    }

    private boolean needLog(HttpServletRequest req) {
        // Checks run in this order: opt-out flag, host rule for the mode, exact path, then
        // wildcard patterns. The first match stops logging.
        Boolean val = (Boolean) getAttribute(req, DONT_WRITE_CURRENT_ACCESSLOG);
        if (val != null && val.booleanValue()) {
            return false;
        }
        String host = getHost(req);
        // The host comes from getHost, so a host override from putOverWritePair also changes
        // filtering.
        if (ModeBlack.equals(mode)) {
            if (inhosts.contains(host)) {
                return false;
            }
        } else if (ModeWhite.equals(mode)) {
            if (!inhosts.contains(host)) {
                return false;
            }
        }
        String path = clearRequestURI(getPath(req));
        if (blackPaths.contains(path)) {
            return false;
        }

        for (String pattern : blackUriPatterns) {
            if (pathMatcher.match(pattern, path)) {
                return false;
            }
        }
        return true;
    }



    private String getHost(HttpServletRequest req) {
        // An override host wins over the Host header.
        Map<String, String> map = (Map<String, String>) getAttribute(req, OVERWRITE_ATTRIBUTE_KEY);
        if (map != null) {
            String host = map.get(OW_HOST);
            if (host != null) {
                return host;
            }
        }
        return getHeader(req, "host");
    }

    public void setOverWritePath(HttpServletRequest req, String path) {
        addAttribute(req, OW_PATH, path);
    }

    /**
     * Each protected accessor wraps one servlet or utility call, so a subclass can override a
     * single data source.
     */
    protected String getRequestURI(HttpServletRequest req) {
        return req.getRequestURI();
    }

    protected String getMethod(HttpServletRequest req) {
        return req.getMethod();
    }

    protected String getQueryString(HttpServletRequest req) {
        return req.getQueryString();
    }

    protected String getHeader(HttpServletRequest req, String key) {
        return req.getHeader(key);
    }

    protected String getIpAddr(HttpServletRequest req) {
        return HttpRequestUtils.getIpAddr(req);
    }

    protected void addAttribute(HttpServletRequest req, String key, Object value) {
        req.setAttribute(key, value);
    }

    protected Object getAttribute(HttpServletRequest req, String key) {
        return req.getAttribute(key);
    }

    protected String getParameter(HttpServletRequest req, String key) {
        return req.getParameter(key);
    }

    protected List<String> getParameterNames(HttpServletRequest req) {
        return EnumerationUtils.toList(req.getParameterNames());
    }

    protected int getStatus(HttpServletResponse resp) {
        return resp.getStatus();
    }

    /**
     * A null domain or path leaves that cookie setting at its default.
     */
    protected void addCookie(HttpServletResponse resp, String key, String value, String domain, String path) {
        Cookie cookie = new Cookie(key, value);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        if (path != null) {
            cookie.setPath(path);
        }
        resp.addCookie(cookie);
    }

    protected boolean isPerfTestRequest(HttpServletRequest req) {
        return PerfTestUtils.isPerfTestRequest(req);
    }

    protected Map<String, String> getCookieMap(HttpServletRequest req) {
        // A null cookie array yields an empty map; if several cookies share a name, the last one
        // wins.
        Cookie[] cookies = req.getCookies();
        Map<String, String> cookieMap = new HashMap<String, String>();
        if (cookies != null) {
            for (Cookie c : cookies) {
                cookieMap.put(c.getName(), c.getValue());
            }
        }
        return cookieMap;
    }

    protected void ensureSafeCall() {
        // Accepts only threads named with the listed prefixes, plus "main"; any other name,
        // including a null name treated as "", logs an error.
        String threadName = StringUtils.defaultString(Thread.currentThread().getName());
        if (threadName.startsWith("http-nio") ||
                threadName.startsWith("XNIO") ||
                threadName.startsWith("qtp") ||
                threadName.equals("main")
        ) {
            return;
        }
        log.error("KjjCustomAccessLogFilter's methods can only be called at the servlet's thread");
    }

}
