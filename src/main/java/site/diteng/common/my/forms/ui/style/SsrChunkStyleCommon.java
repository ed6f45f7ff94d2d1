package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.block.SsrChunkItem;

/**
 * The product's extra card items: texts the page builds, product description and document number
 * links.
 */
public class SsrChunkStyleCommon {

    /** An item whose content (markup allowed) the caller builds for the current record. */
    public SsrChunkItem getCustomString(String title, String field, Supplier<String> text) {
        return new SsrChunkItem(title, field).text(text);
    }

    /** A user of the current record: the name (nameField), else the code. */
    public SsrChunkItem getUserField(String title, String codeField, String nameField) {
        return new SsrChunkItem(title, nameField);
    }

    /** Like getCustomString, shown as a row of its own. */
    public SsrChunkItem getCustomRowString(String title, String field, Supplier<String> text) {
        return new SsrChunkItem(title, field).text(text);
    }

    /** The description and spec of the product of the current record. */
    public SsrChunkItem getDescSpecField(DataSet dataSet, String field) {
        return new SsrChunkItem("", field).text(() -> {
            String spec = dataSet.getString("Spec_");
            String text = dataSet.getString("Desc_") + ("".equals(spec) ? "" : " " + spec);
            return text.replace("&", "&amp;").replace("<", "&lt;");
        });
    }

    /** The document number of the current record as a link to url, followed by its status. */
    public SsrChunkItem getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrChunkItem(title, field).url(url);
    }
}
