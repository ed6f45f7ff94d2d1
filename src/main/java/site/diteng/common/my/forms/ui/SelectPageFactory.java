package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

/**
 * Makes the product selection page of a document page.
 */
public class SelectPageFactory {

    /** id: the page method showing the selection, e.g. "TFrmTranOD.selectProduct". */
    public static SelectPage get(IForm form, String id) {
        // Makes a new page each call. The id is also the form action the selection posts back to.
        return new SelectPage(form, id);
    }
}
