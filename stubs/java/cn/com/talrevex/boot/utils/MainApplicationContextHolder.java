// Stand-in for the company boot library's MainApplicationContextHolder (not served by any registry):
// registered in spring.factories as an ApplicationContextInitializer, it keeps the application's
// context from startup so that objects Spring does not build can reach it. Contexts that start and
// close again meanwhile (a refresh's temporary context) leave the running one in place.
package cn.com.talrevex.boot.utils;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

public class MainApplicationContextHolder implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    /** Initialised contexts that have not closed, the latest first. */
    private static final Deque<ApplicationContext> applicationContexts = new ConcurrentLinkedDeque<>();

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        applicationContexts.push(context);
        context.addApplicationListener(event -> {
            if (event instanceof ContextClosedEvent) {
                applicationContexts.remove(((ContextClosedEvent) event).getApplicationContext());
            }
        });
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContexts.peek();
    }
}
