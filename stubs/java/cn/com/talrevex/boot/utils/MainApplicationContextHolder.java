// Stand-in for the company boot library's MainApplicationContextHolder (not served by any registry):
// registered in spring.factories as an ApplicationContextInitializer, it keeps the application's
// context from startup so that objects Spring does not build can reach it.
package cn.com.talrevex.boot.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class MainApplicationContextHolder implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static volatile ApplicationContext applicationContext;

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
