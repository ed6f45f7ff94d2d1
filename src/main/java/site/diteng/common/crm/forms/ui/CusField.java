/*
 * Shows a customer by name in a UI field but edits it by code: the display text comes from
 * nameField, and falls back to the parent's text for the code field when the row has no name.
 */
package site.diteng.common.crm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A customer column: the customer's name (nameField), or its code (field) when the row has no name. */
public class CusField extends AbstractField {
    private final String nameField;

    public CusField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 6);
        this.nameField = nameField;
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    public String getText(DataRow row) {
        if (row != null && !"".equals(row.getString(nameField)))
            return row.getString(nameField);
        return super.getText(row);
    }

    @Override
    protected String getInputValue(DataRow row) {
        // The input always carries the customer code, never the name; with no row it uses the
        // field's own value, or "" when that is unset.
        return row == null ? (getValue() == null ? "" : getValue()) : row.getString(getField());
    }
}
