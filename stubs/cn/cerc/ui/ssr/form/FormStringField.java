// Stand-in for the framework's text block of a VuiForm (cn.cerc.ui.ssr.form.FormStringField).
package cn.cerc.ui.ssr.form;

public class FormStringField extends SsrFormField<FormStringField> {

    public FormStringField(String title, String field) {
        super(title, field);
    }
}
