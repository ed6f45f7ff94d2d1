// Stand-in for the framework's date block of a VuiForm (cn.cerc.ui.ssr.form): the value shows as
// yyyy-MM-dd.
package cn.cerc.ui.ssr.form;

public class FormDateField extends SsrFormField<FormDateField> {

    public FormDateField(String title, String field) {
        super(title, field);
    }

    @Override
    protected String valueOf(String field) {
        String text = super.valueOf(field);
        return text.length() > 10 ? text.substring(0, 10) : text;
    }
}
