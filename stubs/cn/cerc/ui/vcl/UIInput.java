// Stand-in for the framework's input (cn.cerc.ui.vcl.UIInput): an <input> of a form.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name;
    private String value = "";
    private String inputType = "text";
    private String placeholder;
    private boolean autofocus;
    private boolean readonly;
    private boolean checked;
    private boolean required;

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    public String getName() {
        return name;
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public UIInput setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    /** The input's type: text, checkbox, number, hidden... */
    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public UIInput setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public UIInput setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UIInput setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /** Client script run on input; kept only, the stand-in prints no script. */
    public UIInput setOninput(String oninput) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\"", escape(inputType));
        if (getId() != null && !"".equals(getId()))
            html.print(" id=\"%s\"", escape(getId()));
        if (name != null)
            html.print(" name=\"%s\"", escape(name));
        html.print(" value=\"%s\"", escape(value));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", escape(getCssClass()));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (autofocus)
            html.print(" autofocus");
        if (readonly)
            html.print(" readonly");
        if (checked)
            html.print(" checked");
        if (required)
            html.print(" required");
        html.print(">");
    }
}
