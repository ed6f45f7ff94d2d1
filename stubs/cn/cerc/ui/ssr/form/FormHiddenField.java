// Stand-in for the framework's hidden block of a VuiForm: a hidden input carrying the field's value.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.HtmlWriter;

public class FormHiddenField extends SsrFormField<FormHiddenField> {

    public FormHiddenField(String title, String field) {
        super(title, field);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escape(field()), escape(valueOf(field())));
    }
}
