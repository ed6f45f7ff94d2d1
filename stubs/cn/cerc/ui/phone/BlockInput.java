// Stand-in for the input of the framework's phone blocks: an <input> (or <textarea> with rows).
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BlockInput extends UIComponent {
    private String name;
    private String value = "";
    private String text;
    private String placeholder;
    private boolean readonly;
    private boolean autofocus;
    private int rows;

    public BlockInput setName(String name) {
        this.name = name;
        return this;
    }

    public BlockInput setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    /** The caption of a search button next to the input. */
    public BlockInput setText(String text) {
        this.text = text;
        return this;
    }

    public BlockInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public BlockInput setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public BlockInput setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public BlockInput setRows(int rows) {
        this.rows = rows;
        return this;
    }

    /** Client script run on click; kept only. */
    public BlockInput setOnclick(String onclick) {
        return this;
    }

    /** Client script run on input; kept only. */
    public BlockInput setOninput(String oninput) {
        return this;
    }

    @Override
    public BlockInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String id = getId() == null ? "" : String.format(" id=\"%s\"", escape(getId()));
        String attrs = String.format("%s name=\"%s\"%s%s%s", id, escape(name != null ? name : getId()),
                placeholder != null ? String.format(" placeholder=\"%s\"", escape(placeholder)) : "",
                readonly ? " readonly" : "", autofocus ? " autofocus" : "");
        if (rows > 0)
            html.print("<textarea rows=\"%d\"%s>%s</textarea>", rows, attrs, escape(value));
        else
            html.print("<input type=\"text\"%s value=\"%s\">", attrs, escape(value));
        if (text != null)
            html.print("<button type=\"submit\">%s</button>", escape(text));
    }
}
