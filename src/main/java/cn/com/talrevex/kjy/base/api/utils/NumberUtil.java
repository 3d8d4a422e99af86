/*
 * Static null-or-non-positive check for Integer. The null test runs first, so unboxing never sees
 * null.
 */
package cn.com.talrevex.kjy.base.api.utils;

/**
 * 数字工具类
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * 为null或小于等于0
     */
    public static boolean isNullOrLteZero(Integer number) {
        return number == null || number <= 0;
    }
}
