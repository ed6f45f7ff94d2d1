/*
 * A grid column that shows a product as its name and specification, taken from two row fields, and
 * falls back to the part code when both are empty. The three-argument constructor uses the part
 * code field as the column's own field. setDescField and setSpecField point the two text fields
 * elsewhere and return the field for chaining.
 */
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A product column: its name and specification (Desc_, Spec_ of the row), the part code as the field. */
public class DescSpecField extends AbstractField {
    private String partCodeField;
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String partCodeField) {
        this(owner, name, partCodeField, partCodeField);
    }

    public DescSpecField(UIComponent owner, String name, String field, String partCodeField) {
        super(owner, name, field, 10);
        this.partCodeField = partCodeField;
    }

    public String getPartCodeField() {
        return partCodeField;
    }

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String desc = row.getString(descField);
        String spec = row.getString(specField);
        // For example, Desc_ "Bolt" with Spec_ "M6" gives "Bolt M6", an empty spec gives "Bolt",
        // and both empty give the part code.
        if ("".equals(desc) && "".equals(spec))
            return row.getString(partCodeField);
        return "".equals(spec) ? desc : desc + " " + spec;
    }
}
