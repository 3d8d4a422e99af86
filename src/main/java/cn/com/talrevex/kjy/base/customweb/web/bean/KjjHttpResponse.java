package cn.com.talrevex.kjy.base.customweb.web.bean;

import cn.com.talrevex.kjy.base.customweb.exception.ResponseClosedException;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

/**
 * The answer is collected in one FullHttpResponse and sent once by flushAndClose. The methods are
 * synchronized because an async handler may answer from another thread than the netty worker.
 */
public class KjjHttpResponse {

    private final ChannelHandlerContext context;

    private final FullHttpResponse response;

    /**
     * Read while the request is still alive, since an async answer may come after netty released it.
     */
    private final boolean keepAlive;

    private volatile boolean closed;

    public KjjHttpResponse(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
	this.context = ctx;
	this.keepAlive = HttpUtil.isKeepAlive(fullHttpRequest);
	this.response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    }

    public synchronized void setContentType(String contentType) {
	response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
    }

    public synchronized void setStatus(HttpResponseStatus status) {
	response.setStatus(status);
    }

    public synchronized void write(String content) {
	if (closed) {
	    throw new ResponseClosedException();
	}
	response.content().writeBytes(content.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void flushAndClose() {
	if (closed) {
	    throw new ResponseClosedException();
	}
	closed = true;
	HttpUtil.setContentLength(response, response.content().readableBytes());
	if (keepAlive) {
	    response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
	    context.writeAndFlush(response);
	} else {
	    context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}
    }

    public boolean isClosed() {
	return closed;
    }

    /**
     * The status stays readable after the answer is sent, for the access log.
     */
    public FullHttpResponse getResponse() {
	return response;
    }
}
