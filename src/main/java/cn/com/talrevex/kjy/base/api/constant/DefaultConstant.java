/*
 * Holds shared default string constants; the private constructor keeps other classes from creating
 * instances.
 */
package cn.com.talrevex.kjy.base.api.constant;

/**
 * 默认的 一些常量值
 */
public class DefaultConstant {

    private DefaultConstant() {
    }


    /**
     * Comma used as the default separator.
     */
    public static final String DEFAULT_SEPARATION = ",";

    //星号
    public static final String ASTERISK = "*";
}
