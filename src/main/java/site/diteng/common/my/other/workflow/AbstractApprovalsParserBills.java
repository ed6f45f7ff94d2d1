package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataSet;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Shows a document sent for approval from an outside ERP: the bean named by the document's ReceiptTemplate
 * renders its data (head and lines) on the page.
 */
public abstract class AbstractApprovalsParserBills {

    /**
     * Adds the head and lines held in dataSet to the page.
     */
    public abstract void export(UICustomPage page, DataSet dataSet);
}
