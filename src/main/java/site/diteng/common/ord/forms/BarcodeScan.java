package site.diteng.common.ord.forms;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The barcode input of a document page (a scanner types the code and Enter); posts "barcode" to the
 * page's scan action.
 */
public class BarcodeScan extends UIComponent {
    private String action;
    private double width;

    public BarcodeScan() {
        // The default id is "barcode". Two scans on one page would share it unless the id is
        // changed.
        setId("barcode");
    }

    @Override
    public BarcodeScan setOwner(UIComponent owner) {
        super.setOwner(owner);
        return this;
    }

    /** The page method the scanned code is posted to; without one the input stays in the page's own form. */
    public BarcodeScan setAction(String action) {
        this.action = action;
        return this;
    }

    /** Width of the input in em. */
    public BarcodeScan setWidth(double width) {
        this.width = width;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Without an action no form is written, so the input posts with whatever form already
        // encloses it.
        if (action != null)
            html.print("<form method=\"post\" action=\"%s\">", escape(action));
        html.print("<input type=\"text\" id=\"%s\" name=\"barcode\" placeholder=\"扫描条码\"", escape(getId()));
        // A width of 0 or less keeps the browser's width. setWidth(12) prints "width:12.0em".
        if (width > 0)
            html.print(" style=\"width:%sem\"", width);
        html.print(">");
        if (action != null)
            html.print("</form>");
    }
}
