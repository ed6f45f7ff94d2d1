// Stand-in for the framework's base web form (cn.cerc.mis.core.AbstractForm): holds the request, response
// and session of one call, and runs the form method named in the URL.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private AppClient client;
    private String id;

    /** The default page of the form, "/forms/<Form>" */
    public abstract IPage execute() throws Exception;

    /** The default page on a phone; the same as execute() unless a form has its own. */
    public IPage execute_phone() throws Exception {
        return execute();
    }

    /** A value kept in the session, e.g. ISession.TOKEN ("sid"). */
    public Object getProperty(String key) {
        return getSession().getProperty(key);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /**
     * Runs the public method funcId ("execute" when empty; on a phone funcId + "_phone" when the form has
     * one). A returned IPage is executed; a returned String is passed on; anything else gives null.
     */
    public String callDefault(String funcId) throws Exception {
        String name = funcId == null || "".equals(funcId) ? "execute" : funcId;
        Method method = null;
        if (getClient().isPhone())
            method = findMethod(name + "_phone");
        if (method == null)
            method = findMethod(name);
        if (method == null)
            throw new NoSuchMethodException(getClass().getSimpleName() + "." + name);
        // a method without its own @Permission of a guest form is open to guests too, as the form is
        boolean guest = method.getAnnotation(cn.cerc.mis.security.Permission.class) == null
                && SecurityPolice.isGuest(getClass());
        if (!guest && !SecurityPolice.check(this, method))
            throw new PassportCheckException(String.format("权限不足，您不能执行 %s.%s", getId(), name));
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex)
                throw ex;
            throw e;
        }
        if (result instanceof IPage page) {
            if (page.getForm() == null)
                page.setForm(this);
            return page.execute();
        }
        if (result instanceof String text)
            return text;
        return null;
    }

    private Method findMethod(String name) {
        try {
            return getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = null;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public AppClient getClient() {
        if (client == null)
            client = new AppClient(request);
        return client;
    }

    /** Whether the request comes from a phone (see AppClient). */
    public boolean isPhone() {
        return getClient().isPhone();
    }

    @Override
    public String getId() {
        return id != null ? id : getClass().getSimpleName();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    private String name;

    /** Caption of the form: set by the form, else from @Webform */
    public String getName() {
        if (name != null)
            return name;
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null ? webform.name() : getId();
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Request parameter key, or def when it is absent. */
    public String getParam(String key, String def) {
        String value = request == null ? null : request.getParameter(key);
        // a form called before may leave the value as an attribute of the request
        if (value == null && request != null && request.getAttribute(key) instanceof String text)
            value = text;
        return value == null ? def : value;
    }
}
