/*
 * Wires custom request handling into Spring WebFlux when the application runs as a reactive web
 * app. @Import registers HttpReader, IdArgumentResolver and MonitorWebFilter as beans, and the
 * first two are injected back and handed to WebFlux: the resolver as an extra controller argument
 * resolver and the reader as a custom HTTP codec. MonitorWebFilter is registered here but not
 * referenced by this class.
 */
package cn.com.talrevex.kjy.base.reactive.config;

import cn.com.talrevex.kjy.base.reactive.convert.HttpReader;
import cn.com.talrevex.kjy.base.reactive.convert.IdArgumentResolver;
import cn.com.talrevex.kjy.base.reactive.fitler.MonitorWebFilter;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Import;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer;

@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@Import({HttpReader.class, IdArgumentResolver.class, MonitorWebFilter.class})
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
        configurer.customCodecs().register(httpReader);
    }

}
