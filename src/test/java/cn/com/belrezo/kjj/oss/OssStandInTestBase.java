/*
 * Shares one local OSS server and one Spring context among the tests of each subclass. @BeforeAll
 * starts the server on a free port, boots the example app with its endpoints pointed at that
 * server and fetches the three OssTemplate beans. @AfterAll closes the context and then stops the
 * server. The read helper downloads a whole object through any of the templates.
 */
package cn.com.belrezo.kjj.oss;

import cn.com.belrezo.kjj.oss.template.OssTemplate;

import example.oss.OssExampleApp;
import standin.oss.LocalOssServer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the OSS stand-in on a free port and the example app against it, plus a public entry
 * "cdn" with a CDN domain.
 */
abstract class OssStandInTestBase {

    static LocalOssServer server;
    static ConfigurableApplicationContext context;
    static OssTemplate pub;
    static OssTemplate priv;
    static OssTemplate cdn;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the server pick a free port, and getPort returns the port it picked.
        server = new LocalOssServer(0);
        String endPoint = "http://127.0.0.1:" + server.getPort();
        // No web server is started; these properties point both the default entry and the cdn
        // entry at the local server, and the tests build their expected URLs from the same
        // endpoint.
        context = new SpringApplicationBuilder(OssExampleApp.class).web(WebApplicationType.NONE).run(
                "--oss.end-point=" + endPoint, "--apollo.oss.cdn.end-point=" + endPoint,
                "--apollo.oss.cdn.bucket-name=cdn-bucket", "--apollo.oss.cdn.access-id=id",
                "--apollo.oss.cdn.access-key=key", "--apollo.oss.cdn.cdn-domain=https://cdn.example.com");
        pub = context.getBean("pub", OssTemplate.class);
        priv = context.getBean("priv", OssTemplate.class);
        cdn = context.getBean("cdn", OssTemplate.class);
    }

    @AfterAll
    static void stop() throws IOException {
        // The context is closed first, so its beans shut down while the server is still reachable.
        context.close();
        server.stop();
    }

    static byte[] read(OssTemplate template, String key) {
        // The content is read inside the downloadStream callback, and an IOException is wrapped in
        // UncheckedIOException so the lambda throws only unchecked exceptions.
        return template.downloadStream(key, object -> {
            try {
                return object.getObjectContent().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
