package site.diteng.common.admin.forms.ui;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.block.SsrChunkItem;

/**
 * The product's extra grid columns: texts the page builds and the product description.
 */
public class SsrGridStyleCommon {

    /** A column whose content (markup allowed) the caller builds for the current record. */
    public SsrChunkItem getCustomString(String title, String field, Supplier<String> text, int width) {
        return new SsrChunkItem(title, field).text(text);
    }

    /** The document number of the current record as a link to url (statusField: its status). */
    public SsrChunkItem getTBNoNew(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<String> url) {
        return new SsrChunkItem(title, field).url(url);
    }

    /** The description and spec of the product of the current record. */
    public SsrChunkItem getDescSpecField(DataSet dataSet, String title, String field) {
        // The supplier is called per row, so it reads whichever record of dataSet is current at
        // that moment.
        return new SsrChunkItem(title, field).text(() -> {
            String spec = dataSet.getString("Spec_");
            // The spec follows after a space only when not empty. "Bolt" with spec "M6" gives
            // "Bolt M6"; with no spec, just "Bolt".
            String text = dataSet.getString("Desc_") + ("".equals(spec) ? "" : " " + spec);
            // & goes first so the &lt; added next is not turned into &amp;lt;.
            return text.replace("&", "&amp;").replace("<", "&lt;");
        });
    }
}
