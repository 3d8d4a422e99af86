/*
 * After injection, scans the context for @Controller beans and registers a
 * ControllerMappingHandler for each @RequestMapping method with ControllerMappingRegister. For
 * each handler it merges class-level and method-level mapping info under a root "/" path. It picks
 * the first ResponseHandler that accepts the method and records the handler bean name. Each
 * parameter becomes a ParameterBean passed through every ParameterPostProcessor in list order.
 */
package cn.com.talrevex.kjy.base.customweb.web.factory;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.ControllerMappingHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.ControllerMappingHandlerBuilder;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.ControllerMappingRegister;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.RequestMappingInfo;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.ParameterPostProcessor;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public class HandlerMappingBeanFactory extends ApplicationObjectSupport implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(HandlerMappingBeanFactory.class);
    /**
     * Field-injected, so it is already set when afterPropertiesSet runs init and every
     * registration uses it.
     */
    @Resource
    private ControllerMappingRegister controllerMappingRegister;

    /**
     * Applied in list order to every ParameterBean of every handler method.
     */
    private final List<ParameterPostProcessor> parameterPostProcessors;

    /**
     * Searched in list order; the first handler whose canWrite accepts a method serves that
     * method.
     */
    private final List<ResponseHandler> responseHandlers;

    public HandlerMappingBeanFactory(List<ParameterPostProcessor> parameterPostProcessors, List<ResponseHandler> responseHandlers) {
        this.parameterPostProcessors = parameterPostProcessors;
        this.responseHandlers = responseHandlers;
    }

    /**
     * Builds and registers in one step; handler is the bean name that init passes, not the bean
     * instance.
     */
    public void builderHandlerMappingAndRegister(Class<?> handlerClass, Method method, String handler, RequestMappingInfo requestMappingInfo) {
        ControllerMappingHandler controllerMappingHandler = buildOneHandlerMapping(handlerClass, method, handler, requestMappingInfo);
        controllerMappingRegister.registerHandler(controllerMappingHandler);
    }

    /**
     * 构建一个HandlerMapping（Jersy里面是一个Resource）
     */
    private ControllerMappingHandler buildOneHandlerMapping(Class<?> handlerBeanClass, Method handlerMappingMethod, String handler, RequestMappingInfo requestMappingInfo) {
        ControllerMappingHandlerBuilder controllerMappingHandlerBuilder = ControllerMappingHandlerBuilder.create(handlerBeanClass, handlerMappingMethod);
        controllerMappingHandlerBuilder.setRequestMappingInfo(requestMappingInfo);
        Class<?> returnType = handlerMappingMethod.getReturnType();
        controllerMappingHandlerBuilder.setReturnType(returnType);
        // Resolved once per mapping; a method that no ResponseHandler accepts throws
        // UnsupportedOperationException here, which aborts startup when the call comes from init.
        controllerMappingHandlerBuilder.setResponseHandler(getResponseHandler(handlerMappingMethod, returnType));
        controllerMappingHandlerBuilder.setHandler(handler);
        fillParameterList(handlerBeanClass, handlerMappingMethod, controllerMappingHandlerBuilder);
        return controllerMappingHandlerBuilder.build();
    }

    /**
     * 构建入参列表
     */
    private void fillParameterList(Class<?> handlerBeanClass, Method handlerMappingMethod, ControllerMappingHandlerBuilder controllerMappingHandlerBuilder) {
        Parameter[] parameters = handlerMappingMethod.getParameters();
        List<ParameterBean> parameterBeans = new ArrayList<>();

        // index follows declaration order, so the third parameter gets MethodParameter index 2,
        // matching getParameters().
        int index = 0;
        for (Parameter parameter : parameters) {
            ParameterBean parameterBean = new ParameterBean();
            Class<?> type = parameter.getType();
            parameterBean.setType(type);
            parameterBean.setName(parameter.getName());
            parameterBean.setPrimitive(type.isPrimitive());
            parameterBean.setMethodParameter(new MethodParameter(handlerMappingMethod, index++));
            // Post-processors run after type, name, primitiveness and MethodParameter are set, so
            // they can read all four.
            processorParameter(parameterBean, handlerBeanClass, handlerMappingMethod);
            parameterBeans.add(parameterBean);
        }

        controllerMappingHandlerBuilder.setParamList(parameterBeans);
    }

    private void processorParameter(ParameterBean parameterBean, Class<?> handlerBeanClass, Method method) {
        for (ParameterPostProcessor parameterPostProcessor : parameterPostProcessors) {
            parameterPostProcessor.postProcessorParameter(parameterBean, handlerBeanClass, method);
        }
    }

    private ResponseHandler getResponseHandler(Method method, Class<?> returnType) {
        for (ResponseHandler responseHandler : responseHandlers) {
            if (responseHandler.canWrite(method, returnType)) {
                return responseHandler;
            }
        }
        throw new UnsupportedOperationException("can not write this type " + returnType.getName() + "in method" + method.getName());
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        //构建所有HandlerMapping并注册
        init();
    }

    /**
     * 构建所有的HandlerMapping并注册
     */
    private void init() {
        // Asking for Object.class returns every bean name, so every bean is checked for
        // @Controller.
        String[] list = obtainApplicationContext().getBeanNamesForType(Object.class);

        for (String beanName : list) {
            Class<?> beanClass = obtainApplicationContext().getType(beanName);
            if (!Objects.isNull(beanClass) && AnnotatedElementUtils.hasAnnotation(beanClass, Controller.class)) {
                // Unwraps a CGLIB-generated subclass to the declared class, so method annotations
                // are read from user code and the handler records that class.
                Class<?> userType = ClassUtils.getUserClass(beanClass);

                // Keeps only methods with a direct or meta-annotated @RequestMapping, so
                // @GetMapping and similar shortcuts are included.
                MethodIntrospector.selectMethods(userType, (ReflectionUtils.MethodFilter) method ->
                        Objects.nonNull(AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class)))
                        .forEach(method -> {
                            RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                            // The class-level mapping is looked up on beanClass; merged lookup
                            // searches superclasses, so a proxy still yields its parent's mapping.
                            builderHandlerMappingAndRegister(userType, method, beanName, getMappingForMethod(beanClass, requestMapping));
                        });
            }
        }
    }

    private RequestMappingInfo getMappingForMethod(Class<?> beanClass, RequestMapping requestMapping) {
        RequestMappingInfo info = createRequestMappingInfo(requestMapping);
        if (info != null) {
            RequestMapping ctrlMapping = AnnotatedElementUtils.findMergedAnnotation(beanClass, RequestMapping.class);
            // A controller without its own @RequestMapping yields null here, and the method info
            // is then combined only with the root.
            RequestMappingInfo typeInfo = createRequestMappingInfo(ctrlMapping);
            if (typeInfo != null) {
                // The class info is the receiver and the method info the argument, so class /user
                // and method /list merge in that order.
                info = typeInfo.combine(info);
            }
            // Every mapping is finally combined onto a root paths("/") info, whether or not a
            // class-level mapping existed.
            info = RequestMappingInfo.paths("/").build().combine(info);
        }
        return info;
    }

    /**
     * 把spring的annotation属性转换为自定义requestMatchingInfo
     */
    protected RequestMappingInfo createRequestMappingInfo(RequestMapping requestMapping) {
        // Null in gives null out; getMappingForMethod treats that as having no class-level
        // mapping.
        if (Objects.isNull(requestMapping)){
            return null;
        }
        // Merged lookup resolves aliases, so a @GetMapping("/x") arrives here with path {"/x"} and
        // method {GET}.
        return RequestMappingInfo.paths(requestMapping.path())
                .methods(requestMapping.method())
                .mappingName(requestMapping.name())
                .build();
    }
}
