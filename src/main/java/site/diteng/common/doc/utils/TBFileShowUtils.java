package site.diteng.common.doc.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;

/**
 * Shows the attachments of a document on its page, with the upload link of the page (formId).
 */
public class TBFileShowUtils {
    private final IForm form;
    private final UICustomPage page;
    private final String formId;

    public TBFileShowUtils(IForm form, UICustomPage page, String formId) {
        this.form = form;
        this.page = page;
        this.formId = formId;
    }

    public void fileShow(boolean phone, DataSet files) {
        // Lists the files inside the page content. Uploads go to formId + ".upload", so formId
        // "FrmX" posts to FrmX.upload.
        UIFilesList list = new UIFilesList(page.getContent(), formId + ".upload");
        list.setFormId(formId);
        list.setDataSet(files);
    }
}
