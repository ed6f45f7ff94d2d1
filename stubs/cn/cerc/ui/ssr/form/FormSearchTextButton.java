// Stand-in for the framework's search box block of a VuiForm (cn.cerc.ui.ssr.form): a text input
// with the search (submit) button.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.HtmlWriter;

public class FormSearchTextButton extends SsrFormField<FormSearchTextButton> {

    public FormSearchTextButton() {
        super("查询条件", "SearchText_");
        placeholder("请输入查询条件");
    }

    private String maxRecordField;
    private String submitValue = "search";

    /** The record field holding the most rows to load; the stand-in prints it as a number input. */
    public FormSearchTextButton maxRecord(String field) {
        this.maxRecordField = field;
        return this;
    }

    /** A display option of the real client (e.g. "_searchTextTitle"); kept only. */
    public FormSearchTextButton option(String key, String value) {
        return this;
    }

    /** The value the search button posts under "submit". */
    public FormSearchTextButton submitValue(String value) {
        this.submitValue = value;
        return this;
    }

    @Override
    public java.util.List<String> fields() {
        if (maxRecordField == null)
            return super.fields();
        return java.util.List.of(field(), maxRecordField);
    }

    @Override
    public boolean hasSubmit() {
        return true;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"formField searchText\">");
        outputInput(html, field(), valueOf(field()));
        if (maxRecordField != null)
            html.print("<input type=\"number\" name=\"%s\" value=\"%s\" title=\"载入笔数\">", escape(maxRecordField),
                    escape(valueOf(maxRecordField)));
        html.print("<button type=\"submit\" name=\"submit\" value=\"%s\">查询</button>", escape(submitValue));
        html.println("</div>");
    }
}
