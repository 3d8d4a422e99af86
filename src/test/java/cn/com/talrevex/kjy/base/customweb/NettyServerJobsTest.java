/*
 * Starts the Netty example application once on a free port, with its access log pointed into a
 * temporary directory, then drives it over HTTP to check async answers, the access log and the
 * slow-request listener, CAT URL transactions, environment defaults, shutdown on SIGTERM and the
 * stop-watch counters. The static context, port and temp directory are set in start, shared by all
 * tests and closed in stop. Results that appear in the background are polled through waitFor,
 * which retries a supplier every 100 ms until it returns non-null. The shutdown test launches its
 * own JVM, so the shared context is not stopped.
 */
package cn.com.talrevex.kjy.base.customweb;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cn.com.talrevex.boot.event.ContextClosingEvent;
import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjContext;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.filter.KjjAccessLogFilter;
import cn.com.talrevex.kjy.base.customweb.web.filter.ListenerFilter;
import cn.com.talrevex.kjy.base.customweb.web.processor.KjjEnvironmentPostProcessor;

import com.dianping.cat.Cat;
import com.dianping.cat.message.io.TransportManager;
import com.dianping.cat.message.spi.MessageQueue;
import com.dianping.cat.message.spi.MessageTree;

import example.netty.NettyExampleApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Jobs 7-12 of the Netty web framework through the example app on a free port.
 */
class NettyServerJobsTest {

    /**
     * Excluded on the command line at startup; environmentDefaultsOnlyForNettyApps later checks
     * that this entry is joined with the library's own exclude list.
     */
    private static final String GSON = "org.springframework.boot.autoconfigure.gson.GsonAutoConfiguration";

