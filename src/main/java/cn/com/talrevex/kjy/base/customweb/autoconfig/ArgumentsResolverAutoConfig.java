/*
 * Spring configuration that supplies the custom web layer's request-argument resolution pieces:
 * the resolvers, the processors that apply them, a formatting conversion service, response
 * handlers and a fail-fast Hibernate validator. It is loaded before NettyAutoConfiguration and
 * only when a NettyServerConfigurationProperties bean is present, so nothing here appears in
 * contexts without that bean. The resolver beans declared below are collected again by
 * paramResolverProcessor through ObjectProvider, together with any other ArgsResolver beans in the
 * context, so adding a resolver bean anywhere makes it take part.
 */
package cn.com.talrevex.kjy.base.customweb.autoconfig;

import cn.com.talrevex.kjy.base.customweb.sever.NettyServerConfigurationProperties;
import cn.com.talrevex.kjy.base.customweb.web.bind.ArgsResolver;
import cn.com.talrevex.kjy.base.customweb.web.bind.impl.MyHttpRequestResolver;
import cn.com.talrevex.kjy.base.customweb.web.bind.impl.MyHttpResponseResolver;
import cn.com.talrevex.kjy.base.customweb.web.bind.impl.PrimitiveParamResolver;
import cn.com.talrevex.kjy.base.customweb.web.bind.impl.RequestBodyParamResolver;
import cn.com.talrevex.kjy.base.customweb.web.bind.impl.RequestEntityResolver;
import cn.com.talrevex.kjy.base.customweb.web.codec.convert.IdArrayConvert;
import cn.com.talrevex.kjy.base.customweb.web.codec.convert.IdDecodeConvert;
import cn.com.talrevex.kjy.base.customweb.web.codec.convert.IdListConvert;
import cn.com.talrevex.kjy.base.customweb.web.codec.convert.IdSetConvert;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.impl.JacksonHandler;
import cn.com.talrevex.kjy.base.customweb.web.handler.response.impl.VoidHandler;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.impl.ParamResolverProcessor;
import cn.com.talrevex.kjy.base.customweb.web.processor.parameter.impl.RequestParamAnnotationProcessor;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.autoconfigure.web.format.WebConversionService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.OrderComparator;
import org.springframework.data.geo.format.DistanceFormatter;
import org.springframework.data.geo.format.PointFormatter;
import org.springframework.format.support.FormattingConversionService;

/**
 * @Description : 参数解析配置类
 */
@Configuration
@AutoConfigureBefore(NettyAutoConfiguration.class)
@ConditionalOnBean(NettyServerConfigurationProperties.class)
@Import(ValidationAutoConfiguration.class)
public class ArgumentsResolverAutoConfig {
    @Bean
    public RequestEntityResolver requestEntityResolver() {
        return new RequestEntityResolver();
    }

    @Bean
    public RequestBodyParamResolver requestBodyParamResolver() {
        return new RequestBodyParamResolver();
    }

    @Bean
    public MyHttpRequestResolver myHttpRequestResolver() {
        return new MyHttpRequestResolver();
    }

    @Bean
    public MyHttpResponseResolver myHttpResponseResolver() {
        return new MyHttpResponseResolver();
    }

    @Bean
    public ParamResolverProcessor paramResolverProcessor(ObjectProvider<ArgsResolver> argsResolvers) {
        // OrderComparator.INSTANCE sorts by ascending Ordered value and treats beans that do not
        // implement Ordered as the lowest precedence, so they land last; the reverse then makes
        // the highest order value come first. For example, resolvers with orders 1, 5 and one
        // without Ordered sort to [1, 5, none] and are handed over as [none, 5, 1].
        List<ArgsResolver> resolvers = argsResolvers.stream().sorted(OrderComparator.INSTANCE).collect(Collectors.toList());
        Collections.reverse(resolvers);
        return new ParamResolverProcessor(resolvers);
    }

    @Bean
    public RequestParamAnnotationProcessor requestParamAnnotationProcessor() {
        return new RequestParamAnnotationProcessor();
    }

    @Bean
    public PrimitiveParamResolver primitiveParamResolver() {
        return new PrimitiveParamResolver();
    }

    /**
     * WebConversionService starts from the default formatting converters, and the formatters and
     * converters below are added on top of those, all in the one service this bean exposes.
     */
    @Bean
    public FormattingConversionService conversionService() {
        // 日期格式传入 null, 使用默认格式
        WebConversionService conversionService = new WebConversionService(null);
        // 注册认可的converts
        conversionService.addFormatter(DistanceFormatter.INSTANCE);
        conversionService.addFormatter(PointFormatter.INSTANCE);
        // id 转换
        conversionService.addConverter(new IdDecodeConvert());
        conversionService.addConverter(new IdArrayConvert());
        conversionService.addConverter(new IdListConvert());
        conversionService.addConverter(new IdSetConvert());
        return conversionService;
    }

    @Bean
    public JacksonHandler jacksonHandler() {
        return new JacksonHandler();
    }

    @Bean
    public VoidHandler voidHandler() {
        return new VoidHandler();
    }

    /**
     * hibernate 参数校验器
     * fail_fast {@code true} 使用快速失败模式, 遇到校验错误时不再继续校验
     *
     * @return 验证器
     */
    @Bean
    public Validator validator() {
        // byProvider pins the bootstrap to Hibernate Validator, so the fail_fast property below is
        // a Hibernate-specific key that the chosen provider reads; the validator comes from a
        // factory built once when this singleton bean is created.
        ValidatorFactory validatorFactory = Validation.byProvider(HibernateValidator.class).configure()
                .addProperty("hibernate.validator.fail_fast", "true")
                .buildValidatorFactory();
        return  validatorFactory.getValidator();
    }

}
