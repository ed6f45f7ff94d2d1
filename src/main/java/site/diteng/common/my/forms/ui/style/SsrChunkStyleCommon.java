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
        // The supplier's text is not escaped here, so it may carry markup.
        return new SsrChunkItem(title, field).text(text);
    }

    /** A user of the current record: the name (nameField), else the code. */
    public SsrChunkItem getUserField(String title, String codeField, String nameField) {
        // The name is shown unless it is empty, in which case the code is shown. Only & and < are
        // escaped, which is enough for element text. Example: name "" and code "A&B" show
        // "A&amp;B".
        return new SsrChunkItem(title, nameField).rowText(row -> ("".equals(row.getString(nameField))
                ? row.getString(codeField) : row.getString(nameField)).replace("&", "&amp;").replace("<", "&lt;"));
    }

    /** A customer of the current record: the name (nameField), else the code. */
    public SsrChunkItem getCusField(String title, String codeField, String nameField) {
        // Same rule as getUserField: the name, or the code when the name is empty, with & and <
        // escaped.
        return new SsrChunkItem(title, nameField).rowText(row -> ("".equals(row.getString(nameField))
                ? row.getString(codeField) : row.getString(nameField)).replace("&", "&amp;").replace("<", "&lt;"));
    }

    /** Like getCusField, shown as a row of its own. */
    public SsrChunkItem getRowCusField(String title, String codeField, String nameField) {
        // Same text as getCusField.
        return new SsrChunkItem(title, nameField).rowText(row -> ("".equals(row.getString(nameField))
                ? row.getString(codeField) : row.getString(nameField)).replace("&", "&amp;").replace("<", "&lt;"));
    }

    /** A member (vip card) of the current record: the name (nameField), else the code. */
    public SsrChunkItem getVipField(String title, String codeField, String nameField) {
        // Same rule as getUserField.
        return new SsrChunkItem(title, nameField).rowText(row -> ("".equals(row.getString(nameField))
                ? row.getString(codeField) : row.getString(nameField)).replace("&", "&amp;").replace("<", "&lt;"));
    }

    /** Like getCustomString, shown as a row of its own. */
    public SsrChunkItem getCustomRowString(String title, String field, Supplier<String> text) {
        // The supplier's text is not escaped here.
        return new SsrChunkItem(title, field).text(text);
    }

    /** The description and spec of the product of the current record. */
    public DescSpecItem getDescSpecField(DataSet dataSet, String field) {
        // No title.
        return new DescSpecItem(dataSet, "", field);
    }

    /** The description and spec under a title (codeField names the product's code field). */
    public DescSpecItem getDescSpecField(DataSet dataSet, String title, String field, String codeField) {
        return new DescSpecItem(dataSet, title, field);
    }

    /** The description and spec of the record (Desc_ and Spec_ unless other fields are named). */
    public static class DescSpecItem extends SsrChunkItem {
        private String descField = "Desc_";
        private String specField = "Spec_";

        DescSpecItem(DataSet dataSet, String title, String field) {
            super(title, field);
            text(() -> {
                // Read each time the item is printed, from the dataSet's current record, so field
                // names changed later through descField or specField still apply.
                String spec = dataSet.getString(specField);
                // Example: Desc_ "Bolt" and Spec_ "M6" give "Bolt M6"; an empty spec gives "Bolt"
                // with no trailing space.
                String text = dataSet.getString(descField) + ("".equals(spec) ? "" : " " + spec);
                return text.replace("&", "&amp;").replace("<", "&lt;");
            });
        }

        public DescSpecItem descField(String descField) {
            this.descField = descField;
            return this;
        }

        public DescSpecItem specField(String specField) {
            this.specField = specField;
            return this;
        }
    }

    /** Like getCustomString, without its title. */
    public SsrChunkItem getCustomHideTitle(String title, String field, Supplier<String> text) {
        // The title is still given, even though it is not shown.
        return new SsrChunkItem(title, field).text(text).hideTitle();
    }

    /** The document number in field as a link to its document. */
    /** The same link, the text "number-item" from itField. */
    public SsrChunkItem getTBLinkField(String title, String field, String itField) {
        return new SsrChunkItem(title, field)
                .rowText(row -> site.diteng.common.admin.utils.SsrTemplateUtils.getTBlinkField(row, field, itField));
    }

    public SsrChunkItem getTBLinkField(String title, String field) {
        return new SsrChunkItem(title, field)
                .rowText(row -> site.diteng.common.admin.utils.SsrTemplateUtils.getTBlinkField(row, field));
    }

    /** The product class of the record: Class1_, Class2_, Class3_ joined with "-". */
    public SsrChunkItem getPartClassField() {
        return new SsrChunkItem("类别", "Class1_").rowText(row -> {
            // Empty classes are skipped together with their dash. Example: "A", "B", "" give
            // "A-B", and "A", "", "C" give "A-C".
            StringBuilder sb = new StringBuilder(row.getString("Class1_"));
            for (String item : new String[] { "Class2_", "Class3_" })
                if (!"".equals(row.getString(item)))
                    sb.append("-").append(row.getString(item));
            return sb.toString().replace("&", "&amp;").replace("<", "&lt;");
        });
    }

    /** Like getTBNo (the newer card layout). */
    public SsrChunkItem getNewTBNo(DataSet dataSet, String title, String field, String statusField,
            Supplier<String> url) {
        // Builds the same item as getTBNo.
        return getTBNo(dataSet, title, field, statusField, url);
    }

    /** The document number of the current record as a link to url, followed by its status. */
    public SsrChunkItem getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrChunkItem(title, field).url(url);
    }
}
