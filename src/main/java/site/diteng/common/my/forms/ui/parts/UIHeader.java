package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * The page header: a path of links back to the pages this one belongs to, then the page title.
 */
public class UIHeader extends UIComponent {
    private String pageTitle = "";
    private final List<UrlRecord> leftMenus = new ArrayList<>();

    public UIHeader(UIComponent owner) {
        super(owner);
        setRootLabel("header");
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        // Null becomes "", so the title span is always printed, possibly empty.
        this.pageTitle = pageTitle == null ? "" : pageTitle;
        return this;
    }

    /** Adds a link to the path shown before the title. */
    public UIHeader addLeftMenu(String url, String name) {
        leftMenus.add(new UrlRecord(url, name));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<nav>");
        // Links print in the order they were added, each followed by " > ", so the last one leads
        // into the title.
        for (UrlRecord item : leftMenus)
            html.print("<a href=\"%s\">%s</a> &gt; ", escape(item.getUrl()), escape(item.getName()));
        html.print("<span class=\"pageTitle\">%s</span>", escape(pageTitle));
        html.print("</nav>");
        // Children print after the path, inside the header.
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
