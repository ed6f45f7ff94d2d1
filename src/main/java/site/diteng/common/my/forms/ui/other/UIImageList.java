package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A captioned list of images (links to them).
 */
public class UIImageList extends UIComponent {
    private final String caption;
    /**
     * Each item is {image url, delete url}; the delete url is "" when deleting is not offered for
     * that image.
     */
    private final List<String[]> items = new ArrayList<>();

    public UIImageList(UIComponent owner, String caption) {
        super(owner);
        this.caption = caption;
    }

    /** An image at url; deleteUrl (when not empty and allowed) offers removing it. */
    /** An image that can be deleted through deleteUrl. */
    public UIImageList add(String url, String deleteUrl) {
        return add(url, deleteUrl, true);
    }

    public UIImageList add(String url, String deleteUrl, boolean allowDelete) {
        // With allowDelete false the delete url is dropped, so no delete link is printed.
        items.add(new String[] { url, allowDelete ? deleteUrl : "" });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"imageList\"><h4>%s</h4>", escape(caption));
        for (String[] item : items) {
            // The same url is both the link target and the thumbnail source; clicking opens the
            // full image in a new tab.
            html.print("<a href=\"%s\" target=\"_blank\"><img src=\"%s\" width=\"120\"></a>", escape(item[0]),
                    escape(item[0]));
            if (!"".equals(item[1]))
                html.print(" <a href=\"%s\">删除</a>", escape(item[1]));
        }
        html.print("</div>");
    }
}
