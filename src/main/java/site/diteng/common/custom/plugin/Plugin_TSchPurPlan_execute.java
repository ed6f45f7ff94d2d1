package site.diteng.common.custom.plugin;

import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * Hooks of a corp's customisation into the purchase progress page (TSchPurPlan); each does nothing
 * unless a plugin overrides it.
 */
public interface Plugin_TSchPurPlan_execute extends Plugin {

    /** Extra buttons of the page's footer. */
    default void execute_addFooter(UIFooter footer) {
    }

    /** Extra links of the page's operation section. */
    default void execute_addSection(UISheetUrl section) {
    }
}
