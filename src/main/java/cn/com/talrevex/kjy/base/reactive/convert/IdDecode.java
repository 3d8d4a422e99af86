/*
 * Runtime marker read by reflection in HttpReader: on a class it selects that reader, and on a
 * field it asks for the field's ids to be decoded.
 */
package cn.com.talrevex.kjy.base.reactive.convert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IdDecode {

    /***当field为array或者Collection才有意义，代表Collection的泛型**/
    Class type() default Object.class;
}
