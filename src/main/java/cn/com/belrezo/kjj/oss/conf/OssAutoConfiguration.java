/*
 * Binds OssProps from the Environment under OssProps.prefix while bean definitions are being
 * registered, then adds one definition per bound entry. No template is built at that point: each
 * definition's instance supplier calls newTemplate, so a template is created only when its bean is
 * first created. newTemplate chooses the private or public subclass by isPrivateBucket and fills
 * the client, endpoint, bucket name and CDN domain from that entry. The executor bean is declared
 * separately and is not passed to the templates in this code.
 */
package cn.com.belrezo.kjj.oss.conf;

import cn.com.belrezo.kjj.oss.template.AbstractOssTemplate;
import cn.com.belrezo.kjj.oss.template.PrivateBucketOssTemplate;
import cn.com.belrezo.kjj.oss.template.PublicBucketOssTemplate;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Registers one OssTemplate bean per apollo.oss.&lt;key&gt; entry, named &lt;key&gt;, so users pick
 * a client by bean name.
 */
@Configuration(proxyBeanMethods = false)
@Import(OssAutoConfiguration.OssTemplateRegistrar.class)
public class OssAutoConfiguration {

    /**
     * Injected into every template; shut down with the context.
     */
    @Bean
    public ExecutorService ossExecutorService() {
        // Fixed pool with one thread per available processor, sampled once at bean creation, with
        // thread names starting "oss-executor-".
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                new NamedThreadFactory("oss-executor-"));
    }

    /**
     * Static and package-private so that the registrar's supplier can call it without an instance
     * of this configuration.
     */
    static AbstractOssTemplate newTemplate(OssProps.OssClientProps props) {
        AbstractOssTemplate template = props.isPrivateBucket() ? new PrivateBucketOssTemplate()
                : new PublicBucketOssTemplate();
        // The client comes from the entry's own newInstance call, so each template is built with
        // the client its entry describes.
        template.setOssClient(props.newInstance());
        template.setEndPoint(props.getEndPoint());
        template.setBucketName(props.getBucketName());
        template.setCdnDomain(props.getCDNDomain());
        return template;
    }

    /**
     * The entries are bound from the Environment at registration time, since the bean names must be
     * known before any bean is created.
     */
    static class OssTemplateRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

        private Environment environment;

        @Override
        public void setEnvironment(Environment environment) {
            // The container sets the Environment before it calls registerBeanDefinitions, which
            // reads it.
            this.environment = environment;
        }

        @Override
        public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata,
                                            BeanDefinitionRegistry registry) {
            // When nothing is bound under the prefix, a fresh OssProps is used instead of failing.
            OssProps ossProps = Binder.get(environment).bind(OssProps.prefix, OssProps.class)
                    .orElseGet(OssProps::new);
            ossProps.getOss().forEach((key, props) -> {
                GenericBeanDefinition definition = new GenericBeanDefinition();
                // The bean class matches the subclass that newTemplate will build, so lookups by
                // type find the bean before it is instantiated.
                definition.setBeanClass(props.isPrivateBucket() ? PrivateBucketOssTemplate.class
                        : PublicBucketOssTemplate.class);
                // The lambda captures this entry's props, so each bean is built from its own
                // entry.
                definition.setInstanceSupplier(() -> newTemplate(props));
                // The map key is the bean name. A key equal to another bean's name either
                // overrides that bean or fails, depending on the registry's overriding setting.
                registry.registerBeanDefinition(key, definition);
            });
        }
    }
}
