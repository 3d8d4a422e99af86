// Stand-in for the company utility library's SecurityUtils (not served by any registry):
// hands on to commons-codec.
package cn.com.talrevex.wolf.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String encode2StringByMd5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
