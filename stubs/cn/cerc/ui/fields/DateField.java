// Stand-in for the framework's date field (cn.cerc.ui.fields.DateField): shows yyyy-MM-dd.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        String text = super.getText(row);
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    /** The date in the record of the form holding the field; null when empty. */
    public FastDate getDate() {
        String text = getString();
        return "".equals(text) ? null : new FastDate(text);
    }

    @Override
    protected String inputType() {
        return "date";
    }
}