    /**
     * Shared by all requests and fixed to HTTP/1.1, so the JDK client sends plain HTTP/1.1
     * requests instead of offering an HTTP/2 upgrade.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Holds access.log and the CAT home; also used for the child JVM's log.
     */
    private static Path tmp;
    private static int port;
    /**
     * Set once in start and read by every test through uri() and getEnvironment().
     */
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        tmp = Files.createTempDirectory("netty-jobs");
        // Must be set before the context runs, because the access-log test reads the file from
        // this exact path.
        System.setProperty("access.log.file", tmp.resolve("access.log").toString());
        // The port is found by binding port 0 and releasing it, so another process could in
        // principle take it before the server binds.
        port = freePort();
        // the example app as its main method starts it, plus this test's controller
        context = new SpringApplicationBuilder(NettyExampleApplication.class, SrvController.class)
                .main(NettyExampleApplication.class).web(WebApplicationType.NONE)
                .properties("spring.config.name=netty-example")
                .run("--server.port=" + port, "--spring.autoconfigure.exclude=" + GSON);
    }

    @AfterAll
    static void stop() {
        // Closing stops the embedded server; it runs after all tests, since the whole class shares
        // one context.
        context.close();
    }

    @Test
    void asyncHandlerAnswersLaterFromAnotherThread() throws Exception {
        // The handler returns null and a second thread writes "later" after 100 ms; the client
        // still gets 200 with that body.
        HttpResponse<String> response = get("/srv/async");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).isEqualTo("later");
        // An unmapped path under the same controller prefix answers 404.
        assertThat(get("/srv/none").statusCode()).isEqualTo(404);
    }

    @Test
    void accessLogWritesOneLinePerLoggedRequestAndListenerLogsSlowOnes() throws Exception {
        // Captures events logged by ListenerFilter; the cast to the logback Logger is needed
        // because the SLF4J interface has no addAppender.
        ListAppender<ILoggingEvent> listener = new ListAppender<>();
        listener.start();
        ((Logger) LoggerFactory.getLogger(ListenerFilter.class)).addAppender(listener);

        get("/srv/log?acc=1");
        // A POST to the same path; its line is expected second, with http_method POST.
        send(HttpRequest.newBuilder(uri("/srv/log?acc=2")).POST(HttpRequest.BodyPublishers.noBody()));
        // Of the five requests, the test expects only acc=1, acc=2 and acc=5 to be written, so
        // this header-marked request and the quiet one must leave no line.
        send(HttpRequest.newBuilder(uri("/srv/log?acc=3")).header("X-Perf-Test", "true"));
        get("/srv/log?acc=4&quiet=1");
        get("/srv/log?acc=5");

        // The file can lag behind the responses, so the test polls until the last request's line
        // shows up; readLines returns an empty list while the file is missing.
        List<String> lines = waitFor(() -> {
            List<String> all = readLines(tmp.resolve("access.log"));
            return all.stream().anyMatch(l -> l.contains("acc=5")) ? all : null;
        });
        // The log is shared with other tests (async, stop-watch, CAT), so lines without acc= are
        // dropped before counting.
        lines.removeIf(l -> !l.contains("acc="));
        assertThat(lines).hasSize(3);
        assertThat(lines.get(0)).contains("\"app_name\":\"netty-example\"", "\"url_path\":\"/srv/log\"",
                "\"http_method\":\"GET\"", "\"rc\":200", "\"rt\":", "\"ip\":\"127.0.0.1\"", "\"user_agent\":",
                "\"ex\":{\"k\":\"v\"}", "\"consumer_id\":7", "\"app_id\":9");
        assertThat(lines.get(1)).contains("\"http_method\":\"POST\"");
        // Each /srv/log call sleeps 15 ms, and at least one of them is expected to produce the
        // listener's cost-time message.
        assertThat(listener.list).anyMatch(e -> e.getFormattedMessage().startsWith("url =/srv/log cost time"));
    }

    @Test
    void catRecordsUrlTransactionPerRequestExceptRpc() throws Exception {
        // CAT reads its home from this property, so it is set (with a trailing slash) before
        // initialize.
        System.setProperty("CAT_HOME", tmp.resolve("cat").toString() + "/");
        Cat.initialize("127.0.0.1");
        // Reflection reaches the sender's message queue so that finished transactions can be read
        // in-process with poll; polling also removes them.
        Field field = Cat.getManager().getClass().getDeclaredField("m_transportManager");
        field.setAccessible(true);
        Object sender = ((TransportManager) field.get(Cat.getManager())).getSender();
        field = sender.getClass().getDeclaredField("m_queue");
        field.setAccessible(true);
        MessageQueue queue = (MessageQueue) field.get(sender);

        // This X-Rpc request is expected to produce no URL transaction; only the following request
        // should appear.
        send(HttpRequest.newBuilder(uri("/srv/log?q=rpc")).header("X-Rpc", "true"));
        get("/srv/log?q=cat");
        List<String> urls = new ArrayList<>();
        Supplier<List<String>> drain = () -> {
            // Drains everything queued, keeping only URL-type transactions as "name status".
            for (MessageTree tree = queue.poll(); tree != null; tree = queue.poll()) {
                if ("URL".equals(tree.getMessage().getType())) {
                    urls.add(tree.getMessage().getName() + " " + tree.getMessage().getStatus());
                }
            }
            // Returning null while nothing is found keeps waitFor polling.
            return urls.isEmpty() ? null : urls;
        };
        waitFor(drain);
        // A pause and a second drain catch a transaction that arrives late, so containsExactly
        // would also fail if the rpc request had been recorded.
        Thread.sleep(200);
        drain.get();
        assertThat(urls).containsExactly("/srv/log 0");
    }

    @Test
    void environmentDefaultsOnlyForNettyApps() {
        // the app's own exclude is joined with the library's, read as Boot reads it
        assertThat(Binder.get(context.getEnvironment()).bind("spring.autoconfigure.exclude", String[].class).get())
                .contains(GSON, "org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration");
        // A bare environment and an application whose main class is the test controller, so the
        // post-processor sees an app that is not the Netty example.
        StandardEnvironment plain = new StandardEnvironment();
        SpringApplication application = new SpringApplication(SrvController.class);
        application.setMainApplicationClass(SrvController.class);
        new KjjEnvironmentPostProcessor().postProcessEnvironment(plain, application);
        // For such an app no default property source is added.
        assertThat(plain.getPropertySources().contains(KjjEnvironmentPostProcessor.TALREVEX_BOOT_DEFAULT_CONFIG)).isFalse();
    }

    @Test
    void gracefulCloseOnSigterm() throws Exception {
        // The child JVM listens on its own free port and writes its own access log, so it does not
        // clash with the shared server.
        int childPort = freePort();
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Daccess.log.file=" + tmp.resolve("child-access.log"),
                "-cp", System.getProperty("java.class.path"), NettyExampleApplication.class.getName(),
                "--server.port=" + childPort, "--spring.main.sources=" + ClosingListener.class.getName())
                .redirectErrorStream(true).start();
        // Copy-on-write because the reader thread appends while the main thread scans the list.
        List<String> out = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(child.getInputStream())).lines().forEach(out::add));
        reader.start();
        try {
            // Startup is complete once the child prints its home page line for the chosen port.
            waitFor(() -> out.stream().anyMatch(l -> l.contains("home page: http://localhost:" + childPort)) ? out : null);
            // the hook is installed just after the home page line
            Thread.sleep(1000);
            // SIGTERM; Process.destroy() would also close the output stream before it is read
            child.toHandle().destroy();
            // Waits up to 60 seconds for the child to exit after SIGTERM.
            assertThat(child.waitFor(60, TimeUnit.SECONDS)).isTrue();
            reader.join(5000);
        } finally {
            // Forcibly ends the child if an assertion or timeout left it running; it does nothing
            // to a process that has already exited.
            child.destroyForcibly();
        }
        String all = String.join("\n", out);
        // The lines must appear in this order, with ClosingListener's line between the start of
        // shutdown and the monitor check being disabled.
        assertThat(all).containsSubsequence("begin to shutdown server", "context closing event", "disable /monitor/check",
                "clean up spring begin", "netty server stopped on port " + childPort, "shutdown server finished successfully");
    }

    @Test
    void stopWatchCountsAcceptedRequestsUntilCleared() throws Exception {
        // Clears counters left by earlier requests to the shared server.
        StopWatchUtil.getAndClear();
        // The filter is static, so only requests carrying X-Watch are counted while it is set.
        StopWatchUtil.filter = request -> request.getHeader("X-Watch") != null;
        try {
            get("/srv/log?q=unwatched");
            send(HttpRequest.newBuilder(uri("/srv/log?q=watched")).header("X-Watch", "1"));
            // A TOTAL count above zero means the watched request has been recorded; true is
            // returned so waitFor sees a non-null value.
            waitFor(() -> StopWatchUtil.Key.TOTAL.count.get() > 0 ? true : null);
            List<StopWatchUtil.Detail> details = StopWatchUtil.getAndClear();
            assertThat(details).extracting(StopWatchUtil.Detail::getName).contains("TOTAL", "FILTER", "HANDLE", "CTRL");
            // A count of 1 on every key shows that the unwatched request was not counted; with one
            // sample the average equals the total time, and the controller's 15 ms sleep keeps the
            // time above zero.
            assertThat(details).allMatch(d -> d.getCount() == 1 && d.getTime() > 0 && d.getAvg() == d.getTime());
            // getAndClear resets the counters, so a second call returns nothing.
            assertThat(StopWatchUtil.getAndClear()).isEmpty();
        } finally {
            // Replaced by a filter that accepts no request, so later requests are not counted.
            StopWatchUtil.filter = request -> false;
        }
    }

    @RestController
    @RequestMapping("/srv")
    public static class SrvController {
        /**
         * Used by log() to attach the extra access-log fields to the current request.
         */
        @Resource
        private KjjAccessLogFilter accessLogFilter;

        @GetMapping("/async")
        public String async(KjjHttpRequest request) {
            // After startAsync, the null return writes nothing; the background thread must set the
            // type, write and flushAndClose the response itself.
            KjjContext async = request.startAsync();
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                async.getResponse().setContentType("text/plain");
                async.getResponse().write("later");
                async.getResponse().flushAndClose();
            }).start();
            // Nothing is written here because the answer comes from the background thread.
            return null;
        }

        @RequestMapping("/log")
        public String log(KjjHttpRequest request) throws InterruptedException {
            accessLogFilter.putExPair(request, "k", "v");
            accessLogFilter.setConsumerId(request, 7L);
            accessLogFilter.setAppId(request, 9L);
            if (request.getParameter("quiet") != null) {
                // Marks this request so that no access-log line is written for it.
                request.addAttribute(KjjAccessLogFilter.DONT_WRITE_CURRENT_ACCESSLOG, true);
            }
            // Gives each request a measurable duration, which the stop-watch and listener
            // assertions rely on.
            Thread.sleep(15);
            return "ok";
        }
    }

    /**
     * Added to the child JVM through spring.main.sources; its printed line lets the shutdown test
     * check when the closing event fires.
     */
    public static class ClosingListener implements ApplicationListener<ContextClosingEvent> {
        @Override
        public void onApplicationEvent(ContextClosingEvent event) {
            System.out.println("context closing event");
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> readLines(Path file) {
        try {
            // A missing file or a read error gives an empty list instead of failing, so pollers
            // simply try again.
            return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static <T> T waitFor(Supplier<T> check) throws InterruptedException {
        // At most 600 tries 100 ms apart, about one minute, before failing with "timed out".
        for (int i = 0; i < 600; i++) {
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
