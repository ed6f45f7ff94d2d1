package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * A plain page of a form, printed like UICustomPage.
 */
public class JspPage extends UICustomPage {

    /** A page whose form is given when the form's method returns it (a message page). */
    public JspPage() {
        super(null);
    }

    /**
     * Use this when the form is at hand; the other constructor passes null.
     */
    public JspPage(IForm form) {
        super(form);
    }
}
