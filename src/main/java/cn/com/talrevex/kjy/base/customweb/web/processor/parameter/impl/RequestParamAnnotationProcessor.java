/*
 * Copies the name and default value from a parameter's @RequestParam annotation onto its
 * ParameterBean, each only when non-blank; parameters without the annotation are left as they are.
 */
package cn.com.talrevex.kjy.base.customweb.web.processor.parameter.impl;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.ParameterPostProcessor;

import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;

public class RequestParamAnnotationProcessor implements ParameterPostProcessor {
    @Override
    public void postProcessorParameter(ParameterBean parameterBean, Class<?> handlerBeanClass, Method method) {
        RequestParam parameterAnnotation = parameterBean.getMethodParameter().getParameterAnnotation(RequestParam.class);
        if (Objects.isNull(parameterAnnotation)) {
            return;
        }
        // 处理 默认值
        String defaultValue = parameterAnnotation.defaultValue();
        String name = parameterAnnotation.value();
        // With one argument isNoneBlank acts like isNotBlank, so a blank value keeps the bean's
        // existing name.
        if (StringUtils.isNoneBlank(name)) {
            parameterBean.setName(name);
        }
        // ValueConstants.DEFAULT_NONE is the annotation's marker for no default, so
        // @RequestParam("id") leaves the default unset while @RequestParam(value = "page",
        // defaultValue = "1") sets it to 1.
        if (StringUtils.isNoneBlank(defaultValue) && !ValueConstants.DEFAULT_NONE.equals(defaultValue)) {
            parameterBean.setDefaultValue(defaultValue);
        }
    }
}
