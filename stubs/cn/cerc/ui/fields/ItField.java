// Stand-in for the framework's row number column (cn.cerc.ui.fields.ItField).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 1);
        setAlign("center");
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        html.print(String.valueOf(recNo));
    }
}
