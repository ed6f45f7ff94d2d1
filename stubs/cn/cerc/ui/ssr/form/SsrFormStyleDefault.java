// Stand-in for the framework's default block style of a VuiForm
// (cn.cerc.ui.ssr.form.SsrFormStyleDefault): makes the blocks a form holds.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    public FormDateField getDate(String title, String field) {
        return new FormDateField(title, field);
    }

    /** A date and time input; its kind may narrow it to a date or a year and month. */
    public FormDateField getDatetime(String title, String field) {
        return new FormDateField(title, field);
    }

    public FormDateRangeField getDateRange(String title, String fromField, String toField) {
        return new FormDateRangeField(title, fromField, toField);
    }

    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    public FormNumberField getNumber(String title, String field) {
        return new FormNumberField(title, field);
    }

    /** A code input with its picker dialog; the stand-in shows a plain input for the code. */
    public FormStringField getCodeName(String title, String field, String... dialog) {
        return new FormStringField(title, field).dialog(dialog);
    }

    public FormHiddenField getHiddenField(String title, String field) {
        return new FormHiddenField(title, field);
    }

    public FormSearchTextButton getSearchTextButton() {
        return new FormSearchTextButton();
    }

    /** Tabs choosing a value of field (the items come with toMap); the stand-in shows a drop-down. */
    public FormStringField getTabsButton(String field) {
        return new FormStringField("", field).hideTitle(true);
    }

    public FormSubmitButton getSubmitButton() {
        return new FormSubmitButton();
    }
}
