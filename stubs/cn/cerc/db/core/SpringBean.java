// Stand-in for the framework's Spring access (cn.cerc.db.core.SpringBean): holds the application context
// once Spring builds it, and hands out beans.
package cn.cerc.db.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBean implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext context() {
        return context;
    }

    /** The bean named name, of type clazz. */
    public static <T> T get(String name, Class<T> clazz) {
        return context().getBean(name, clazz);
    }

    public static <T> T get(Class<T> clazz) {
        return context.getBean(clazz);
    }

    /** Logs where the caller (an object of clazz) is, after it has printed an error. */
    public static void printStackTrace(Class<?> clazz) {
        Logger log = LoggerFactory.getLogger(clazz);
        log.warn("stack of {}", clazz.getName(), new Throwable());
    }
}
