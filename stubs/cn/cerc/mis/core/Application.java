// Stand-in for the framework's application helpers (cn.cerc.mis.core.Application): beans from the Spring
// context, given the caller's session when they carry one.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

public class Application {

    public static <T> T getBean(Class<T> clazz) {
        return SpringBean.get(clazz);
    }

    /** The bean of clazz; when it is a handle it gets the session (and a form the request) of handle. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = SpringBean.get(clazz);
        attach(handle, bean);
        return bean;
    }

    /** The bean named beanId (a class name, first letter in lower case as Spring names it, also accepted). */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanId) {
        Object bean = SpringBean.context().getBean(beanName(beanId));
        attach(handle, bean);
        return (T) bean;
    }

    /** The bean named beanId, of type clazz. */
    public static <T> T getBean(String beanId, Class<T> clazz) {
        return SpringBean.context().getBean(beanName(beanId), clazz);
    }

    public static boolean containsBean(Class<?> clazz) {
        return SpringBean.context().getBeanNamesForType(clazz).length > 0;
    }

    public static boolean containsBean(String beanId) {
        return SpringBean.context().containsBean(beanName(beanId));
    }

    /** Spring's name of the bean of a class named className. */
    static String beanName(String className) {
        if (SpringBean.context().containsBean(className))
            return className;
        return java.beans.Introspector.decapitalize(className);
    }

    private static void attach(IHandle handle, Object bean) {
        if (handle == null)
            return;
        if (bean instanceof IForm form && handle instanceof IForm owner) {
            form.setRequest(owner.getRequest());
            form.setResponse(owner.getResponse());
        }
        if (bean instanceof IHandle target)
            target.setSession(handle.getSession());
    }
}
