// Stand-in for the framework's text (cn.cerc.ui.vcl.UIText): text printed as given (callers pass
// markup such as "<p>...</p>" or "&nbsp;").
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public String getText() {
        return text;
    }

    public UIText setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print(text);
        for (UIComponent child : getComponents())
            child.output(html);
    }
}
