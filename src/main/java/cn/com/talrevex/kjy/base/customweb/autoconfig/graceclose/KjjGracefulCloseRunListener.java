/*
 * Runs only when a CustomNettyServer bean is present, and takes over JVM shutdown for the Spring
 * context. Once the context has started, started(context) logs the home page URL. It then reaches
 * into the JDK's private ApplicationShutdownHooks map and removes every registered hook except a
 * short whitelist, and registers its own hook. That hook runs in a fixed order: it publishes a
 * ContextClosingEvent, marks the server out of service, shuts down the Eureka client if there is
 * one, gives the event multicaster a thread pool, waits four seconds, closes the context, and
 * finally stops Logback.
 */
package cn.com.talrevex.kjy.base.customweb.autoconfig.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.talrevex.boot.event.ContextClosingEvent;
import cn.com.talrevex.kjy.base.customweb.sever.CustomNettyServer;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.web.ServerStatusHolder;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 定制的release时，shutdown所需要实现的逻辑
 */
public class KjjGracefulCloseRunListener implements SpringApplicationRunListener {

    private static final Logger logger = LoggerFactory.getLogger(KjjGracefulCloseRunListener.class);

    /**
     * Kept only so printHomePageUrl can find the main application class, whose logger prints the
     * URL.
     */
    private SpringApplication application;

    /**
     * Spring Boot creates run listeners through this (SpringApplication, String[]) constructor
     * shape; the arguments are not used.
     */
    public KjjGracefulCloseRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    public void started() {
    }

    @Override
    public void starting() {
    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }


    @Override
    public void started(ConfigurableApplicationContext context) {
        // getBean throws a BeansException subclass when no CustomNettyServer bean exists, so other
        // applications return here and keep their shutdown hooks untouched.
        try {
            //判断netty生成的
            context.getBean(CustomNettyServer.class);
        } catch (BeansException e) {
            return;
        }

        //输出home url
        printHomePageUrl(context);


        // ApplicationShutdownHooks.hooks is a private static field, so it is read with get(null).
        // Any reflective failure falls to the generic catch below, which logs it; the hooks are
        // then left as they were and no custom hook is added.
        try {
            Class<?> clazz = Class.forName("java.lang.ApplicationShutdownHooks");
            Field field = clazz.getDeclaredField("hooks");
            field.setAccessible(true);
            IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);
            List<Thread> keys2remove = new ArrayList<Thread>();

            // A null map means there are no hooks to filter, and the custom hook is not added
            // either.
            if (hooks == null) {
                return;
            }
            // The match is on the hook thread's class name, so a hook registered as a plain
            // java.lang.Thread is always removed. Keys are collected first and removed afterwards,
            // because removing entries while iterating entrySet would throw
            // ConcurrentModificationException.
            for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                String hookClassName = entry.getKey().getClass().getName();
                //保留白名单中的hook，移除其余hook
                if (!hookClassName.equals("java.util.logging.LogManager$Cleaner")
                        && !hookClassName.equals("org.unidal.helper.Threads$Manager$1")
                        && !hookClassName.startsWith("org.jacoco.agent.rt")
                        && !hookClassName.startsWith("org.quartz")) //adapt org.quartz.core.QuartzScheduler schedulerShutdownHook
                {
                    logger.debug("remove shotdownhook:{}", hookClassName);
                    keys2remove.add(entry.getKey());
                }
            }
            for (Thread t : keys2remove) {
                hooks.remove(t);
            }
            // Runtime.addShutdownHook throws IllegalStateException once the JVM is already
            // shutting down; the catch that follows swallows that case without logging.
            addShutDownHook(context);
        } catch (IllegalStateException e) {

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The step order matters. The status flag and the Eureka deregistration happen before the
     * four-second wait, so the context is still open and serving while it drops out of discovery.
     * close() comes only after the wait.
     */
    private void addShutDownHook(final ConfigurableApplicationContext context) {

        Runtime.getRuntime().addShutdownHook(new Thread("ShutDownThread") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // Forces this class's logger to INFO so the shutdown trail is always written. This
                // requires Logback as the SLF4J binding, because the factory is cast to
                // LoggerContext.
                if (!logger.isInfoEnabled()) {
                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    loggerContext.getLogger(KjjGracefulCloseRunListener.class).setLevel(Level.INFO);
                }
                logger.info("begin to shutdown server...");

                //触发事件
                context.publishEvent(new ContextClosingEvent(context));

                //卸载监控检查接口
                logger.info("disable /monitor/check");
                // The log line above calls this step disabling /monitor/check; it happens before
                // the wait and before close.
                ServerStatusHolder.setInService(false);

                //Eureka
                try {
                    // The class check and the bean lookup may fail when Eureka is absent. The
                    // caught errors only produce a warning, and shutdown continues.
                    Class.forName("com.netflix.discovery.EurekaClient");
                    EurekaClient eurekaClient = context.getBean(EurekaClient.class);
                    if (eurekaClient != null) {
                        logger.info("unregister from eureka-server");
                        eurekaClient.shutdown();
                    }
                } catch (NoSuchBeanDefinitionException | ClassNotFoundException | NoClassDefFoundError e) {
                    logger.warn("unregister from eureka-server failed", e);
                }

                //为applicationEventMulticaster设置异步执行器
                SimpleApplicationEventMulticaster multicaster = context.getBean("applicationEventMulticaster",
                        SimpleApplicationEventMulticaster.class);
                if (multicaster != null) {
                    // From here on, events, including those fired during close(), are dispatched
                    // on this pool. The ContextClosingEvent above went out before the change. With
                    // an unbounded queue, ThreadPoolExecutor grows past its core size only when
                    // the queue is full, so tasks run on one thread in order. The TTL wrapper
                    // carries TransmittableThreadLocal values from the publisher into the tasks.
                    multicaster.setTaskExecutor(TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("spring-event-multicaster-"))));
                }

                logger.info("sleep 4 seconds before shutdown");
                try {
                    TimeUnit.SECONDS.sleep(4);
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored and shutdown carries on to close the context.
                    Thread.currentThread().interrupt();
                }

                logger.info("clean up spring begin");

                try {
                    context.close();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
                long period = System.currentTimeMillis() - start;
                logger.info("shutdown server finished successfully，cost：{} ms, bye bye...", period);
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                // Stopping the LoggerContext flushes and closes the appenders, so it must come
                // last; nothing is logged after it.
                loggerContext.stop();
            }
        });
    }

    private void printHomePageUrl(ConfigurableApplicationContext context) {
        Class mainApplicationClass = application.getMainApplicationClass();
        //输出home url
        ch.qos.logback.classic.Logger mainLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(mainApplicationClass);
        // WARN or ERROR is set to INFO so the home page line shows; DEBUG or TRACE is kept.
        if (!mainLogger.isInfoEnabled()) {
            mainLogger.setLevel(Level.INFO);
        }
        String port = context.getEnvironment().getProperty("server.port");
        String contextPath = context.getEnvironment().getProperty("server.context-path");
        if (StringUtils.isBlank(contextPath)) {
            // Falls back to the camel-case property name when the dashed one is blank.
            contextPath = context.getEnvironment().getProperty("server.contextPath");
        }
        // trimToEmpty turns a missing path into "", so the URL ends at the port instead of ending
        // in "null".
        contextPath = StringUtils.trimToEmpty(contextPath);
        String profile = context.getEnvironment().getProperty("spring.profiles.active");
        mainLogger.info("current profile:{}, home page: http://localhost:{}{}", profile, port, contextPath);
    }


    @Override
    public void running(ConfigurableApplicationContext context) {
    }


    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {
    }
}
