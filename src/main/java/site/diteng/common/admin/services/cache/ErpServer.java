package site.diteng.common.admin.services.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.IRemoteServer;
import site.diteng.common.admin.other.RemoteToken;

/**
 * Another corp's services: target(Api.class, corpNo) gives the api whose calls run the bean implementing
 * it in this program, under a session of that corp (the IHandle arguments are replaced by its token).
 */
public class ErpServer implements IRemoteServer {
    private final String corpNo;
    /**
     * Only stored and read back; target() does not use it.
     */
    private String targetToken = "";

    /** The services of corp corpNo, for RemoteProxy.server(...). */
    public ErpServer(String corpNo) {
        this.corpNo = corpNo;
    }

    /**
     * The token of the user of the target corp the calls run for (a linked corp's sync user); every corp
     * lives in this program, so the calls run under a session of the target corp whatever the token.
     */
    public void setTargetToken(String targetToken) {
        this.targetToken = targetToken;
    }

    public String getTargetToken() {
        return targetToken;
    }

    @Override
    public <T> T target(Class<T> api) {
        return target(api, corpNo);
    }

    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> api, String corpNo) {
        // A new proxy on every call to target; the bean is looked up again on every method call.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
            T bean = SpringBean.get(api);
            // Cloned so the caller's array keeps its handles; a method with no arguments gets an
            // empty array.
            Object[] values = args == null ? new Object[0] : args.clone();
            RemoteToken token = null;
            for (int i = 0; i < values.length; i++) {
                // Every IHandle argument becomes the same token, built from the first handle met.
                if (values[i] instanceof IHandle handle) {
                    if (token == null)
                        token = new RemoteToken(handle, corpNo);
                    values[i] = token;
                }
            }
            // A bean that is itself an IHandle is switched to the target corp's session before the
            // call.
            if (token != null && bean instanceof IHandle owner)
                owner.setSession(token.getSession());
            try {
                return method.invoke(bean, values);
            } catch (InvocationTargetException e) {
                // Unwraps so the caller sees the method's own exception rather than
                // InvocationTargetException.
                throw e.getCause();
            }
        });
    }
}
