// Stand-in for the framework's data field (cn.cerc.ui.fields.AbstractField): a column of a grid,
// or a labelled input when placed inside a form.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private int width;
    private String shortName;
    private String align;
    private boolean readonly;
    private boolean hidden;
    private String placeholder;
    private String pattern;
    private boolean required;
    private boolean autofocus;
    private boolean showStar;
    private String dialog;
    private String onclick;
    private String oninput;
    private String value;
    private BiConsumer<DataRow, UrlRecord> urlBuilder;
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private ColumnEditor editor;
    private String htmType;

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** Asks for an input in each grid row for this column (unless readonly). */
    public ColumnEditor getEditor() {
        if (editor == null)
            editor = new ColumnEditor();
        return editor;
    }

    public boolean hasEditor() {
        return editor != null;
    }

    /** The value of this field in the record of the form holding it. */
    public String getString() {
        DataRow row = findRecord();
        return row == null || field == null ? "" : row.getString(field);
    }

    /** The value of this field in the record of the form holding it, as an integer. */
    public int getInt() {
        DataRow row = findRecord();
        return row == null || field == null ? 0 : row.getInt(field);
    }

    /** The value of this field in the record of the form holding it, as a number. */
    public double getDouble() {
        DataRow row = findRecord();
        return row == null || field == null ? 0 : row.getDouble(field);
    }

    /** The role attribute of the real client's cell; kept only. */
    public AbstractField setRole(String role) {
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** The short caption of phone lists ("" hides it); falls back to the name when not set. */
    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The type of the input printed for the field (e.g. "number"), instead of the field's own. */
    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** Marks the label with a star (a value is expected). */
    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    /** The picker dialog of the real client; the stand-in keeps it and shows a plain input. */
    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    /** The picker dialog with its parameters; the stand-in keeps the dialog name only. */
    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = dialog;
        return this;
    }

    /** The picker dialog of the field (toString: its name). */
    public FieldDialog getDialog() {
        return new FieldDialog();
    }

    public class FieldDialog {

        /** Takes the picker away (the value is not to be picked). */
        public void close() {
            dialog = null;
        }

        @Override
        public String toString() {
            return dialog == null ? "" : dialog;
        }
    }

    /** Client script run on click; kept only, the stand-in prints no script. */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** Client script run on input; kept only, the stand-in prints no script. */
    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    private cn.cerc.ui.core.UIComponent mark;

    /** A note shown after the input (e.g. why the value may not change). */
    public AbstractField setMark(cn.cerc.ui.core.UIComponent mark) {
        this.mark = mark;
        return this;
    }

    /** The value shown in the input when the record has none. */
    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    /** Makes the cell a link; the builder fills the url from the row. */
    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    /** Lets the caller print the cell content itself. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    /** The value of this field in the row as display text. */
    public String getText(DataRow row) {
        return row == null || field == null ? "" : row.getString(field);
    }

    /** The raw value put into an input when the field is inside a form. */
    protected String getInputValue(DataRow row) {
        if ((row == null || !row.hasValue(field)) && value != null)
            return value;
        return getText(row);
    }

    /** Prints the content of one grid cell for the given row (recNo counts from 1). */
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        if (editor != null && !readonly && textBuilder == null) {
            html.print("<input type=\"%s\" name=\"%s\" value=\"%s\">", inputType(), escape(field),
                    escape(getInputValue(row)));
            return;
        }
        if (textBuilder != null) {
            textBuilder.accept(row, html);
            return;
        }
        String text = escape(getText(row));
        if (urlBuilder != null) {
            UrlRecord url = new UrlRecord();
            urlBuilder.accept(row, url);
            if (url.getSite() != null && !"".equals(url.getSite())) {
                html.print("<a href=\"").print(escape(url.getUrl())).print("\"");
                if (url.getTarget() != null)
                    html.print(" target=\"").print(escape(url.getTarget())).print("\"");
                html.print(">").print(url.getName() != null ? escape(url.getName()) : text).print("</a>");
                return;
            }
        }
        html.print(text);
    }

    /** Inside a form: a label and an input named after the field, holding the current value. */
    @Override
    public void output(HtmlWriter html) {
        if (hidden) {
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escape(field), escape(getInputValue(findRecord())));
            return;
        }
        // the name is the page's own HTML (plain text or a link), written as it is
        html.print("<div class=\"field\"><label for=\"%s\">%s%s</label>", escape(field), showStar ? "*" : "",
                name);
        outputInput(html, findRecord());
        if (mark != null)
            mark.output(html);
        html.print("</div>");
    }

    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", htmType != null ? htmType : inputType(),
                escape(field), escape(field),
                escape(getInputValue(row)));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", escape(pattern));
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        html.print(readonly ? " readonly>" : ">");
    }

    protected String inputType() {
        return "text";
    }

    /** The current record of the nearest owner that offers one. */
    protected DataRow findRecord() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IRecordSource source)
                return source.current();
            item = item.getOwner();
        }
        return null;
    }
}
