package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A toolbar section with the operating hints of the page, one line each.
 */
public class UISheetHelp extends UIComponent {
    private String caption = "操作提示";
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetHelp");
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<h4>%s</h4>", escape(caption));
        for (String line : lines)
            html.print("<p>%s</p>", escape(line));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
