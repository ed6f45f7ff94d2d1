// Stand-in for the framework's yes/no block of a VuiForm (cn.cerc.ui.ssr.form): a checkbox posting
// "true"; an unchecked box posts nothing and reads as "false".
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.HtmlWriter;

public class FormBooleanField extends SsrFormField<FormBooleanField> {

    public FormBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, String name, String value) {
        boolean checked = "true".equalsIgnoreCase(value) || "1".equals(value);
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s>", escape(name), escape(name),
                checked ? " checked" : "");
    }
}
