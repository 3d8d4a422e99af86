/*
 * Handles each aggregated HTTP request on a Netty channel by wrapping it in request and response
 * objects and passing them to the dispatcher. Any Throwable thrown during dispatch goes to the
 * exception chain. After that, a synchronous request whose response was left open gets a 503 "NO
 * RESPONSE" reply, so the client still receives an answer. The whole pass is timed under
 * StopWatchUtil key TOTAL. Channel-level errors are logged and close the channel.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class KjjChannelInboundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger log = LoggerFactory.getLogger(KjjChannelInboundHandler.class);

    private final DispatcherHandler dispatcherHandler;

    /**
     * Receives every Throwable from dispatch, Errors included, so they do not reach
     * exceptionCaught.
     */
    private final ExceptionChain exceptionChain;

    public KjjChannelInboundHandler(DispatcherHandler dispatcherHandler,
		ExceptionChain exceptionChain) {

	this.dispatcherHandler = dispatcherHandler;
	this.exceptionChain = exceptionChain;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest httpRequest) throws Exception {
	doReader(ctx, httpRequest);
    }

    private void doReader(ChannelHandlerContext ctx, FullHttpRequest httpRequest){
	// Started before the wrappers are built, so TOTAL also covers the body copy and cookie parsing
	// done in the KjjHttpRequest constructor.
	StopWatch stopWatch = StopWatchUtil.getAndStart();
	
	KjjHttpRequest request = new KjjHttpRequest(ctx, httpRequest);
	KjjHttpResponse response = new KjjHttpResponse(ctx, httpRequest);
	try {
	    dispatcherHandler.handler(request, response);
        } catch (Throwable e) {
		// Catching Throwable keeps the finally block's fallback and timing on the normal path,
		// even for Errors.
		exceptionChain.handlerException(request, response, e);
        }
        finally {
		// A failure in the fallback is logged and dropped, so the timing on the last step of the
		// finally block still runs and nothing propagates to exceptionCaught.
		try {
		    // Only synchronous requests are forced closed; startAsync clears sync, so an async
		    // handler may finish the response later without being overridden here.
		    if (request.isSync() && !response.isClosed()) {
			log.error("request where uri = {} is not closed right!", httpRequest.uri());
			response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
			response.setStatus(HttpResponseStatus.SERVICE_UNAVAILABLE);
			response.write("NO RESPONSE");
			response.flushAndClose();
		    }
		} catch (Exception e) {
		    log.error("request disaster tolerance has error! this must be joker!", e);
		}
	    // Recorded only when StopWatchUtil.filter accepts the request; with its default filter
	    // nothing is counted.
	    StopWatchUtil.stop(StopWatchUtil.Key.TOTAL, request, stopWatch);
	}
    }



    /**
     * These lifecycle overrides only delegate to the superclass, keeping Netty's default event
     * propagation.
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
	super.channelRegistered(ctx);
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
	super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
	super.channelActive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
	log.error("channel has exception = {}", ctx.channel(), cause);
	ctx.close();
    }
}
