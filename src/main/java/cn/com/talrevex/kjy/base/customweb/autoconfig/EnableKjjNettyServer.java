package cn.com.talrevex.kjy.base.customweb.autoconfig;

import cn.com.talrevex.kjy.base.customweb.sever.NettyServerConfigurationProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * 启动注解
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableConfigurationProperties({NettyServerConfigurationProperties.class})
public @interface EnableKjjNettyServer {
}
