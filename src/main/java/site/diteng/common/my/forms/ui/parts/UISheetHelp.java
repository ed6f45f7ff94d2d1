/*
 * Collects hint lines for a toolbar section and prints them as a heading and paragraphs, then any
 * child components. Plain lines are escaped at output time. Lines built by the formatting overload
 * are escaped while being built and printed as they are, and rawLines records which list positions
 * hold them.
 */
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
    /**
     * Holds positions in lines, not texts, so a plain line with the same text as a formatted one
     * is still escaped.
     */
    private final java.util.Set<Integer> rawLines = new java.util.HashSet<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetHelp");
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    private cn.cerc.ui.other.UrlMenu operaUrl;

    /** The link shown with the caption, made on first use. */
    public cn.cerc.ui.other.UrlMenu getOperaUrl() {
        if (operaUrl == null)
            operaUrl = new cn.cerc.ui.other.UrlMenu(this);
        return operaUrl;
    }

    public List<String> getLines() {
        return lines;
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    /** A line formatted from markup and values; the markup is printed as given, text values escaped. */
    public UISheetHelp addLine(String format, Object... args) {
        // Only CharSequence arguments are escaped, and on a copy, so the caller's array stays
        // untouched. For example ("<b>%s</b> %d", "a<b", 3) keeps the bold tags, escapes the text
        // and formats the number as given.
        Object[] values = args == null ? null : args.clone();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof CharSequence)
                    values[i] = escape(values[i].toString());
            }
        }
        String text = String.format(format, values);
        lines.add(text);
        rawLines.add(lines.size() - 1);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<h4>%s</h4>", escape(caption));
        for (int i = 0; i < lines.size(); i++)
            html.print("<p>%s</p>", rawLines.contains(i) ? lines.get(i) : escape(lines.get(i)));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
