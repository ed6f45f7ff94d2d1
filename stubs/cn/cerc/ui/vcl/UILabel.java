// Stand-in for the framework's label (cn.cerc.ui.vcl.UILabel): a <label> for an input, text printed
// as given (callers may pass markup).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    /** The id of the input the label names. */
    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    public String getText() {
        return text;
    }

    public UILabel setText(String text) {
        this.text = text == null ? "" : text;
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
