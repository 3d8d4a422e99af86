/*
 * At startup, picks an ArgsResolver for each handler method parameter. It takes the first resolver
 * in the configured list whose canRead accepts the parameter. That resolver prepares itself for
 * the parameter and is stored on the ParameterBean for later requests.
 */
package cn.com.talrevex.kjy.base.customweb.web.processor.parameter.impl;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.ParameterPostProcessor;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * 为每个方法参数选定参数解析器
 */
public class ParamResolverProcessor implements ParameterPostProcessor {

    private final List<ArgsResolver> argsResolvers;

    /**
     * The list order is the priority: the first resolver that can read a parameter is chosen.
     */
    public ParamResolverProcessor(List<ArgsResolver> argsResolvers) {
        this.argsResolvers = argsResolvers;
    }

    /**
     * Fails startup with IllegalStateException when no resolver can read the parameter.
     */
    @Override
    public void postProcessorParameter(ParameterBean parameterBean, Class<?> handlerBeanClass, Method method) {
        // The ParameterBean carries only an index, so the reflective Parameter is looked up on the
        // method to give canRead the parameter's annotations and type. An index outside the
        // parameter array throws ArrayIndexOutOfBoundsException.
        Parameter parameter = method.getParameters()[parameterBean.getMethodParameter().getParameterIndex()];
        for (ArgsResolver argsResolver : argsResolvers) {
            if (argsResolver.canRead(parameter, handlerBeanClass, method)) {
                // prepareResolver runs only for the chosen resolver, before it is stored. The
                // return skips later resolvers even when they could also read the parameter.
                argsResolver.prepareResolver(parameterBean, handlerBeanClass, method);
                parameterBean.setArgsResolver(argsResolver);
                return;
            }
        }
        throw new IllegalStateException("no args resolver can read parameter " + parameter.getName()
                + " of type " + parameter.getType().getName() + " in method " + method);
    }
}
