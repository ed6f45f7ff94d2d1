package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A toolbar section with a caption and the items put in it (figures, lines of text).
 */
public class UISheetLine extends UIComponent {
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetLine");
    }

    public String getCaption() {
        return caption;
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption == null ? "" : caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (!"".equals(caption))
            html.print("<h4>%s</h4>", escape(caption));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
