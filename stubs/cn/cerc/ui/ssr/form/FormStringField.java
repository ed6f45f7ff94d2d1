// Stand-in for the framework's text block of a VuiForm (cn.cerc.ui.ssr.form.FormStringField).
package cn.cerc.ui.ssr.form;

public class FormStringField extends SsrFormField<FormStringField> {

    public FormStringField(String title, String field) {
        super(title, field);
    }

    /** As a code/name field (getCodeName): the field holding the code. */
    public String codeField() {
        return field();
    }

    /** As a code/name field: the field holding the name shown for the code (code field + "_name"). */
    public String nameField() {
        return field() + "_name";
    }
}
