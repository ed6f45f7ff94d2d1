package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A user (staff) column: the user's name (nameField), or the code (field) when the row has no name. */
public class UserField extends AbstractField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 4);
        this.nameField = nameField;
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    public String getText(DataRow row) {
        // The name comes first. An empty name falls back to the base text of the code field.
        if (row != null && !"".equals(row.getString(nameField)))
            return row.getString(nameField);
        return super.getText(row);
    }

    @Override
    protected String getInputValue(DataRow row) {
        // Without a row, the input shows the field's own value, or "" when none is set.
        return row == null ? (getValue() == null ? "" : getValue()) : row.getString(getField());
    }
}
