package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * A toolbar section of export links (see UISheetUrl).
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        // Only the caption differs from UISheetUrl, and it can still be changed.
        setCaption("数据导出");
    }
}
