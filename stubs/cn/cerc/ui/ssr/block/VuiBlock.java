// Stand-in for the framework's card blocks (cn.cerc.ui.ssr.block.VuiBlock*): one line of a card with
// numbered slots, each an item printing a value of the current record.
package cn.cerc.ui.ssr.block;

import java.util.Map;
import java.util.TreeMap;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public abstract class VuiBlock extends UIComponent {
    private final Map<Integer, SsrBlock> slots = new TreeMap<>();

    public VuiBlock(UIComponent owner) {
        super(owner);
    }

    protected VuiBlock slot(int index, SsrBlock block) {
        slots.put(index, block);
        return this;
    }

    public VuiBlock slot0(SsrBlock block) {
        return slot(0, block);
    }

    public VuiBlock slot1(SsrBlock block) {
        return slot(1, block);
    }

    public VuiBlock slot2(SsrBlock block) {
        return slot(2, block);
    }

    public VuiBlock slot3(SsrBlock block) {
        return slot(3, block);
    }

    /** The widths of the slots in the real client; the stand-in prints them in a row. */
    public VuiBlock ratio(int... ratio) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"line\">");
        for (SsrBlock block : slots.values()) {
            html.print("<span class=\"slot\">");
            block.output(html);
            html.print("</span> ");
        }
        html.print("</div>");
    }
}
