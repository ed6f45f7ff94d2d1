package site.diteng.common.custom.plugin;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * Hooks of a corp's customisation into the sales order edit page (TFrmTranOD.modify); each does
 * nothing unless a plugin overrides it.
 */
public interface Plugin_TFrmTranOD_modify extends Plugin {

    /** Extra body columns; the fields the plugin adds go into bodyFields too. */
    default void modify_addBodyField(DataGrid grid, DataSet dataOut, List<AbstractField> bodyFields) {
    }

    /**
     * Extra grid columns; upControl carries the user's price control.
     */
    default void modify_addGridColumn(DataGrid grid, UserPriceControlEnum upControl) {
    }

    default void modify_addOperaField(DataGrid grid) {
    }

    /**
     * Extra columns of the phone layout, added to items.
     */
    default void modify_phone_attachColumn(DataGrid grid, List<StringField> items) {
    }

    default void modify_attachFooter(IHandle handle, UIFooter footer) {
    }

    /**
     * Extra links of the operation section, given the page's data.
     */
    default void modify_attachUrl(UISheetUrl section, DataSet dataOut) {
    }

    /**
     * Extra print reports, given the head and the page's export.
     */
    default void modify_attachPrintReport(UISheetUrl section, DataRow headIn, ExportFile export) {
    }
}
