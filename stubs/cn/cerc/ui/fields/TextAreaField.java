// Stand-in for the framework's multi-line text field (cn.cerc.ui.fields.TextAreaField): a <textarea>
// in a form, plain text in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows;
    private int cols;
    private int maxlength;
    private String placeholder;

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    public TextAreaField setCols(int cols) {
        this.cols = cols;
        return this;
    }

    public TextAreaField setMaxlength(int maxlength) {
        this.maxlength = maxlength;
        return this;
    }

    @Override
    public TextAreaField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        super.setPlaceholder(placeholder);
        return this;
    }

    @Override
    public TextAreaField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<textarea id=\"%s\" name=\"%s\"", escape(getField()), escape(getField()));
        if (rows > 0)
            html.print(" rows=\"%d\"", rows);
        if (cols > 0)
            html.print(" cols=\"%d\"", cols);
        if (maxlength > 0)
            html.print(" maxlength=\"%d\"", maxlength);
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        html.print(isReadonly() ? " readonly>" : ">");
        html.print(escape(getInputValue(row)));
        html.print("</textarea>");
    }
}
