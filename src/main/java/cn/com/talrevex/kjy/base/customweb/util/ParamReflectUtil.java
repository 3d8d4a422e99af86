/*
 * Treats a class as a simple value type when it is a Number subtype, a Java primitive or String,
 * so Integer counts but Boolean does not.
 */
package cn.com.talrevex.kjy.base.customweb.util;

import java.util.Objects;

public class ParamReflectUtil {

    public static boolean isPrimitive(Class<?> clazz) {
        return Number.class.isAssignableFrom(clazz) || clazz.isPrimitive() || Objects.equals(clazz, String.class);
    }


    public static void main (String[] args) {
        Class<Integer> integerClass = int.class;
        System.out.println(integerClass);
    }
}
