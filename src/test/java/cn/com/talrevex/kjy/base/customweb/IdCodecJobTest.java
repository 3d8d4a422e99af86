/*
 * Boots the Netty example app on a free port and checks ids over HTTP. /ids/view returns id 7 in
 * encoded form with a null parentId. /ids/decode turns encoded text back into 7 and 8 for a single
 * value, an array, a list and a set, and it answers 400 for text that is not an encoded id.
 */
package cn.com.talrevex.kjy.base.customweb;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdCodec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import example.netty.NettyExampleApplication;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Job 1 of issue 4: ids leave the Netty example app encoded and come back decoded.
 */
class IdCodecJobTest {

    @Test
    void encodedIdsRoundTripAndInvalidTextIsRefused() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a free port number to hand to the app.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // No Spring web server is started; the requests below reach the app on the port passed as
        // server.port.
        try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(NettyExampleApplication.class)
                .web(WebApplicationType.NONE).run("--server.port=" + port, "--spring.application.name=id-test")) {
            String base = "http://127.0.0.1:" + port + "/ids/";
            JsonNode view = new ObjectMapper().readTree(get(base + "view?id=7").body());
            assertThat(view.get("parentId").isNull()).isTrue();
            String a = view.get("id").asText();
            // ab joins the encoded 7 and the encoded 8 with a comma; the set also gets a repeated
            // at the end, and its decoded form still lists 7 only once.
            String ab = a + "," + IdCodec.encode(8L);
            assertThat(a).isNotEqualTo("7");
            HttpResponse<String> decoded = get(base + "decode?id=" + a + "&array=" + ab + "&list=" + ab + "&set=" + ab + "," + a);
            assertThat(decoded.body()).isEqualTo("id=7 array=[7, 8] list=[7, 8] set=[7, 8]");
            assertThat(get(base + "decode?id=notAnId").statusCode()).isEqualTo(400);
        }
    }

    private static HttpResponse<String> get(String uri) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).build(), BodyHandlers.ofString());
    }
}
