// Stand-in for the framework's button (cn.cerc.ui.vcl.UIButton): a <button> of a form, submitting
// its name and value.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String name;
    private String value;
    private String type = "submit";
    private String text = "";

    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
    }

    @Override
    public UIButton setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    public UIButton setName(String name) {
        this.name = name;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    public UIButton setType(String type) {
        this.type = type;
        return this;
    }

    public String getText() {
        return text;
    }

    public UIButton setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** Client script run on click; kept only, the stand-in prints no script. */
    public UIButton setOnclick(String onclick) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"%s\"", escape(type));
        if (getId() != null && !"".equals(getId()))
            html.print(" id=\"%s\"", escape(getId()));
        if (name != null)
            html.print(" name=\"%s\"", escape(name));
        if (value != null)
            html.print(" value=\"%s\"", escape(value));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", escape(getCssClass()));
        html.print(">%s</button>", escape(text));
    }
}
