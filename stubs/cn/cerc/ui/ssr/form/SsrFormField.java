// Stand-in helper of the framework's form blocks (cn.cerc.ui.ssr.form): the shared options of a
// labelled input (placeholder, pattern, required, readonly...), chainable on the concrete block.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public abstract class SsrFormField<T extends SsrFormField<T>> extends SsrBlock {
    private String title;
    private String field;
    private String placeholder;
    private String pattern;
    private boolean required;
    private boolean readonly;
    private boolean autofocus;
    private boolean hideTitle;
    private String[] dialog;
    private Map<String, String> items;

    public SsrFormField(String title, String field) {
        this.title = title;
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public String title() {
        return title;
    }

    public T title(String title) {
        this.title = title;
        return self();
    }

    public String field() {
        return field;
    }

    /** The options placeholder, readonly and autofocus set the input's; others are kept. */
    @Override
    public SsrBlock option(String key, String value) {
        switch (key) {
        case "placeholder" -> placeholder(value);
        case "readonly" -> readonly("true".equals(value));
        case "autofocus" -> autofocus("true".equals(value));
        default -> {
        }
        }
        return super.option(key, value);
    }

    private DatetimeKindEnum kind;

    /** What a date field edits (e.g. YearMonth: yyyyMM); the stand-in keeps a text input. */
    public T setKind(DatetimeKindEnum kind) {
        this.kind = kind;
        return self();
    }

    public DatetimeKindEnum kind() {
        return kind;
    }

    public T field(String field) {
        this.field = field;
        return self();
    }

    public T placeholder(String placeholder) {
        this.placeholder = placeholder;
        return self();
    }

    public T pattern(String pattern) {
        this.pattern = pattern;
        return self();
    }

    public T required(boolean required) {
        this.required = required;
        return self();
    }

    public T readonly(boolean readonly) {
        this.readonly = readonly;
        return self();
    }

    public T autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return self();
    }

    public T hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return self();
    }

    /** The picker dialog of the real client; the stand-in keeps it and shows a plain input. */
    public T dialog(String... dialog) {
        this.dialog = dialog;
        return self();
    }

    /** Adds one value/caption pair to the drop-down. */
    @Override
    public T toMap(String key, String value) {
        if (items == null)
            items = new LinkedHashMap<>();
        items.put(key, value);
        return self();
    }

    /** Turns the input into a drop-down of the given value/caption pairs. */
    public T toMap(Map<String, String> items) {
        this.items = new LinkedHashMap<>(items);
        return self();
    }

    public String[] dialog() {
        return dialog;
    }

    @Override
    public List<String> fields() {
        return List.of(field);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"formField\">");
        if (!hideTitle)
            html.print("<label for=\"%s\">%s</label>", escape(field), escape(title));
        outputInput(html, field, valueOf(field));
        html.println("</div>");
    }

    /** Prints one input (or drop-down) named after the field. */
    protected void outputInput(HtmlWriter html, String name, String value) {
        if (items != null) {
            html.print("<select id=\"%s\" name=\"%s\"%s>", escape(name), escape(name), readonly ? " disabled" : "");
            if (placeholder != null && !items.containsKey(""))
                html.print("<option value=\"\">%s</option>", escape(placeholder));
            for (Map.Entry<String, String> item : items.entrySet()) {
                html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", escape(item.getValue()));
            }
            html.print("</select>");
            return;
        }
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", inputType(), escape(name), escape(name),
                escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", escape(pattern));
        if (required)
            html.print(" required");
        if (readonly)
            html.print(" readonly");
        if (autofocus)
            html.print(" autofocus");
        html.print(">");
    }

    protected String inputType() {
        return "text";
    }
}
