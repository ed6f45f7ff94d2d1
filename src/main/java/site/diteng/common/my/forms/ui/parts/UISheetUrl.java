/*
 * Holds a caption and a list of link records and prints them as a section with a heading and one
 * list item per link, followed by any child components.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * A toolbar section of links (reports, related pages, prints), each an &lt;a&gt;.
 */
public class UISheetUrl extends UIComponent {
    private String caption = "相关操作";
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetUrl");
    }

    public String getCaption() {
        return caption;
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** A new link at the end of the section. */
    public UrlRecord addUrl() {
        // Stores the new record first and then returns it, so the caller fills in its url and name
        // afterwards and output reads those values.
        return addUrl(new UrlRecord());
    }

    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    public List<UrlRecord> getUrls() {
        return urls;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // Checks null as well as empty because setCaption accepts null; either case skips the
        // heading, while the list tags are printed even with no links.
        if (caption != null && !"".equals(caption))
            html.print("<h4>%s</h4>", escape(caption));
        html.print("<ul>");
        for (UrlRecord url : urls) {
            html.print("<li><a href=\"%s\"", escape(url.getUrl()));
            if (url.getTarget() != null)
                html.print(" target=\"%s\"", escape(url.getTarget()));
            html.print(">%s</a></li>", escape(url.getName()));
        }
        html.print("</ul>");
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
