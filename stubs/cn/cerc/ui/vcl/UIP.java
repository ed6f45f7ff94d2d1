// Stand-in for the framework's paragraph (cn.cerc.ui.vcl.UIP): a <p> holding text printed as given.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIP extends UIComponent {
    private String text = "";

    public UIP(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    public UIP setText(String text) {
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
