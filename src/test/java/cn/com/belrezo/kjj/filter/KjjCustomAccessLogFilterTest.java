/*
 * Integration test of KjjCustomAccessLogFilter. Each call sends a raw HTTP/1.1 request over a
 * socket to the servlet example app, which runs with the Calls controller on a free port, and
 * parses the JSON lines the filter appended to a temp access file. The shared app runs in black
 * mode with one blocked host and two blocked paths. It cuts logged response bodies to five
 * characters and is started with access.log.print.into.application=false. One test starts a second
 * app in white mode. Because call replaces the static logged list each time, assertions see only
 * the lines of the latest request.
 */
package cn.com.belrezo.kjj.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import example.servlet.ServletExampleApp;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs the servlet example app on a free port and reads the access lines from the access log
 * file that logback/access-logback.xml writes.
 */
class KjjCustomAccessLogFilterTest {

    /**
     * Temp file the access appender writes to; its path reaches the logging config through the
     * access.log.file system property.
     */
    static Path accessFile;
    static ConfigurableApplicationContext app;
    /**
     * JSON lines added by the latest call only; a new list is assigned on every call.
     */
    static List<JSONObject> logged;
    static Path filterDir;
    /**
     * A child of the test's context loader whose only addition is the temp directory holding
     * accesslog_filter.properties.
     */
    static ClassLoader filterLoader;

    @BeforeAll
    static void start() throws IOException {
        accessFile = Files.createTempFile("access", ".log");
        // Set before the app starts so the access logging config can pick up the path when it is
        // built.
        System.setProperty("access.log.file", accessFile.toString());
        app = start("accesslog.mode=black\naccesslog.hosts=blocked.site-one.example\n"
                        + "accesslog.blackpaths=/hello/skip,/static/**\n",
                "--access.log.pb.open=true", "--access.log.pb.max.length=5",
                "--access.log.print.into.application=false");
    }

    @AfterAll
    static void stop() {
        app.close();
        // Cleared so later test classes in the same JVM do not inherit the temp path.
        System.clearProperty("access.log.file");
    }

