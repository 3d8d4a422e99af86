package cn.com.talrevex.kjy.base.customweb.web.processor.parameter;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;

import java.lang.reflect.Method;

/**
 * @Description : 对参数进行后处理
 */
public interface ParameterPostProcessor {

    /**
     * 对方法参数进行后处理
     *
     * @param parameterBean   参数对象
     * @param handlerBeanClass handler 类
     * @param method handler method
     */
    void postProcessorParameter(ParameterBean parameterBean, Class<?> handlerBeanClass, Method method);

}
