package example.reactive;

import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
public class IdController {

    /**
     * GET /id?id=PE&amp;ids=KB,V3 answers "id=7 ids=[1, 2]"; ids are separated by commas.
     */
    @GetMapping("/id")
    public Mono<String> id(@IdDecode Long id, @IdDecode List<Long> ids) {
        return Mono.just("id=" + id + " ids=" + ids);
    }

    /**
     * POST /body with {"id":"PE","ids":["KB","V3"],"owner":{"id":"KB"}} answers
     * {"id":7,"ids":[1,2],"owner":{"id":1},"name":null}. A text that is not an encoded id answers 500.
     */
    @PostMapping("/body")
    public Mono<IdBody> body(@RequestBody IdBody body) {
        return Mono.just(body);
    }
}
