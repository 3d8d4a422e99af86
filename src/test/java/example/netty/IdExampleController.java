package example.netty;

import cn.com.talrevex.kjy.base.customweb.web.codec.IdEncode;
import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Ids leave encoded through @IdEncode and come back as text that @IdDecode turns into Long again.
 */
@RestController
@RequestMapping("/ids")
public class IdExampleController {

    /**
     * GET /ids/view?id=7 answers {"id":"PE","parentId":null}: the plain number 7 is read as a
     * number, the @IdEncode fields are written encoded and a null one stays null.
     */
    @GetMapping("/view")
    public IdView view(Long id, Long parentId) {
        return new IdView(id, parentId);
    }

    /**
     * GET /ids/decode?id=PE&amp;array=KB,V3&amp;list=KB,V3&amp;set=KB,V3 answers
     * "id=7 array=[1, 2] list=[1, 2] set=[1, 2]". Several ids are separated by commas; text that
     * is not an encoded id raises ArgResolverException, answered 400 by ExampleControllerAdvice.
     */
    @GetMapping("/decode")
    public String decode(@IdDecode Long id, @IdDecode Long[] array, @IdDecode List<Long> list, @IdDecode Set<Long> set) {
        return "id=" + id + " array=" + Arrays.toString(array) + " list=" + list + " set=" + set;
    }

    @Data
    @AllArgsConstructor
    public static class IdView {
        @IdEncode
        private Long id;

        @IdEncode
        private Long parentId;
    }
}
