/*
 * Scanning page that checks serial numbers against a sales order number. Each submit reads TBNo_
 * and SerialNumber_ from the search form, calls scanSerialNumber when a serial number was entered,
 * and otherwise calls scannedNumber to list what has already been scanned for the order. Either
 * result is shown in the same grid, and a page script reselects the serial field so that the next
 * scan replaces the last one.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TOrd", name = "标识码扫描", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Scope("prototype")
@Component
public class FrmScanSerialNumber extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("标识码扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("标识码扫描"));
        section.addLine(Lang.as("不输入序列号点击扫描可查询当前单据已扫描的序列号"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanSerialNumber")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmScanSerialNumber");

            new StringField(search, Lang.as("销售单号"), "TBNo_");
            StringField fdSerialNumber = new StringField(search, Lang.as("序列号"), "SerialNumber_");
            fdSerialNumber.setAutofocus(true);
            // Clicking selects the whole serial number, so a new scan or typed value overwrites it
            // instead of being appended.
            fdSerialNumber.setOnclick("$(this).select();");

            new ButtonField(search.getButtons(), Lang.as("扫描"), "submit", "search");

            search.readAll();

            // The select script runs when the page loads, so after each submit the serial field is
            // ready for the next scan without a click.
            jspPage.addScriptCode(html -> {
                html.print("$('#%s').select();", fdSerialNumber.getField());
            });

            ServiceSign svr = null;
            // An empty serial number switches the call from recording a scan to listing the serial
            // numbers already scanned for the order.
            if (!"".equals(fdSerialNumber.getString()))
                svr = PdmServices.SvrBatchNumber.scanSerialNumber.callLocal(this, search.current());
            else
                svr = PdmServices.SvrBatchNumber.scannedNumber.callLocal(this, search.current());
            // On failure only the message is shown, with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = null;
            // The row-number column is added only when listing, and it stays null for a single
            // scan result.
            if ("".equals(fdSerialNumber.getString())) {
                it = new ItField(grid);
            }
            var col3 = new StringField(grid, Lang.as("品名规格"), "DescSpec", 8);
            var col1 = new StringField(grid, Lang.as("序列编号"), "SerialNumber_", 5).setAlign("center");
            var col2 = new RadioField(grid, Lang.as("销售状态"), "Status_", 3);
            col2.add(Lang.as("未销售"), Lang.as("已销售"), Lang.as("已作废")).setAlign("center");
            var col4 = new StringField(grid, Lang.as("销售时间"), "UpdateDate_", 6);
            var col5 = new StringField(grid, Lang.as("销售对象"), "OutObject_", 8);

            // Only phones get one column group per line; other clients use the grid's default
            // layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            jspPage.add("grid", grid);

            // Shows any buffered message once and then clears it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
