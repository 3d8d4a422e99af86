/*
 * Holds what was resolved for one controller method mapping: the declaring class, the method, its
 * parameters, the request type, the mapping info, the return type, the target instance and the
 * ResponseHandler for its result. Instances come from ControllerMappingHandlerBuilder.build, which
 * passes its current field values unchecked, so any of them may be null. Every field is final
 * except handlerObject, which setHandlerObject can replace after construction.
 */
package cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller;

import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.bean.RequestTypeEnum;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.ResponseHandler;

import java.lang.reflect.Method;
import java.util.List;

/**
 * controller mapping
 *
 *
 */
public class ControllerMappingHandler {

    private final  Class<?> handlerClass;

    private final String handler;

    private final Method handlerMethod;

    private final List<ParameterBean> paramList;

    private final RequestTypeEnum requestType;

    private final RequestMappingInfo requestMappingInfo;

    private final Class<?> returnType;

    /**
     * The only mutable field: it holds the instance the method is called on, and it is null until
     * set when the builder had none.
     */
    private Object handlerObject;

    private final ResponseHandler responseHandler;

    public void setHandlerObject(Object handlerObject) {
        this.handlerObject = handlerObject;
    }

    public Class<?> getHandlerClass() {
        return handlerClass;
    }

    public String getHandler() {
        return handler;
    }

    public Method getHandlerMethod() {
        return handlerMethod;
    }

    public List<ParameterBean> getParamList() {
        return paramList;
    }

    public RequestTypeEnum getRequestType() {
        return requestType;
    }

    public RequestMappingInfo getRequestMappingInfo() {
        return requestMappingInfo;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Object getHandlerObject() {
        return handlerObject;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    /**
     * Stores each argument as given; paramList keeps the same list reference that the caller
     * passed.
     */
    public ControllerMappingHandler(Class<?> handlerClass, String handler,
                                    Method handlerMethod, List<ParameterBean> paramList,
                                    RequestTypeEnum requestType, RequestMappingInfo requestMappingInfo,
                                    Class<?> returnType, Object handlerObject, ResponseHandler responseHandler) {
        this.handlerClass = handlerClass;
        this.handler = handler;
        this.handlerMethod = handlerMethod;
        this.paramList = paramList;
        this.requestType = requestType;
        this.requestMappingInfo = requestMappingInfo;
        this.returnType = returnType;
        this.handlerObject = handlerObject;
        this.responseHandler = responseHandler;
    }
}
