package site.diteng.common.custom.plugin;

import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * Hooks of a corp's customisation into the purchase order approval page (TFrmApprovalDA); each does
 * nothing unless a plugin overrides it.
 */
public interface Plugin_TFrmApprovalDA_execute extends Plugin {

    /** The paging of the grid of orders (e.g. a larger page size). */
    default void execute_attachPageSize(DataGrid grid) {
    }

    /** Extra operation columns of the grid. */
    default void execute_setOperaColumn(DataGrid grid) {
    }

    /** Extra buttons of the page's footer. */
    default void execute_setFooter(UIFooter footer) {
    }

    /** Extra links of the page's operation section. */
    default void execute_attachMenu(UISheetUrl section) {
    }
}
