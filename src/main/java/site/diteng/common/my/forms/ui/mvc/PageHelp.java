package site.diteng.common.my.forms.ui.mvc;

import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The help section of a page, its text kept per page id; the stand-in shows the section caption.
 */
public class PageHelp {

    public static UISheetHelp get(UIComponent toolbar, String pageId) {
        UISheetHelp help = new UISheetHelp(toolbar);
        // Dots become underscores: page TFrmTranOD.modify gets id help_TFrmTranOD_modify. pageId
        // must not be null.
        help.setId("help_" + pageId.replace('.', '_'));
        return help;
    }
}
