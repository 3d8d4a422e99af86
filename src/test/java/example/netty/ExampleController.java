package example.netty;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example controller: every path starts with the class-level "/demo". Results are written as JSON;
 * a number or String result is written as plain text by the conversion service.
 */
@RestController
@RequestMapping("/demo")
public class ExampleController {

    /**
     * GET /demo/hello?n=Ann&amp;times=2. The query parameter "n" is renamed to name; times
     * defaults to 1.
     */
    @GetMapping("/hello")
    public Map<String, Object> hello(@RequestParam("n") String name,
                                     @RequestParam(value = "times", defaultValue = "1") int times) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("greeting", "hello " + name);
        result.put("times", times);
        return result;
    }

    /**
     * GET /demo/sum?a=1 answers "11". A missing or non-numeric "a" raises ArgResolverException.
     */
    @GetMapping("/sum")
    public int sum(@RequestParam("a") int a, @RequestParam(value = "b", defaultValue = "10") int b) {
        return a + b;
    }

    /**
     * POST /demo/users with a JSON body. The body is validated before this method runs; a violation
     * goes to ExampleControllerAdvice.
     */
    @PostMapping("/users")
    public User createUser(@RequestBody User user) {
        return user;
    }

    /**
     * GET /demo/search?keyword=netty&amp;page=2. A plain object parameter is filled from the query
     * parameters of its field names; the request and response can be taken as they are.
     */
    @GetMapping("/search")
    public Map<String, Object> search(SearchQuery query, KjjHttpRequest request, KjjHttpResponse response) {
        response.getResponse().headers().set("X-Search-Path", request.getRequestURI());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("keyword", query.getKeyword());
        result.put("page", query.getPage());
        return result;
    }

    /**
     * The same path with different methods; any other method answers 404.
     */
    @RequestMapping(value = "/items", method = RequestMethod.GET)
    public String listItems() {
        return "all items";
    }

    @RequestMapping(value = "/items", method = RequestMethod.POST)
    public String addItem() {
        return "item added";
    }

    /**
     * GET /demo/items/7. The more specific "/items/special" below wins over this pattern.
     */
    @GetMapping("/items/*")
    public String item(KjjHttpRequest request) {
        String path = request.getRequestURI();
        return "item " + path.substring(path.lastIndexOf('/') + 1);
    }

    @GetMapping("/items/special")
    public String specialItem() {
        return "special item";
    }

    /**
     * Guarded by ExampleInterceptor: without the header "X-Token: secret" the interceptor answers
     * 401 itself and this method is not called.
     */
    @GetMapping("/admin/stats")
    public String adminStats() {
        return "stats";
    }

    /**
     * GET /demo/fail?kind=arg is answered by ExampleControllerAdvice; any other kind answers 500.
     */
    @GetMapping("/fail")
    public String fail(@RequestParam("kind") String kind) {
        if ("arg".equals(kind)) {
            throw new IllegalArgumentException("unknown kind");
        }
        throw new IllegalStateException("failed on purpose");
    }

    @Data
    public static class User {
        @NotBlank
        private String name;

        @Min(0)
        private int age;
    }

    @Data
    public static class SearchQuery {
        private String keyword;

        private int page = 1;
    }
}
