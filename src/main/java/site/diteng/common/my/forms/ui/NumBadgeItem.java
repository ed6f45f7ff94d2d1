package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.ui.page.UIPage;

/**
 * A toolbar link showing a count (of attachments...) next to its caption; the stand-in shows the
 * caption.
 */
public class NumBadgeItem {

    /** A link to url for the document tbNo (parameter tbNo). */
    public static UrlRecord get(UIPage page, String caption, String url, String tbNo) {
        return new UrlRecord().setName(caption).setSite(url).putParam("tbNo", tbNo);
    }
}
