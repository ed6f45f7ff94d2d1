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
    private String title;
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

    private java.util.function.Function<cn.cerc.db.core.DataRow, String> rowText;

    /** The caller prints the value (markup allowed) from the card's current record. */
    public SsrChunkItem rowText(java.util.function.Function<cn.cerc.db.core.DataRow, String> rowText) {
        this.rowText = rowText;
        this.raw = true;
        return this;
    }

    private List<String> captions;

    /** Shows the caption at the value's index (e.g. 0 草稿, 1 生效) instead of the number. */
    public SsrChunkItem toList(List<String> captions) {
        this.captions = captions;
        return this;
    }

    public SsrChunkItem toList(Enum<?>[] items) {
        List<String> list = new java.util.ArrayList<>();
        for (Enum<?> item : items)
            list.add(item.name());
        return toList(list);
    }

    /** A fixed text shown instead of the field's value (markup allowed). */
    public SsrChunkItem text(String text) {
        return text(() -> text);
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

    public SsrChunkItem title(String title) {
        this.title = title;
        return this;
    }

    public String title() {
        return title;
    }

    /** Named callbacks of the real client's templates; "url" sets the item's link. */
    public SsrChunkItem onCallback(String key, Supplier<String> callback) {
        if ("url".equals(key))
            this.url = callback;
        return this;
    }

    /** Shows the item as a row of its own in the real client; the stand-in prints it in its slot. */
    public SsrChunkItem row() {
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

    private String formatStyle;
    private String trueText;
    private String falseText;

    /** Shows a yes/no field as this text when true. */
    public SsrChunkItem trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    /** Shows a yes/no field as this text when false. */
    public SsrChunkItem falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    /** Number pattern of the value (java.text.DecimalFormat, e.g. "#.##"). */
    public SsrChunkItem formatStyle(String formatStyle) {
        this.formatStyle = formatStyle;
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
        if (!hideTitle && title != null && !"".equals(title))
            html.print("<span class=\"title\">%s：</span>", escape(title));
        outputValue(html);
    }

    /** Prints the value (or its link) without the title, as a grid cell shows it. */
    public void outputValue(HtmlWriter html) {
        DataSet ds = dataSet();
        String value;
        if (rowText != null)
            value = ds == null ? "" : rowText.apply(ds.current());
        else
            value = text != null ? text.get() : (ds == null || field == null ? "" : ds.getString(field));
        if ((trueText != null || falseText != null) && rowText == null && text == null && ds != null && field != null)
            value = ds.getBoolean(field) ? (trueText == null ? "" : trueText) : (falseText == null ? "" : falseText);
        if (formatStyle != null && rowText == null && text == null && ds != null && field != null)
            value = new java.text.DecimalFormat(formatStyle).format(ds.getDouble(field));
        if (captions != null && value.matches("\\d+") && Integer.parseInt(value) < captions.size())
            value = captions.get(Integer.parseInt(value));
        String shown = raw ? value : escape(value);
        if (url != null && target != null)
            html.print("<a href=\"%s\" target=\"%s\">%s</a>", escape(url.get()), escape(target), shown);
        else if (url != null)
            html.print("<a href=\"%s\">%s</a>", escape(url.get()), shown);
        else
            html.print(shown);
    }
}
