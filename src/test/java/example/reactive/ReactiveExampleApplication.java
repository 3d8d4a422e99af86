package example.reactive;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * WebFlux example: encoded ids come in through an @IdDecode query parameter and an @IdDecode JSON body.
 */
@SpringBootApplication
public class ReactiveExampleApplication {

    public static void main(String[] args) {
        new SpringApplicationBuilder(ReactiveExampleApplication.class).web(WebApplicationType.REACTIVE).run(args);
    }
}
