// Stand-in for the framework's form-to-form call (cn.cerc.mis.core.FormQuery): runs "<Form>.<method>" for
// the same request and session as the calling form and returns what the method gives.
package cn.cerc.mis.core;

public class FormQuery {

    public static String call(IForm owner, String formId) throws Exception {
        String beanId = formId.contains(".") ? formId.substring(0, formId.indexOf('.')) : formId;
        String funcId = formId.contains(".") ? formId.substring(formId.indexOf('.') + 1) : "";
        IForm form = (IForm) Application.getBean(owner, beanId);
        form.setId(beanId);
        return form._call(funcId);
    }
}
