/*
 * Mutable collector for the fields of a ControllerMappingHandler, with getters and setters
 * generated by Lombok @Data. create fills in the class and the method; callers set the remaining
 * fields, and build copies their current values into a new ControllerMappingHandler.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bean.RequestTypeEnum;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;

import java.lang.reflect.Method;
import java.util.List;

import lombok.Data;

/**
 * controller mapping handler 的builder
 *
 *
 */
@Data
public class ControllerMappingHandlerBuilder {

    private Class<?> handlerClass;

    private Method handlerMethod;

    private String handler;

    private List<ParameterBean> paramList;

    private RequestTypeEnum requestType;

    private RequestMappingInfo requestMappingInfo;

    private Class<?> returnType;

    private Object handlerObject;

    private ResponseHandler responseHandler;

    public ControllerMappingHandler build(){
        // The argument order follows the constructor, with handler before handlerMethod. Each call
        // makes a new instance that shares the same list and objects.
        return new ControllerMappingHandler(handlerClass,handler,handlerMethod,paramList,requestType,requestMappingInfo,returnType,handlerObject,responseHandler);
    }

    /**
     * All fields other than the class and the method stay null until their setters are called.
     */
    public static ControllerMappingHandlerBuilder create(Class<?> handlerBeanClass, Method method){
        ControllerMappingHandlerBuilder controllerMappingHandlerBuilder =new ControllerMappingHandlerBuilder();
        controllerMappingHandlerBuilder.setHandlerMethod(method);
        controllerMappingHandlerBuilder.setHandlerClass(handlerBeanClass);
        return controllerMappingHandlerBuilder;
    }


}
