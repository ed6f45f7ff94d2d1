// Stand-in for the framework's number block of a VuiForm (cn.cerc.ui.ssr.form).
package cn.cerc.ui.ssr.form;

public class FormNumberField extends SsrFormField<FormNumberField> {

    public FormNumberField(String title, String field) {
        super(title, field);
    }

    @Override
    protected String inputType() {
        return "number";
    }
}
