// Stand-in for the framework's default item style of card blocks
// (cn.cerc.ui.ssr.block.SsrBlockStyleDefault): makes the items the slots hold.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    public BlockStringField getString(String title, String field) {
        return new BlockStringField(title, field);
    }

    public SsrChunkItem getNumber(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    public SsrChunkItem getRowString(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    public SsrChunkItem getBoolean(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    public SsrChunkItem getRowNumber(String title, String field) {
        return new SsrChunkItem(title, field);
    }

    /** An operation link to the url the caller builds for the card's record. */
    public SsrChunkItem getOpera(Supplier<String> url) {
        return new SsrChunkItem("", null).text(() -> "内容").url(url);
    }

    /** A yes/no value of the record, shown as a row. */
    public SsrChunkItem getRowBoolean(String title, String field) {
        return getBoolean(title, field);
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

    /** A checkbox named name whose value the caller gives. */
    public SsrChunkItem getCheckbox(String name, Supplier<String> value) {
        return getCheckboxIt(name, value);
    }

    /** A checkbox named name holding the value of field. */
    public SsrChunkItem getCheckboxIt(String name, String field) {
        SsrChunkItem item = new SsrChunkItem("", field);
        return item;
    }
}
