/*
 * Runs the reactive example application on a random port, adds a test controller and a
 * header-setting WebFilter, and uses WebTestClient to check that encoded ids in query parameters
 * and JSON bodies are decoded to Long. It also checks that a Map field marked @IdDecode is
 * refused, that HttpReader releases the body buffer it reads, that a generic list body is left to
 * the default reader, and that /monitor paths answer before other filters run.
 */
package cn.com.talrevex.kjy.base.reactive;

import static cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.kjy.base.reactive.convert.HttpReader;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import example.reactive.IdBody;
import example.reactive.ReactiveExampleApplication;

import io.netty.buffer.UnpooledByteBufAllocator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.buffer.NettyDataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@SpringBootTest(classes = ReactiveExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.web-application-type=reactive")
@Import({ReactiveIdJobsTest.MapController.class, ReactiveIdJobsTest.SeenFilter.class})
class ReactiveIdJobsTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private HttpReader reader;

    @Test
    void queryParameterIdsAreDecoded() {
        // A single id and a comma-separated list of encoded ids; the answer shows the decoded
        // numbers 7 and [1, 2].
        client.get().uri("/id?id={id}&ids={ids}", encode(7L), encode(1L) + "," + encode(2L)).exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("id=7 ids=[1, 2]");
        // Text that is not an encoded id fails decoding, which answers with a 5xx status here.
        client.get().uri("/id?id=notAnId").exchange().expectStatus().is5xxServerError();
    }

    @Test
    void jsonBodyIdFieldsAreDecodedAndMapFieldIsRefused() {
        // Ids at the top level, in an array and in the nested owner object are all encoded; name
        // is plain text and must pass through unchanged.
        String json = "{\"id\":\"" + encode(3L) + "\",\"ids\":[\"" + encode(4L) + "\",\"" + encode(5L)
                + "\"],\"owner\":{\"id\":\"" + encode(6L) + "\"},\"name\":\"n\"}";
        client.post().uri("/body").header("Content-Type", "application/json").bodyValue(json).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.id").isEqualTo(3).jsonPath("$.ids[1]").isEqualTo(5)
                .jsonPath("$.owner.id").isEqualTo(6).jsonPath("$.name").isEqualTo("n");
        // MapBody marks its Map field with @IdDecode, which the reader refuses, so the request
        // ends with a 5xx status.
        client.post().uri("/map").header("Content-Type", "application/json").bodyValue("{\"map\":{}}").exchange()
                .expectStatus().is5xxServerError();
        // the joined body buffer is released once read
        NettyDataBuffer buffer = (NettyDataBuffer) new NettyDataBufferFactory(UnpooledByteBufAllocator.DEFAULT).wrap(json.getBytes(UTF_8));
        reader.readMono(ResolvableType.forClass(IdBody.class), MockServerHttpRequest.post("/body").body(Flux.just(buffer)),
                Collections.emptyMap()).block();
        // A reference count of zero after block shows the reader released the wrapped buffer.
        assertThat(buffer.getNativeBuffer().refCnt()).isZero();
        // a generic body is left to WebFlux's own JSON reader
        client.post().uri("/list").header("Content-Type", "application/json").bodyValue("[\"a\",\"b\"]").exchange()
                .expectStatus().isOk().expectBody().jsonPath("$[1]").isEqualTo("b");
    }

    @Test
    void monitorPathsAnswerOkBeforeOtherFilters() {
        // Each monitor path must answer "ok" without the X-Seen header, proving SeenFilter never
        // ran for it.
        for (String path : new String[]{"/monitor/check", "/monitor/stop", "/monitor/start"}) {
            client.get().uri(path).exchange().expectStatus().isOk()
                    .expectHeader().doesNotExist("X-Seen").expectBody(String.class).isEqualTo("ok");
        }
        // An ordinary request does get the header, so SeenFilter itself is active.
        client.get().uri("/id?id={id}", encode(1L)).exchange().expectHeader().valueEquals("X-Seen", "yes");
    }

    static class SeenFilter implements WebFilter {

        @Override
        public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
            // The header is added before the chain runs, so any response that passes through this
            // filter carries it.
            exchange.getResponse().getHeaders().add("X-Seen", "yes");
            return chain.filter(exchange);
        }
    }

    @RestController
    static class MapController {

        @PostMapping("/map")
        public MapBody map(@RequestBody MapBody body) {
            return body;
        }

        @PostMapping("/list")
        public List<String> list(@RequestBody List<String> body) {
            return body;
        }
    }

    // The class-level @IdDecode makes the reader handle this body, so the field-level one on the
    // Map is what triggers the refusal.
    @Data
    @IdDecode
    public static class MapBody {

        @IdDecode
        private Map<String, Object> map;
    }
}
