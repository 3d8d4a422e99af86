package example.netty;

import cn.com.talrevex.kjy.base.customweb.autoconfig.EnableKjjNettyServer;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Netty web framework example: @EnableKjjNettyServer starts the Netty HTTP server on server.port
 * (netty-example.properties, or --server.port=...) and routes to the controllers of this package.
 */
@SpringBootApplication
@EnableKjjNettyServer
public class NettyExampleApplication {

    /**
     * No servlet or reactive server: the Netty server answers. The settings are read from
     * netty-example.properties, so they stay out of other apps on the same classpath.
     */
    public static void main(String[] args) {
        new SpringApplicationBuilder(NettyExampleApplication.class)
                .web(WebApplicationType.NONE)
                .properties("spring.config.name=netty-example")
                .run(args);
    }
}
