package site.diteng.common.custom.plugin;

import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.grid.DataGrid;

/**
 * Hooks of a corp's customisation into the purchase order approval page (TFrmApprovalDA); each does
 * nothing unless a plugin overrides it.
 */
public interface Plugin_TFrmApprovalDA_execute extends Plugin {

    /** The paging of the grid of orders (e.g. a larger page size). */
    default void execute_attachPageSize(DataGrid grid) {
    }
}
