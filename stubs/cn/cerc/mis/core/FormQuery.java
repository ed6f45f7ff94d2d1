// Stand-in for the framework's form-to-form call (cn.cerc.mis.core.FormQuery): runs the public method of
// "<Form>.<method>" for the same request, response and session as the calling form, and returns what it
// gives (a returned page is executed); an error of the called form reaches the caller as it is.
package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jakarta.servlet.ServletException;

public class FormQuery {

    public static String call(IForm owner, String formId) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, ServletException, IOException {
        String beanId = formId.contains(".") ? formId.substring(0, formId.indexOf('.')) : formId;
        String funcId = formId.contains(".") ? formId.substring(formId.indexOf('.') + 1) : "execute";
        IForm form = (IForm) Application.getBean(owner, beanId);
        form.setId(beanId);
        Method method = form.getClass().getMethod(funcId);
        Object result;
        try {
            result = method.invoke(form);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception ex)
                throw FormQuery.<RuntimeException>unwrapped(ex);
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result instanceof String text ? text : null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E unwrapped(Exception error) throws E {
        throw (E) error;
    }
}
