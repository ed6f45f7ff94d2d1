// Stand-in for the framework's grid of blocks (cn.cerc.ui.ssr.grid.VuiGrid): a <table> with a header
// of the blocks' titles and, for each record of its data set, a row of their values.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.block.SsrChunkItem;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiGrid extends VuiChunk {
    private final SsrGridStyleDefault defaultStyle = new SsrGridStyleDefault();
    private String templateId;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dbgrid");
    }

    @Override
    public VuiGrid dataSet(DataSet dataSet) {
        super.dataSet(dataSet);
        return this;
    }

    @Override
    public VuiGrid strict(boolean strict) {
        super.strict(strict);
        return this;
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    @Override
    public SsrGridStyleDefault defaultStyle() {
        return defaultStyle;
    }

    public <T extends SsrBlock> T addBlock(T block) {
        block.setOwner(this);
        return block;
    }

    /** The column blocks of the grid (a caller adds values to each with toMap). */
    public java.util.List<SsrBlock> template() {
        java.util.List<SsrBlock> items = new java.util.ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof SsrBlock block)
                items.add(block);
        return items;
    }

    /** Loads the columns the user saved for this template; the stand-in keeps every column. */
    public void loadConfig(IHandle handle) {
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<tr>");
        for (UIComponent child : getComponents())
            html.print("<th>%s</th>", escape(child instanceof SsrChunkItem item ? item.title() : ""));
        html.println("</tr>");
        DataSet dataSet = dataSet();
        if (dataSet != null) {
            for (int i = 1; i <= dataSet.size(); i++) {
                dataSet.setRecNo(i);
                html.print("<tr>");
                for (UIComponent child : getComponents()) {
                    html.print("<td>");
                    if (child instanceof SsrChunkItem item)
                        item.outputValue(html);
                    else
                        child.output(html);
                    html.print("</td>");
                }
                html.println("</tr>");
            }
        }
        endOutput(html);
    }
}
