// Stand-in for the framework's phone notice card (cn.cerc.ui.phone.Block901): a <div> of text lines.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;

public class Block901 extends UIComponent {

    public Block901(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block901");
    }

    /** A line of text (printed as given). */
    public UIDiv addLine(String text) {
        UIDiv line = new UIDiv(this);
        line.setText(text);
        return line;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
