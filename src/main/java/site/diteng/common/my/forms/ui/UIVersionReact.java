package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The mount point of a page of the newer (React) client; the stand-in prints a placeholder.
 */
public class UIVersionReact extends UIComponent {
    private final String pageName;

    public UIVersionReact(UIComponent owner, String pageName) {
        super(owner);
        this.pageName = pageName;
    }

    /** Data handed to the client page; the stand-in keeps it. */
    public UIVersionReact addReact(String key, cn.cerc.db.core.DataRow data) {
        // The same component is returned so calls can be chained.
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Only the escaped page name is printed, in data-page.
        html.print("<div class=\"react\" data-page=\"%s\"></div>", escape(pageName));
    }
}
