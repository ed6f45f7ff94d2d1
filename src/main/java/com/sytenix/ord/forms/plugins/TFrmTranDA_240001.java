/*
 * Hooks into the TFrmTranDA modify page for the corps returned by CustomerList.CustomerWeiPaiList.
 * Most hooks do nothing.
 */
package com.sytenix.ord.forms.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import com.sytenix.ord.forms.TFrmTranDA;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

@Component
public class TFrmTranDA_240001 implements TFrmTranDA.Plugin_TFrmTranDA_modify {

    public List<String> getSupportCorpList() {
        // The corp list comes from CustomerList.
        return CustomerList.CustomerWeiPaiList();
    }

    @Override
    public void modify_addSheetUrl(IHandle handle, UISheetUrl section, String status) {
    }

    @Override
    public void modify_addPrintUrl(UISheetUrl section, String tbNo, ExportFile export, String status) {
    }

    @Override
    public boolean modify_manageNoReadonly() {
        // Returns false, so this hook does not ask for a read-only ManageNo_.
        return false;
    }

    @Override
    public void modify_addColumn(DataGrid grid, int status) {
    }

    @Override
    public void modify_addOperaField(DataGrid grid) {
    }

    @Override
    public String modify_getOperaUrl_Phone(String modifyUrl, DataSet dataOut) {
        // Returns an empty string in every case.
        return "";
    }
}
