package site.diteng.common.admin.services.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;

/**
 * The api of another platform: calls run the bean implementing the api in this program when there
 * is one; otherwise each call answers a failed DataSet saying the platform is not connected.
 */
public class PlatformServer {

    /**
     * Returns a proxy of api that looks for the implementing bean on each call, not when the proxy
     * is made. platform only names the platform in the not-connected message.
     */
    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> api, String platform) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
            // Proxy passes only equals, hashCode and toString from Object. The proxy answers these
            // itself, so they never look up a bean or return null.
            if (method.getDeclaringClass() == Object.class)
                switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return api.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            // When several beans implement api, the first name is used.
            String[] names = SpringBean.context().getBeanNamesForType(api);
            if (names.length == 0) {
                if (method.getReturnType() == DataSet.class)
                    return new DataSet().setMessage(String.format("平台 %s 未接入，无法执行 %s", platform, method.getName()))
                            .setError();
                // Other return types get null. Under Proxy rules, a null returned for a primitive
                // return type throws NullPointerException.
                return null;
            }
            try {
                return method.invoke(SpringBean.context().getBean(names[0]), args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the bean's own exception instead of
                // InvocationTargetException.
                throw e.getCause();
            }
        });
    }
}
