package cn.com.talrevex.kjy.base.customweb.web.adaptor;

import cn.com.talrevex.kjy.base.customweb.util.StopWatchUtil;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.talrevex.kjy.base.customweb.web.bean.ParameterBean;
import cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller.ControllerMappingHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StopWatch;

/**
 * controller method 的适配器：解析参数、调用方法、写出结果
 *
 *
 */
public class RequestHandlerMappingAdaptor extends ApplicationObjectSupport {

    /**
     * Each parameter is resolved by the resolver ParamResolverProcessor chose for it, then the
     * method is invoked on the bean named by the handler. An exception thrown by the controller is
     * rethrown as it is, not wrapped in InvocationTargetException.
     */
    public Object handler(Object handler, KjjHttpRequest request, KjjHttpResponse response) throws Throwable {
        ControllerMappingHandler mappingHandler = (ControllerMappingHandler) handler;
        StopWatch stopWatch = StopWatchUtil.getAndStart();
        List<ParameterBean> paramList = mappingHandler.getParamList();
        Object[] args = new Object[paramList.size()];
        for (int i = 0; i < args.length; i++) {
            ParameterBean parameterBean = paramList.get(i);
            args[i] = parameterBean.getArgsResolver().doResolver(parameterBean, request, response);
        }
        StopWatchUtil.stop(StopWatchUtil.Key.ARGS, request, stopWatch);

        Object bean = obtainApplicationContext().getBean(mappingHandler.getHandler());
        Method method = mappingHandler.getHandlerMethod();
        ReflectionUtils.makeAccessible(method);
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Nothing is written once the handler called startAsync; the KjjContext answers later.
     */
    public void handlerResult(Object result, KjjHttpRequest request, KjjHttpResponse response, Object handler) throws Throwable {
        if (!request.isSync()) {
            return;
        }
        ((ControllerMappingHandler) handler).getResponseHandler().write(result, request, response);
    }
}
