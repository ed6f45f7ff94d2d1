package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UrlRecord;

/**
 * Markup pieces of the card and grid blocks.
 */
public class SsrTemplateUtils {

    /** A link to the document of the number in tbNoField (TFrmTran + its two-letter kind + ".modify"). */
    public static String getTBlinkField(DataRow row, String tbNoField) {
        return getTBlinkField(row, tbNoField, null);
    }

    /** The same link; the text shows "number-item" when itField holds an item number. */
    public static String getTBlinkField(DataRow row, String tbNoField, String itField) {
        String tbNo = row.getString(tbNoField);
        String text = tbNo;
        // An item number of 0 or less leaves the bare document number.
        if (itField != null && row.getInt(itField) > 0)
            text = text + "-" + row.getInt(itField);
        // A number shorter than two characters has no kind prefix to build a link from, so it is
        // shown as plain text.
        if (tbNo.length() < 2)
            return escape(text);
        UrlRecord url = new UrlRecord();
        // The first two characters pick the page: "BC2612120001" opens TFrmTranBC.modify.
        url.setSite("TFrmTran" + tbNo.substring(0, 2) + ".modify");
        url.putParam("tbNo", tbNo);
        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escape(url.getUrl()),
                escape(text));
    }

    private static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
