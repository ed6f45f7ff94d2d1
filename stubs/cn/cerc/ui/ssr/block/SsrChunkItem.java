// Stand-in for an item of the framework's card blocks: a caption and the value of a field of the
// card's current record (or a text the caller builds), optionally a link.
package cn.cerc.ui.ssr.block;

import java.util.List;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrChunkItem extends SsrBlock {
    private final String title;
    private final String field;
    private Supplier<String> text;
    private Supplier<String> url;
    private boolean raw;

    public SsrChunkItem(String title, String field) {
        this.title = title;
        this.field = field;
    }

    /** The caller prints the value (markup allowed). */
    public SsrChunkItem text(Supplier<String> text) {
        this.text = text;
        this.raw = true;
        return this;
    }

    private boolean hideTitle;

    public SsrChunkItem hideTitle() {
        this.hideTitle = true;
        return this;
    }

    public SsrChunkItem hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public SsrChunkItem url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    private String target;

    /** A link opened in the target window (e.g. "_blank"). */
    public SsrChunkItem url(String target, Supplier<String> url) {
        this.target = target;
        this.url = url;
        return this;
    }

    @Override
    public List<String> fields() {
        return field == null ? List.of() : List.of(field);
    }

    private DataSet dataSet() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof VuiChunk chunk)
                return chunk.dataSet();
            item = item.getOwner();
        }
        return null;
    }

    @Override
    public void output(HtmlWriter html) {
        DataSet ds = dataSet();
        String value = text != null ? text.get() : (ds == null || field == null ? "" : ds.getString(field));
        if (!hideTitle && title != null && !"".equals(title))
            html.print("<span class=\"title\">%s：</span>", escape(title));
        String shown = raw ? value : escape(value);
        if (url != null && target != null)
            html.print("<a href=\"%s\" target=\"%s\">%s</a>", escape(url.get()), escape(target), shown);
        else if (url != null)
            html.print("<a href=\"%s\">%s</a>", escape(url.get()), shown);
        else
            html.print(shown);
    }
}
