/*
 * Runs the Netty example app once for the whole class on a free port and drives it with a JDK
 * HttpClient. The app gets two additions: an interceptor that records its calls and a
 * highest-precedence advice. The cases cover parameter, body and object binding, routing by class
 * and method mappings, JSON versus text answers, exception advice with the 500 fallback, and the
 * interceptor order. The interceptor writes to the static calls list, so the test that reads it
 * clears the list first and waits for entries with awaitCalls.
 */
package cn.com.talrevex.kjy.base.customweb;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.interceptor.KjjInterceptor;

import example.netty.NettyExampleApplication;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Jobs 1-6 of the Netty web framework, through the example app on a free port.
 */
class NettyRoutingJobsTest {

    /**
     * Written by the interceptor on server threads and read on the test thread, hence a
     * thread-safe list.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    private static ConfigurableApplicationContext context;

    private static String base;

    /**
     * A single client per test instance serves every request made by send.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // As NettyExampleApplication.run, plus an interceptor that records its calls and an ordered advice.
        context = new SpringApplicationBuilder(NettyExampleApplication.class, RecordingInterceptor.class, OrderedAdvice.class)
                .main(NettyExampleApplication.class)
                .web(WebApplicationType.NONE)
                .properties("spring.config.name=netty-example")
                .run("--server.port=" + port);
        // base has no trailing slash, and every path passed to send begins with one.
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void requestParamsAnswerJsonAndPrimitiveResultsAnswerText() throws Exception {
        // A result object is answered as JSON, while sum's number result is answered as bare text.
        HttpResponse<String> hello = send("GET", "/demo/hello?n=Ann", null, null);
        assertThat(hello.statusCode()).isEqualTo(200);
        assertThat(hello.headers().firstValue("Content-Type")).hasValue("application/json");
        assertThat(hello.body()).isEqualTo("{\"greeting\":\"hello Ann\",\"times\":1}");
        assertThat(send("GET", "/demo/sum?a=3&b=4", null, null).body()).isEqualTo("7");
        // n=a=b checks that the query value is split only at its first equals sign.
        assertThat(send("GET", "/demo/hello?n=a=b", null, null).body()).contains("\"hello a=b\"");
    }

    @Test
    void missingOrUnconvertibleIntParameterReachesTheExceptionChain() throws Exception {
        // A missing int and an unconvertible int both reach the exception chain and give 400, each
        // with its own message.
        HttpResponse<String> missing = send("GET", "/demo/sum?b=4", null, null);
        assertThat(missing.statusCode()).isEqualTo(400);
        assertThat(missing.body()).contains("missing required parameter a");
        HttpResponse<String> wrong = send("GET", "/demo/sum?a=x", null, null);
        assertThat(wrong.statusCode()).isEqualTo(400);
        assertThat(wrong.body()).contains("can not convert parameter a");
    }

    @Test
    void requestBodyIsBoundAndValidated() throws Exception {
        HttpResponse<String> ok = send("POST", "/demo/users", "{\"name\":\"Ann\",\"age\":30}", null);
        assertThat(ok.body()).isEqualTo("{\"name\":\"Ann\",\"age\":30}");
        // An age of -1 fails validation, and the message begins with the field name age.
        HttpResponse<String> invalid = send("POST", "/demo/users", "{\"name\":\"Ann\",\"age\":-1}", null);
        assertThat(invalid.statusCode()).isEqualTo(400);
        assertThat(invalid.body()).startsWith("{\"code\":400,\"message\":\"age:");
    }

    @Test
    void plainObjectIsFilledFromQueryAndRequestAndResponseAreHandedIn() throws Exception {
        // other=1 has no matching field and is ignored; page=x cannot be bound to page and gives
        // 400.
        HttpResponse<String> found = send("GET", "/demo/search?keyword=netty&page=2&other=1", null, null);
        assertThat(found.body()).isEqualTo("{\"keyword\":\"netty\",\"page\":2}");
        // The header shows the handler received both the request path and the response object.
        assertThat(found.headers().firstValue("X-Search-Path")).hasValue("/demo/search");
        HttpResponse<String> wrongType = send("GET", "/demo/search?page=x", null, null);
        assertThat(wrongType.statusCode()).isEqualTo(400);
        assertThat(wrongType.body()).contains("can not bind request parameters");
    }

    @Test
    void routesByClassAndMethodMappings() throws Exception {
        assertThat(send("GET", "/demo/items", null, null).body()).isEqualTo("all items");
        assertThat(send("POST", "/demo/items", null, null).body()).isEqualTo("item added");
        // DELETE has no mapping, and a path without the /demo class prefix does not exist, so both
        // give 404.
        assertThat(send("DELETE", "/demo/items", null, null).statusCode()).isEqualTo(404);
        assertThat(send("GET", "/items", null, null).statusCode()).isEqualTo(404);
        assertThat(send("GET", "/demo/items/7", null, null).body()).isEqualTo("item 7");
        // special resolves to its own mapping rather than to the path-variable form that answers
        // "item 7".
        assertThat(send("GET", "/demo/items/special", null, null).body()).isEqualTo("special item");
        // A handler under /page answers 200 with an HTML content type and an empty body.
        HttpResponse<String> page = send("GET", "/page/ping", null, null);
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.headers().firstValue("Content-Type")).hasValue("text/html; charset=utf-8");
        assertThat(page.body()).isEmpty();
    }

    @Test
    void adviceAnswersItsJsonAndOtherExceptionsAnswer500() throws Exception {
        // kind=arg is turned by an advice into a 400 JSON body, while kind=other is not handled
        // and falls back to 500.
        HttpResponse<String> advised = send("GET", "/demo/fail?kind=arg", null, null);
        assertThat(advised.statusCode()).isEqualTo(400);
        assertThat(advised.body()).isEqualTo("{\"code\":400,\"message\":\"unknown kind\"}");
        assertThat(send("GET", "/demo/fail?kind=other", null, null).statusCode()).isEqualTo(500);
        // ExampleControllerAdvice handles it too, but OrderedAdvice comes first by its order
        assertThat(send("GET", "/ordered/fail", null, null).body()).isEqualTo("\"ordered advice\"");
    }

    @Test
    void interceptorsRunAroundTheHandlerAndOneCanEndTheRequest() throws Exception {
        calls.clear();
        // RecordingInterceptor returns false from applyPreHandle, yet post and after still follow,
        // so false from it does not end the request; the header shows another interceptor's post
        // step ran as well.
        HttpResponse<String> hello = send("GET", "/demo/hello?n=x", null, null);
        assertThat(hello.headers().firstValue("X-Example-Interceptor")).hasValue("post");
        awaitCalls(3);
        assertThat(calls).containsExactly("pre /demo/hello", "post", "after null");

        calls.clear();
        // When the handler throws, post is skipped and afterCompletion receives the exception.
        send("GET", "/demo/fail?kind=other", null, null);
        awaitCalls(2);
        assertThat(calls).containsExactly("pre /demo/fail", "after IllegalStateException");

        // Without a token the request is ended with 401, and with X-Token set to secret the same
        // path answers.
        HttpResponse<String> blocked = send("GET", "/demo/admin/stats", null, null);
        assertThat(blocked.statusCode()).isEqualTo(401);
        assertThat(blocked.body()).isEqualTo("token required");
        assertThat(send("GET", "/demo/admin/stats", null, "secret").body()).isEqualTo("stats");
    }

    /**
     * A JSON body also sets the Content-Type header, and a token goes into X-Token.
     */
    private HttpResponse<String> send(String method, String path, String json, String token) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        if (token != null) {
            builder.header("X-Token", token);
        }
        return client.send(builder.build(), BodyHandlers.ofString());
    }

    /**
     * afterCompletion runs after the answer is flushed, so it may land just after the client has it.
     */
    private static void awaitCalls(int count) throws InterruptedException {
        // Waits at most 200 * 10 ms = 2 s and returns quietly on timeout, leaving the assertion
        // that follows to report any shortfall.
        for (int i = 0; i < 200 && calls.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * As both controller and advice it maps /ordered/fail and handles the NumberFormatException
     * that handler throws, and HIGHEST_PRECEDENCE puts it ahead of the example app's advice.
     */
    @RestController
    @ControllerAdvice
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class OrderedAdvice {
        @GetMapping("/ordered/fail")
        public String fail() {
            throw new NumberFormatException("for the ordered advice");
        }

        @ExceptionHandler(NumberFormatException.class)
        public String ordered(Exception e) {
            // The String result is answered as JSON text, which is why the test sees a quoted
            // body.
            return "ordered advice";
        }
    }

    public static class RecordingInterceptor implements KjjInterceptor {
        @Override
        public boolean applyPreHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler) {
            // Answers false for every request; the test shows the handler still runs.
            calls.add("pre " + request.getRequestURI());
            return false;
        }

        @Override
        public void applyPostHandle(KjjHttpRequest request, KjjHttpResponse response, Object handler, Object result) {
            calls.add("post");
        }

        @Override
        public void afterCompletion(KjjHttpRequest request, KjjHttpResponse response, Object handler, Exception ex) {
            // Records the simple class name of the exception, or null when there is none.
            calls.add("after " + (ex == null ? null : ex.getClass().getSimpleName()));
        }
    }
}
