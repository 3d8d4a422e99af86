package cn.com.talrevex.kjy.base.customweb.web.bean;

import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;

import com.fasterxml.jackson.databind.JavaType;

import lombok.Data;
import org.springframework.core.MethodParameter;

/**
 * 方法参数描述，启动时构建，请求时由 argsResolver 解析出参数值
 */
@Data
public class ParameterBean {

    private Class<?> type;

    /**
     * The query parameter name; @RequestParam value() replaces the reflected name.
     */
    private String name;

    private boolean primitive;

    private MethodParameter methodParameter;

    /**
     * Only set when @RequestParam declares a default, otherwise null.
     */
    private String defaultValue;

    /**
     * Cached by RequestBodyParamResolver.prepareResolver.
     */
    private JavaType javaType;

    /**
     * The first resolver whose canRead accepted this parameter, chosen by ParamResolverProcessor.
     */
    private ArgsResolver argsResolver;
}