    /** Starts the example app with the given accesslog_filter.properties on its classpath. */
    static ConfigurableApplicationContext start(String filterProps, String... args) throws IOException {
        if (filterDir == null) {
            filterDir = Files.createTempDirectory("accesslog");
            // one loader for every app, so Spring's CGLIB proxy classes are not defined twice
            filterLoader = new URLClassLoader(new URL[]{filterDir.toUri().toURL()},
                    Thread.currentThread().getContextClassLoader());
        }
        // Overwrites any earlier content with the properties of this start.
        Files.write(filterDir.resolve("accesslog_filter.properties"), filterProps.getBytes(UTF_8));
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The app is built with filterLoader as the context loader so the filter can find the
        // properties file; finally restores the old loader even if startup fails.
        thread.setContextClassLoader(filterLoader);
        try {
            // Calls is added as a second source so the /calls endpoints exist; server.port=0 lets
            // the server pick a free port.
            return new SpringApplicationBuilder(ServletExampleApp.class, Calls.class)
                    .web(WebApplicationType.SERVLET)
                    .properties("spring.application.name=servlet-example", "server.port=0")
                    .run(args);
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    /** Sends one request over a new connection; the access lines it adds are left in {@link #logged}. */
    static String call(ConfigurableApplicationContext ctx, String host, String requestLine, String body,
                       String... headers) throws IOException {
        // The port the server actually bound, since port 0 was requested.
        int port = ((ServletWebServerApplicationContext) ctx).getWebServer().getPort();
        // Connection: close makes the server end the connection after the response, so reading to
        // end of stream below returns the whole response.
        StringBuilder req = new StringBuilder(requestLine + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n");
        for (String h : headers) {
            req.append(h).append("\r\n");
        }
        if (body != null) {
            // Content-Length uses the char count, which equals the byte count only for ASCII
            // bodies such as the ones in these tests.
            req.append("Content-Type: text/plain\r\nContent-Length: ").append(body.length()).append("\r\n");
        }
        req.append("\r\n").append(body == null ? "" : body);
        // File size before the request; only bytes past this offset belong to this request.
        int before = (int) Files.size(accessFile);
        String response;
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write(req.toString().getBytes(UTF_8));
            // The server closes the connection only after the filter has written its line.
            response = new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
        byte[] all = Files.readAllBytes(accessFile);
        logged = new ArrayList<>();
        // Decodes only the new tail of the file and parses each non-empty line as one JSON object.
        for (String line : new String(all, before, all.length - before, UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                logged.add(JSON.parseObject(line));
            }
        }
        return response;
    }

    /**
     * Attaches a fresh in-memory appender to the filter's logback logger; it captures only events
     * logged after this call and stays attached afterwards.
     */
    static ListAppender<ILoggingEvent> applicationLog() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(KjjCustomAccessLogFilter.class)).addAppender(appender);
        return appender;
    }

    @Test
    void writesOneJsonLinePerGetOrPost() throws IOException {
        // 600 characters, so the assertion below shows the user agent cut to its first 500.
        String ua = "u".repeat(600);
        // The doubled slash in //hello is expected back as url_path "/hello".
        call(app, "a.site-one.example", "GET //hello?name=x", null, "User-Agent: " + ua, "Referer: http://r.example/");
        assertThat(logged).hasSize(1);
        JSONObject line = logged.get(0);
        assertThat(line.getString("app_name")).isEqualTo("servlet-example");
        assertThat(line.getString("url_host")).isEqualTo("a.site-one.example");
        assertThat(line.getString("url_path")).isEqualTo("/hello");
        assertThat(line.getString("url_query")).isEqualTo("name=x");
        assertThat(line.getString("http_method")).isEqualTo("get");
        assertThat(line.getIntValue("rc")).isEqualTo(200);
        assertThat(line.getLong("rt")).isNotNegative();
        assertThat(line.getString("mip")).isNotBlank();
        assertThat(line.getString("ip")).isEqualTo("127.0.0.1");
        assertThat(line.getString("user_agent")).isEqualTo(ua.substring(0, 500));
        assertThat(line.getString("referer")).isEqualTo("http://r.example/");
        // The time field is expected as "yyyy-MM-dd HH:mm:ss".
        assertThat(line.getString("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
        // A GET without a body has no rb key.
        assertThat(line).doesNotContainKey("rb");

        // The POST body is logged in full as rb.
        call(app, "a.site-one.example", "POST /echo", "{\"k\":1}");
        assertThat(logged).hasSize(1);
        assertThat(logged.get(0).getString("http_method")).isEqualTo("post");
        assertThat(logged.get(0).getString("rb")).isEqualTo("{\"k\":1}");

        // As asserted, a GET with a callback parameter is logged with http_method "POST" in upper
        // case.
        call(app, "a.site-one.example", "GET /hello?callback=cb", null);
        assertThat(logged.get(0).getString("http_method")).isEqualTo("POST");

        // A PUT request adds no access line.
        call(app, "a.site-one.example", "PUT /echo", "x");
        assertThat(logged).isEmpty();
    }

    @Test
    void logsTheResponseBodyCutWhileTheClientGetsItAll() throws IOException {
        // Attached before the call so any application-log event from this request is captured.
        ListAppender<ILoggingEvent> appLog = applicationLog();
        String response = call(app, "a.site-one.example", "GET /hello?name=servlet", null);
        assertThat(response).endsWith("hello servlet");
        // The logged pb is cut to five characters, while the response checked above still ends
        // with the full "hello servlet".
        assertThat(logged.get(0).getString("pb")).isEqualTo("hello");
        // With print.into.application=false, no line carrying pb reaches the filter's application
        // logger.
        assertThat(appLog.list).noneMatch(e -> e.getFormattedMessage().contains("\"pb\""));
    }

    @Test
    void filtersHostsAndPathsFromTheFilterFile() throws IOException {
        call(app, "blocked.site-one.example", "GET /hello", null);
        assertThat(logged).isEmpty();
        call(app, "a.site-one.example", "GET /hello/skip", null);
        assertThat(logged).isEmpty();
        call(app, "a.site-one.example", "GET /static/a/b.css", null);
        assertThat(logged).isEmpty();

        // A second app in white mode logs only the listed host; it gets its own port, writes to
        // the same access file and is closed by try-with-resources.
        try (ConfigurableApplicationContext white = start("accesslog.mode=white\naccesslog.hosts=a.site-one.example\n")) {
            ListAppender<ILoggingEvent> appLog = applicationLog();
            call(white, "b.site-one.example", "GET /hello", null);
            assertThat(logged).isEmpty();
            call(white, "a.site-one.example", "GET /hello", null);
            assertThat(logged).hasSize(1);
            // access.log.print.into.application is true by default
            assertThat(appLog.list).anyMatch(e -> e.getFormattedMessage().contains("\"url_host\":\"a.site-one.example\""));
        }
    }

    @Test
    void collectsTrackingCookies() throws IOException {
        // The parameter name ends with the last six hex characters of md5("ch"), taken from index
        // 26 of 32. The assertions show that tck_zz_bad, without such a tail, sets no cookie.
        String tail = DigestUtils.md5Hex("ch").substring(26);
        // The host carries a port, yet the Set-Cookie Domain asserted below is site-one.example.
        String response = call(app, "a.site-one.example:8080",
                "GET /hello?tck_ch_" + tail + "=v1&tck_zz_bad=v2&adslotId=s1&deviceId=d1", null,
                "Cookie: _coll_old=o1; other=x");
        assertThat(response).containsPattern("Set-Cookie: _coll_ch=v1; .*Domain=site-one.example");
        assertThat(response).doesNotContain("_coll_zz");
        // The cookie map joins the new _coll_ch, the incoming _coll_old, and _coll_slot and
        // _coll_device taken from adslotId and deviceId; the cookie named other is not collected.
        assertThat(logged.get(0).getJSONObject("cookie")).containsOnly(
                Map.entry("_coll_ch", "v1"), Map.entry("_coll_old", "o1"),
                Map.entry("_coll_slot", "s1"), Map.entry("_coll_device", "d1"));
    }

    @Test
    void publicCallsShapeTheLine() throws IOException {
        // Calls.calls overrides the host and path. The path it sets as "/over//path" is logged as
        // "/over/path", and its _coll_slot value "code" wins over adslotId=p.
        call(app, "a.site-one.example", "GET /calls?host=over.site-one.example&adslotId=p", null);
        JSONObject line = logged.get(0);
        assertThat(line.getString("url_host")).isEqualTo("over.site-one.example");
        assertThat(line.getString("url_path")).isEqualTo("/over/path");
        assertThat(line.getJSONObject("ex").getIntValue("order")).isEqualTo(7);
        assertThat(line.getJSONObject("cookie").getString("_coll_slot")).isEqualTo("code");
        assertThat(line.getLongValue("uid")).isEqualTo(1L);
        assertThat(line.getLongValue("sid")).isEqualTo(2L);

        // The overridden host is the blocked one, so no line is written.
        call(app, "a.site-one.example", "GET /calls?host=blocked.site-one.example", null);
        assertThat(logged).isEmpty();
        // hide makes the handler call dontWriteCurrentLog, which suppresses the line.
        call(app, "a.site-one.example", "GET /calls?host=over.site-one.example&hide=1", null);
        assertThat(logged).isEmpty();

        // The async handler prints its line through printAsyncAccessLog; exactly one line is
        // expected, with rt equal to -1.
        call(app, "a.site-one.example", "GET /calls/async", null);
        assertThat(logged).hasSize(1).allMatch(l -> l.getLongValue("rt") == -1L && l.getString("url_path").equals("/calls/async"));
    }

    @Test
    void dropsBodiesOfLargeLinesAndSkipsPerfTestTraffic() throws IOException {
        // 12000 characters: the client still gets the full echo, but the line carries neither rb
        // nor pb.
        String body = "x".repeat(12000);
        String response = call(app, "a.site-one.example", "POST /echo", body);
        assertThat(response).endsWith(body);
        assertThat(logged).hasSize(1);
        assertThat(logged.get(0)).doesNotContainKeys("rb", "pb");

        // A request with the perf-test header adds no line.
        call(app, "a.site-one.example", "GET /hello", null, PerfTestUtils.PERF_TEST_HEADER + ": true");
        assertThat(logged).isEmpty();
    }

    /**
     * Extra controller started with each app to drive the filter's per-request API from inside a
     * handler.
     */
    @RestController
    static class Calls {
        @Autowired
        KjjCustomAccessLogFilter filter;

        @GetMapping("/calls")
        public String calls(HttpServletRequest req, @RequestParam String host, @RequestParam(required = false) String hide) {
            filter.putExPair(req, "order", 7);
            filter.putLogCookie(req, "_coll_slot", "code");
            filter.putOverWritePair(req, KjjCustomAccessLogFilter.OW_HOST, host);
            // Given with a doubled slash to check that the logged path is normalised.
            filter.setOverWritePath(req, "/over//path");
            filter.setUid(req, 1L);
            filter.setSid(req, 2L);
            if (hide != null) {
                filter.dontWriteCurrentLog(req);
            }
            return "ok";
        }

        @GetMapping("/calls/async")
        public Callable<String> async(HttpServletRequest req, HttpServletResponse resp) {
            // printAsyncAccessLog is called inside the Callable, which Spring MVC runs during
            // async processing after the handler method has returned.
            return () -> {
                filter.printAsyncAccessLog(req, resp);
                return "ok";
            };
        }
    }
}
