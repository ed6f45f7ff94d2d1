/*
 * Lists the operation log for one order number held in a per-user buffer. It reads manageNo
 * through getValue, passes it as ManageNo_ to SvrOrderHistory.search, and shows time, operator,
 * action and content in a grid. The reverse-time order in the help text comes from the service's
 * result, since nothing here sorts.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "网单操作记录", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmOrderHistory extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("时间倒序排序"));

        // The buffer key is "FrmOClog", not this class's name, so manageNo is read from whatever
        // was stored under that key for the current user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmOClog"})) {
            String manageNo = jspPage.getValue(buff, "manageNo");
            ServiceSign svr = TradeServices.SvrOrderHistory.search.callLocal(this,
                    DataRow.of("ManageNo_", manageNo));
            // On failure the page is returned with only the message, and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // The columns are built against the grid and not kept in variables, since nothing
            // later refers to them.
            new ItField(grid);
            new StringField(grid, Lang.as("时间"), "Time_", 5).setAlign("center");
            new StringField(grid, Lang.as("操作人"), "UserName_", 4);
            new StringField(grid, Lang.as("行为"), "Action_", 4);
            new StringField(grid, Lang.as("操作内容"), "Content_", 12);
        }
        return jspPage;
    }

    /**
     * Action dispatch goes through the base class default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
