/*
 * Collects titles and caption/value pairs in the order they are added and prints them,
 * HTML-escaped, inside a div of class muiInfo. Every title comes first as an h4, then all lines in
 * one list.
 */
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A phone information card: a title and caption/value lines. */
public class UIMuiInfo extends UIComponent {
    private final List<String> titles = new ArrayList<>();
    /**
     * Each entry holds two strings: the caption at index 0 and the value at 1.
     */
    private final List<String[]> lines = new ArrayList<>();

    public UIMuiInfo(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("muiInfo");
    }

    public UIMuiInfo addTitle(String title) {
        titles.add(title);
        return this;
    }

    public UIMuiInfo addLine(String caption, String value) {
        lines.add(new String[] { caption, value });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (String title : titles)
            html.print("<h4>%s</h4>", escape(title));
        // The ul is printed even when no line was added, which gives an empty list.
        html.print("<ul>");
        for (String[] line : lines)
            html.print("<li><span>%s：</span>%s</li>", escape(line[0]), escape(line[1]));
        html.print("</ul>");
        endOutput(html);
    }
}
