package example.reactive;

import cn.com.talrevex.kjy.base.reactive.convert.IdDecode;

import java.util.List;

import lombok.Data;

/**
 * A JSON body whose @IdDecode fields arrive encoded and are bound as Long ids.
 */
@Data
@IdDecode
public class IdBody {

    @IdDecode
    private Long id;

    @IdDecode(type = Long.class)
    private List<Long> ids;

    @IdDecode
    private Owner owner;

    private String name;

    @Data
    public static class Owner {

        @IdDecode
        private Long id;
    }
}
