// Stand-in for the framework's button field (cn.cerc.ui.fields.ButtonField): a submit button of a
// form posting name=value (field=data); the form's readAll tells which one was pressed.
package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";
    private String onclickText;

    public ButtonField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    public String getType() {
        return type;
    }

    /** "button" buttons run client script in the real client; the stand-in prints them inert. */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public ButtonField setOnclick(String onclick) {
        super.setOnclick(onclick);
        this.onclickText = onclick;
        return this;
    }

    /** The css class used by the phone layout; the stand-in has one layout. */
    public ButtonField setCSSClass_phone(String cssClass) {
        return this;
    }

    @Override
    public ButtonField setHidden(boolean hidden) {
        super.setHidden(hidden);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isHidden())
            return;
        html.print("<button type=\"%s\"", "button".equals(type) ? "button" : "submit");
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        if (getField() != null)
            html.print(" name=\"%s\" value=\"%s\"", escape(getField()), escape(data));
        if (onclickText != null)
            html.print(" data-onclick=\"%s\"", escape(onclickText));
        html.print(">%s</button>", escape(getName()));
    }

    @Override
    public void outputCell(HtmlWriter html, cn.cerc.db.core.DataRow row, int recNo) {
        output(html);
    }
}
