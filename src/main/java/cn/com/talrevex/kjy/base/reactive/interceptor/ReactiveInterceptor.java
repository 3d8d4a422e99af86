/*
 * Declares two callbacks that take the exchange and the resolved handler method; preHandle returns
 * an Object, afterHandle returns nothing.
 */
package cn.com.talrevex.kjy.base.reactive.interceptor;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.ServerWebExchange;

public interface ReactiveInterceptor {

   Object preHandle(ServerWebExchange exchange, HandlerMethod handler);

    void afterHandle(ServerWebExchange exchange, HandlerMethod handler);

}
