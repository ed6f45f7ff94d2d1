// Stand-in for the framework's default column style of a VuiGrid (cn.cerc.ui.ssr.grid): makes the
// columns a grid holds (the width is the real client's; the stand-in prints plain cells).
package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.SsrChunkItem;

public class SsrGridStyleDefault extends SsrBlockStyleDefault {

    public SsrChunkItem getString(String title, String field, int width) {
        return getString(title, field);
    }

    public SsrChunkItem getDouble(String title, String field, int width) {
        return getNumber(title, field);
    }

    /** A link column ("内容") whose url the caller gives with onCallback("url", ...). */
    public SsrChunkItem getOpera(int width) {
        return new SsrChunkItem("操作", null).text("内容");
    }

    /** A date column. */
    public SsrChunkItem getDate(String title, String field) {
        return getString(title, field);
    }

    @Override
    public SsrChunkItem getIt() {
        return new SsrChunkItem("序", "It_");
    }
}
