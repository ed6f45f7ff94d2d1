package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

/** The document number column of the newer documents (lower-case columns tb_no_, status_), with its status. */
public class TBNoFieldNew extends TBNoField {

    /**
     * This only passes the column names through; the number and status are shown by TBNoField.
     */
    public TBNoFieldNew(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField, statusField);
    }
}
