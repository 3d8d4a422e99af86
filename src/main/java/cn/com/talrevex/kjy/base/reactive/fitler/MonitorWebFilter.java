/*
 * Runs before other web filters and answers three exact monitor paths itself, without calling the
 * chain, so those requests never reach a handler. Every other request goes on unchanged.
 */
package cn.com.talrevex.kjy.base.reactive.fitler;

import java.net.URI;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Answers the monitor check/stop/start paths directly with "ok".
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class MonitorWebFilter implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        URI uri = exchange.getRequest().getURI();
        // Matching is exact on the decoded path, so a trailing slash or a prefix does not match,
        // and any HTTP method is accepted.
        String requestPath = uri.getPath();
        if (requestPath.equals("/monitor/check")) {
            return writeMsg(exchange, "ok");
        }
        if (requestPath.equals("/monitor/stop")) {
            return writeMsg(exchange, "ok");
        }
        if (requestPath.equals("/monitor/start")) {
            return writeMsg(exchange, "ok");
        }
        return chain.filter(exchange);
    }

    private Mono<Void> writeMsg(ServerWebExchange exchange, String msg) {
        ServerHttpResponse response = exchange.getResponse();

        // getBytes uses the platform default charset, and no status or content type is set, so the
        // response keeps its defaults.
        DataBuffer buffer = response.bufferFactory().wrap(msg.getBytes());
        return response.writeWith(Mono.just(buffer));
    }
}
