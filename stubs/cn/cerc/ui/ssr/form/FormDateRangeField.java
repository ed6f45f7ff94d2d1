// Stand-in for the framework's date range block of a VuiForm (cn.cerc.ui.ssr.form): two date
// inputs (from, to) under one label.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.HtmlWriter;

public class FormDateRangeField extends SsrFormField<FormDateRangeField> {
    private final String toField;

    public FormDateRangeField(String title, String fromField, String toField) {
        super(title, fromField);
        this.toField = toField;
    }

    @Override
    public List<String> fields() {
        return List.of(field(), toField);
    }

    @Override
    protected String valueOf(String field) {
        String text = super.valueOf(field);
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"formField\">");
        html.print("<label for=\"%s\">%s</label>", escape(field()), escape(title()));
        outputInput(html, field(), valueOf(field()));
        html.print(" ~ ");
        outputInput(html, toField, valueOf(toField));
        html.println("</div>");
    }
}
