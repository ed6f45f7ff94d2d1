// Stand-in for the framework's div (cn.cerc.ui.vcl.UIDiv): a <div> holding a text (printed as given,
// callers may pass markup) and its children.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {

    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    private String text = "";

    public String getText() {
        return text;
    }

    public UIDiv setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    @Override
    public UIDiv setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
