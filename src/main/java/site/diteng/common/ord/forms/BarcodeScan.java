package site.diteng.common.ord.forms;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The barcode input of a document page (a scanner types the code and Enter); posts "barcode" to the
 * page's scan action.
 */
public class BarcodeScan extends UIComponent {

    public BarcodeScan() {
        setId("barcode");
    }

    @Override
    public BarcodeScan setOwner(UIComponent owner) {
        super.setOwner(owner);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"barcode\" placeholder=\"扫描条码\">", escape(getId()));
    }
}
