package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A supplier column: shows the supplier's name (nameField of the row, else the code).
 */
public class SupField extends AbstractField {
    private final String nameField;

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String name = row.getString(nameField);
        // When the name column is empty, the code column (codeField, handed to the base) is shown
        // instead, so a supplier without a name still shows something.
        return "".equals(name) ? row.getString(getField()) : name;
    }
}
