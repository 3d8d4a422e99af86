package cn.com.talrevex.kjy.base.reactive.config;

import cn.com.talrevex.kjy.base.reactive.convert.HttpReader;
import cn.com.talrevex.kjy.base.reactive.convert.IdArgumentResolver;

import javax.annotation.Resource;

import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer;

/**
 * This registers the id argument resolver and the HttpReader codec with WebFlux.
 */
public class ReactiveWebConfig implements WebFluxConfigurer {


    @Resource
    private IdArgumentResolver idArgumentResolver;

    @Resource
    private HttpReader httpReader;

    @Override
    public void configureArgumentResolvers(ArgumentResolverConfigurer configurer) {
        configurer.addCustomResolver(idArgumentResolver);
    }

    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        // HttpReader is added to the custom codecs, so the default codecs stay registered as well.
        configurer.customCodecs().register(httpReader);
    }

}
