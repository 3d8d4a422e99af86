package example.netty;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * A plain @Controller: its methods return Void, which answers an empty text/html page.
 */
@Controller
public class ExamplePageController {

    @GetMapping("/page/ping")
    public Void ping() {
        return null;
    }
}
