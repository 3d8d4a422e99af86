/*
 * Runs an HTTP server on netty, bound to the configured port, with boss and work event-loop groups
 * sized from the properties. Every accepted channel gets a pipeline that decodes HTTP, aggregates
 * each request into one full message of at most 10 MB, supports chunked writes and passes the
 * request to its own KjjChannelInboundHandler, which shares the dispatcher and exception chain.
 * start creates the groups and binds synchronously. stop closes the server channel and then the
 * groups, and start also calls it when binding fails. isRunning depends only on the server
 * channel.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

import cn.com.talrevex.kjy.base.customweb.web.handler.DispatcherHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.exception.ExceptionChain;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * netty http server: started once the context has refreshed, stopped when it closes.
 */
public class CustomNettyServer implements SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(CustomNettyServer.class);

    /**
     * 聚合后请求体的最大字节数
     */
    private static final int MAX_CONTENT_LENGTH = 10 * 1024 * 1024;

    private final NettyServerConfigurationProperties properties;

    private final DispatcherHandler dispatcherHandler;

    private final ExceptionChain exceptionChain;

    /**
     * Created in start and reset in stop. Whenever bossGroup is non-null, workGroup is too, and
     * stop relies on this.
     */
    private EventLoopGroup bossGroup;

    private EventLoopGroup workGroup;

    /**
     * Non-null only between a successful bind and stop. isRunning reports exactly this.
     */
    private Channel serverChannel;

    public CustomNettyServer(NettyServerConfigurationProperties properties, DispatcherHandler dispatcherHandler,
                             ExceptionChain exceptionChain) {
        this.properties = properties;
        this.dispatcherHandler = dispatcherHandler;
        this.exceptionChain = exceptionChain;
    }

    @Override
    public void start() {
        // A thread count of 0 from the properties makes netty pick its default count.
        bossGroup = new NioEventLoopGroup(properties.getBossThread(), new DefaultThreadFactory("netty-boss"));
        // KjjAccessLogFilter checks that work threads' names begin with "netty"
        workGroup = new NioEventLoopGroup(properties.getWorkThread(), new DefaultThreadFactory("netty-work"));
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    // Runs once per accepted connection. The aggregator answers a body over
                    // MAX_CONTENT_LENGTH itself, so such a request never reaches the inbound
                    // handler.
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // KjjChannelInboundHandler is not sharable, so each channel gets its own
                        ch.pipeline()
                                .addLast(NettyConstant.HTTP_CODE, new HttpServerCodec())
                                .addLast(NettyConstant.AGGREGATOR, new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                                .addLast(NettyConstant.CHUNKED_WRITE, new ChunkedWriteHandler())
                                .addLast(new KjjChannelInboundHandler(dispatcherHandler, exceptionChain));
                    }
                });
        try {
            // sync() blocks until the bind completes and rethrows its failure, such as a port
            // already in use.
            serverChannel = bootstrap.bind(properties.getPort()).sync().channel();
        } catch (Exception e) {
            // Releases the groups created above so a failed start leaves no threads running.
            // serverChannel is still null here, so only the groups are shut down.
            stop();
            throw new IllegalStateException("netty server can not start on port " + properties.getPort(), e);
        }
        log.info("netty server started on port {}", properties.getPort());
    }

    @Override
    public void stop() {
        // Closing the server channel first stops new connections being accepted while the groups
        // shut down.
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
        }
        if (bossGroup != null) {
            // both groups wait out their quiet period at the same time
            bossGroup.shutdownGracefully();
            // Blocks until the work group has terminated, then until the boss group has.
            workGroup.shutdownGracefully().syncUninterruptibly();
            bossGroup.terminationFuture().syncUninterruptibly();
            // Clearing both fields makes a second stop call do nothing.
            bossGroup = null;
            workGroup = null;
            log.info("netty server stopped on port {}", properties.getPort());
        }
    }

    @Override
    public boolean isRunning() {
        // After a failed start this stays false, because serverChannel was never assigned.
        return serverChannel != null;
    }
}
