// Stand-in for the framework's card list (cn.cerc.ui.ssr.block.VuiChunk): for each record of its
// data set, its blocks printed as a card (<div>).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet;
    private boolean strict = true;
    private Object page;
    private final SsrBlockStyleDefault defaultStyle = new SsrBlockStyleDefault();

    public VuiChunk(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("chunk");
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** Paging of the real client; the stand-in prints every record. */
    public VuiChunk setPage(Object page) {
        this.page = page;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return defaultStyle;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (dataSet != null) {
            for (int i = 1; i <= dataSet.size(); i++) {
                dataSet.setRecNo(i);
                html.print("<div class=\"card\">");
                for (UIComponent child : getComponents())
                    child.output(html);
                html.println("</div>");
            }
        }
        endOutput(html);
    }
}
