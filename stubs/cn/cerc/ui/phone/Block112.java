// Stand-in for the framework's phone line block (cn.cerc.ui.phone.Block112): a <div> with a left
// caption and a right value.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block112 extends UIComponent {
    private String leftText = "";
    private String rightText = "";

    public Block112(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block112");
    }

    public Block112 setLeftText(String leftText) {
        this.leftText = leftText == null ? "" : leftText;
        return this;
    }

    public Block112 setRightText(String rightText) {
        this.rightText = rightText == null ? "" : rightText;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<span class=\"left\">").print(escape(leftText)).print("</span>");
        html.print("<span class=\"right\">").print(escape(rightText)).print("</span>");
        endOutput(html);
    }
}
