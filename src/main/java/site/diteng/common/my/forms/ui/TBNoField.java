/*
 * Shows a document number, a space, then the word for the document's status, both read from the
 * same row. A null row gives an empty text.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A document number column followed by the document's status (0 草稿, 1 生效, 2 签核中, -1 作废).
 */
public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField);
        this.statusField = statusField;
    }

    public TBNoField(UIComponent owner, String name, String tbNoField, String statusField, int width) {
        this(owner, name, tbNoField, statusField);
        setWidth(width);
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        // Only 1, 2 and -1 have their own word; 0 and any other value fall to 草稿.
        String status = switch (row.getInt(statusField)) {
        case 1 -> "生效";
        case 2 -> "签核中";
        case -1 -> "作废";
        default -> "草稿";
        };
        // For example, number AB001 with status 2 gives "AB001 签核中".
        return row.getString(getField()) + " " + status;
    }
}
