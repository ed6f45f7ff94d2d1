/*
 * A grid column showing Class1_, Class2_ and Class3_ of a row joined by hyphens, skipping the
 * lower classes that are empty.
 */
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A product class column: Class1_, Class2_, Class3_ of the row joined with "-".
 */
public class PartClassField extends AbstractField {

    public PartClassField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        // Class1_ always starts the text, even when empty, so "A","","C" gives "A-C" and "","B",""
        // gives "-B".
        StringBuilder sb = new StringBuilder(row.getString("Class1_"));
        for (String field : new String[] { "Class2_", "Class3_" }) {
            if (!"".equals(row.getString(field)))
                sb.append("-").append(row.getString(field));
        }
        return sb.toString();
    }
}
