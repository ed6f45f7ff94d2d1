// Stand-in for the framework's list item (cn.cerc.ui.vcl.UILi): a <li> holding text printed as given,
// then its children (callers nest items in an item to make a list).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILi extends UIComponent {
    private String text = "";

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }

    public UILi setText(String text) {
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
