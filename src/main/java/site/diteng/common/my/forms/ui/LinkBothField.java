package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A partner name column marked when the partner is a linked corp of the platform (corpField set).
 */
public class LinkBothField extends AbstractField {
    private final String corpField;

    public LinkBothField(UIComponent owner, String name, String field, String corpField) {
        super(owner, name, field);
        this.corpField = corpField;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String text = row.getString(getField());
        // An empty corp field means a plain partner. Any value appends the linked mark to the
        // name.
        return "".equals(row.getString(corpField)) ? text : text + "（互联）";
    }
}
