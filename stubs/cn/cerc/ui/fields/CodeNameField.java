// Stand-in for the framework's code + name field (cn.cerc.ui.fields.CodeNameField): an input for
// the code, followed by the name read from the name field of the record.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    public CodeNameField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public CodeNameField setDialog(String dialog) {
        super.setDialog(dialog);
        return this;
    }

    @Override
    public CodeNameField setDialog(String dialog, String... params) {
        super.setDialog(dialog, params);
        return this;
    }

    @Override
    public String getText(DataRow row) {
        String code = super.getText(row);
        if (row == null || nameField == null || "".equals(row.getString(nameField)))
            return code;
        return code + " " + row.getString(nameField);
    }

    @Override
    protected String getInputValue(DataRow row) {
        return row == null || getField() == null ? (getValue() == null ? "" : getValue()) : row.getString(getField());
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        super.outputInput(html, row);
        if (row != null && nameField != null)
            html.print("<span class=\"name\">%s</span>", escape(row.getString(nameField)));
    }
}
