package site.diteng.common.crm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A member (VIP card) column: the member's name (nameField of the row), else the card number.
 */
public class VipField extends AbstractField {
    private final String nameField;

    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow row) {
        // Without a row nothing is shown.
        if (row == null)
            return "";
        String name = row.getString(nameField);
        // An empty member name shows the card number instead.
        return "".equals(name) ? row.getString(getField()) : name;
    }
}
