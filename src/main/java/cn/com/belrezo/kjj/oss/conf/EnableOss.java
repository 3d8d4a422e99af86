/*
 * Annotation for a configuration class that imports OssAutoConfiguration and turns on binding of
 * OssProps, so both enter the context together; @Inherited lets subclasses of an annotated class
 * carry it as well.
 */
package cn.com.belrezo.kjj.oss.conf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(OssAutoConfiguration.class)
@EnableConfigurationProperties(OssProps.class)
public @interface EnableOss {
}
