package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

/**
 * The page of a document that takes attachments; printed like UICustomPage (the attachment list is added
 * to its content by the upload helper).
 */
public class Vine012Upload extends UICustomPage {

    /**
     * This behaves exactly as UICustomPage; only the type differs.
     */
    public Vine012Upload(IForm form) {
        super(form);
    }
}
