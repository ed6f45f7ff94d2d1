// Stand-in for the framework's span (cn.cerc.ui.vcl.UISpan): a <span> holding text printed as
// given (callers may pass markup).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public String getText() {
        return text;
    }

    public UISpan setText(String text) {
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
