package site.diteng.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * An address input: the area (field), the detail address (detailField) and its coordinates
 * (lonlatField, hidden); the real client picks them on a map.
 */
public class SelectAddressField extends AbstractField {
    private final String detailField;
    private final String lonlatField;

    public SelectAddressField(UIComponent owner, String name, String field, String detailField, String lonlatField) {
        super(owner, name, field);
        this.detailField = detailField;
        this.lonlatField = lonlatField;
    }

    /** The picker of saved addresses the real client opens first, filling the fields given. */
    public SelectAddressField setFirstDialog(String dialog, String caption, String[] fields) {
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        // The base class writes the area input first, then the detail address and the hidden
        // coordinates follow, each posted under its own field name.
        super.outputInput(html, row);
        // A null row renders empty values. Only the detail input follows the read-only state; the
        // hidden input never carries it.
        html.print("<input type=\"text\" name=\"%s\" value=\"%s\"%s>", escape(detailField),
                escape(row == null ? "" : row.getString(detailField)), isReadonly() ? " readonly" : "");
        html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escape(lonlatField),
                escape(row == null ? "" : row.getString(lonlatField)));
    }
}
