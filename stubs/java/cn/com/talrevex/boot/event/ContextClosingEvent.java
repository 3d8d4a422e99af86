// Stand-in for the company boot library's ContextClosingEvent (not served by any registry):
// published when a graceful shutdown begins, before the context is closed.
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

public class ContextClosingEvent extends ApplicationEvent {

    public ContextClosingEvent(ConfigurableApplicationContext context) {
        super(context);
    }
}
