// Stand-in for the company autoconfigure library's CatUtils (not served by any registry):
// hands on to the served cat-client.
package cn.com.belrezo.ext.autoconfigure.core.utils;

import com.dianping.cat.Cat;

public final class CatUtils {

    private CatUtils() {
    }

    public static boolean isCatEnabled() {
        return Cat.isInitialized();
    }
}
