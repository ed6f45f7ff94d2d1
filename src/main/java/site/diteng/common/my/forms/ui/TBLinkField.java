package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import site.diteng.common.admin.other.TBType;

/**
 * A document number column linking to the document: TFrmTran + the number's two-letter kind + ".modify"
 * (e.g. OD... opens TFrmTranOD.modify?tbNo=OD...); with an item field the text shows "number-item".
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 6);
        this.itField = itField;
        createUrl((row, url) -> {
            String tbNo = row.getString(field);
            // A number shorter than two characters gets no link target. Otherwise its first two
            // letters pick the edit page: OD123 opens TFrmTranOD.modify?tbNo=OD123.
            if (tbNo.length() >= 2) {
                url.setSite("TFrmTran" + tbNo.substring(0, 2) + ".modify");
                url.putParam("tbNo", tbNo);
            }
        });
    }

    /** Points url at the edit page of documents of type tb (nothing when tb is null). */
    public static void buildUrl(UrlRecord url, TBType tb) {
        if (tb != null)
            url.setSite("TFrmTran" + tb.name() + ".modify");
    }

    @Override
    public String getText(DataRow row) {
        String text = super.getText(row);
        // An item of zero or less is left off and the bare number is shown; item 3 of OD123 reads
        // OD123-3.
        if (row != null && itField != null && row.getInt(itField) > 0)
            text = text + "-" + row.getInt(itField);
        return text;
    }
}
