package cn.com.talrevex.kjy.base.customweb.web.handler.mapping;

import cn.com.talrevex.kjy.base.customweb.web.adaptor.RequestHandlerMappingAdaptor;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

/**
 * 出入参映射器
 *
 *
 */
public interface RequestMappingsRegister {


    /**
     * 查询具体的hanlder 比如controller method,静态资源的文件下文对象等
     * @param kjjHttpRequest http request 对象
     * @return 具体的handler对象
     */
    Object getHandler(KjjHttpRequest kjjHttpRequest);

    /**
     * 适应器，由于请求的handler 也是多样化的，需要对应的适应器返回。
     * @return 对应的适应器
     */
    RequestHandlerMappingAdaptor getAdaptor();


}
