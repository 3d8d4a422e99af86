/*
 * WebFlux argument resolver for handler parameters annotated with IdDecode. It reads the first
 * query value under the parameter's name and decodes it through IdCodec, into a list or a single
 * id depending on the parameter type.
 */
package cn.com.talrevex.kjy.base.reactive.convert;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;

import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Resolves IdDecode handler parameters from the query parameter of the same name: a Long, or a
 * list of Long separated by DefaultConstant.DEFAULT_SEPARATION.
 */
public class IdArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(IdDecode.class);
    }

    @Override
    public Mono<Object> resolveArgument(MethodParameter parameter, BindingContext bindingContext, ServerWebExchange exchange) {
        // Only the query string is read; a missing parameter gives a null value, which is handed
        // to IdCodec as is.
        String value = exchange.getRequest().getQueryParams().getFirst(parameter.getParameterName());
        // Any List type takes the list path; every other type, Set included, is decoded as a
        // single id.
        if (List.class.isAssignableFrom(parameter.getParameterType())) {
            // fromSupplier defers decoding until subscription, so a decode exception becomes an
            // error signal and a null result completes the Mono empty.
            return Mono.fromSupplier(() -> IdCodec.decodeList(value));
        }
        return Mono.fromSupplier(() -> IdCodec.decode(value));
    }
}
