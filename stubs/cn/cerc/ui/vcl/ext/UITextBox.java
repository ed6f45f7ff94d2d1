// Stand-in for the framework's input box (cn.cerc.ui.vcl.ext.UITextBox): an <input>.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {
    private String name;
    private String type = "text";
    private String value = "";

    public UITextBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("type", type);
        setCssProperty("name", name);
        setCssProperty("value", value);
        beginOutput(html);
    }
}
