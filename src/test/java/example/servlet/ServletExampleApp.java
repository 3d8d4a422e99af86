package example.servlet;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A servlet (Tomcat) app: every GET and POST gets one JSON line on the talrevex_access_log logger,
 * written to logs/access.log (the system property access.log.file moves it) and, by default, also
 * to the application log.
 */
@SpringBootApplication
@RestController
public class ServletExampleApp {

    public static void main(String[] args) {
        new SpringApplicationBuilder(ServletExampleApp.class)
                .web(WebApplicationType.SERVLET)
                .properties("spring.application.name=servlet-example")
                .run(args);
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        return "hello " + name;
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body) {
        return body;
    }
}
