package cn.com.talrevex.kjy.base.customweb.web.codec;

import cn.com.talrevex.kjy.base.api.constant.DefaultConstant;
import cn.com.talrevex.kjy.base.customweb.exception.IllegalIdException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hashids.Hashids;

/**
 * id 编解码, 所有的 encoder 和 decoder 共用同一个 hashids 实例(同一个 salt)
 */
public class IdCodec {

    private static final Hashids HASHIDS = new Hashids("kjy-base");

    private IdCodec() {
    }

    public static String encode(Long id) {
        return HASHIDS.encode(id);
    }

    /**
     * Blank text decodes to null. Text that does not decode to exactly one id is refused.
     */
    public static Long decode(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        long[] ids = HASHIDS.decode(text.trim());
        if (ids.length != 1) {
            throw new IllegalIdException();
        }
        return ids[0];
    }

    /**
     * 多个 id 以 DefaultConstant.DEFAULT_SEPARATION 分隔, blank text decodes to null
     */
    public static List<Long> decodeList(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return Arrays.stream(StringUtils.split(text, DefaultConstant.DEFAULT_SEPARATION))
                .map(IdCodec::decode)
                .collect(Collectors.toList());
    }
}
