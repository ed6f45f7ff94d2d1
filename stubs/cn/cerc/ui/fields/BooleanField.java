// Stand-in for the framework's yes/no field (cn.cerc.ui.fields.BooleanField).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setAlign("center");
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    public BooleanField setTrueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public BooleanField setFalseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null || getField() == null)
            return "";
        return row.getBoolean(getField()) ? trueText : falseText;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        boolean checked = row != null && row.getBoolean(getField());
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s>", escape(getField()),
                escape(getField()), checked ? " checked" : "", isReadonly() ? " disabled" : "");
    }
}
