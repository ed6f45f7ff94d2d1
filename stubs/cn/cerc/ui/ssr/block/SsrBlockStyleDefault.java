// Stand-in for the framework's default item style of card blocks
// (cn.cerc.ui.ssr.block.SsrBlockStyleDefault): makes the items the slots hold.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    public SsrChunkItem getString(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    public SsrChunkItem getNumber(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    public SsrChunkItem getRowString(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    /** The record number of the card. */
    public SsrChunkItem getIt() {
        return new SsrChunkItem("", "It_");
    }

    /** A checkbox named name whose value the caller gives. */
    public SsrChunkItem getCheckboxIt(String name, Supplier<String> value) {
        SsrChunkItem item = new SsrChunkItem("", null);
        return item.text(() -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", name,
                value.get().replace("\"", "&quot;")));
    }

    /** A checkbox named name holding the value of field. */
    public SsrChunkItem getCheckboxIt(String name, String field) {
        SsrChunkItem item = new SsrChunkItem("", field);
        return item;
    }
}
