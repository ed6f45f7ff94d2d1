/*
 * Builds one HTML text input from an optional id, name and style plus its value, all set through
 * chainable setters and printed by output.
 */
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A plain text input.
 */
public class UIInputText extends UIComponent {
    private String name;
    /**
     * Kept non-null by setValue, so output always prints the value attribute, empty when none was
     * given.
     */
    private String value = "";
    private String style;

    public UIInputText() {
        this(null);
    }

    public UIInputText(UIComponent owner) {
        super(owner);
    }

    public UIInputText setName(String name) {
        this.name = name;
        return this;
    }

    public UIInputText setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public UIInputText setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInputText setOwner(UIComponent owner) {
        super.setOwner(owner);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\"");
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        // The name falls back to the id: with setId("code") and no name it prints id="code"
        // name="code", and with neither set no name attribute is printed.
        if (name != null || getId() != null)
            html.print(" name=\"%s\"", escape(name != null ? name : getId()));
        if (style != null)
            html.print(" style=\"%s\"", escape(style));
        html.print(" value=\"%s\">", escape(value));
    }
}
