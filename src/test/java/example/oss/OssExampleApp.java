/*
 * Uploads two small objects when the app starts and logs what comes back. A text file goes up
 * through the "pub" template, and the string that call returns is logged as its URL. A note goes
 * up through the "priv" template, and the string that call returns is passed as the key to a
 * download, whose content is read back as UTF-8 text and logged. Both templates are injected by
 * bean name, so the context must hold beans registered under exactly those names.
 */
package example.oss;

import cn.com.belrezo.kjj.oss.conf.EnableOss;
import cn.com.belrezo.kjj.oss.template.OssTemplate;
import cn.com.belrezo.kjj.oss.template.metadata.ObjectMetadataHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.PropertySource;

/**
 * Object storage example: @EnableOss registers the templates "pub" and "priv" from
 * oss-example.properties. Start the OSS stand-in first, then this app with its address:
 * <pre>
 * java stubs/java/standin/oss/LocalOssServer.java 9000
 * mvn spring-boot:run -Dstart-class=example.oss.OssExampleApp -Dspring-boot.run.arguments=--oss.end-point=http://127.0.0.1:9000
 * </pre>
 * The public URL it logs can be fetched from the stand-in as is.
 */
@SpringBootConfiguration
@EnableOss
@PropertySource("classpath:example/oss/oss-example.properties")
public class OssExampleApp implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(OssExampleApp.class);

    /**
     * Injected by bean name rather than by type, because at least two OssTemplate beans exist and
     * a lookup by type alone could not choose between them.
     */
    @Resource(name = "pub")
    private OssTemplate pub;
    @Resource(name = "priv")
    private OssTemplate priv;

    public static void main(String[] args) {
        // No embedded web server is started, so all the work of this app happens in run.
        new SpringApplicationBuilder(OssExampleApp.class).web(WebApplicationType.NONE).run(args);
    }

    @Override
    public void run(String... args) {
        String url = pub.uploadString("hello from the public bucket", "example/hello.txt",
                ObjectMetadataHelper.create().setContentType("text/plain").getInstance());
        log.info("public object url: {}", url);

        String key = priv.uploadString("a private note", "example/note.txt",
                ObjectMetadataHelper.create().setAsDownloadFile("note.txt").getInstance());
        // The callback receives the downloaded object, and its return value becomes the result of
        // downloadStream, which is why content is a String here.
        String content = priv.downloadStream(key, object -> {
            try {
                return new String(object.getObjectContent().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so it is wrapped; it then
                // propagates out of run, and Spring Boot treats that as a failed startup.
                throw new UncheckedIOException(e);
            }
        });
        log.info("private object key: {} content: {}", key, content);
    }
}
