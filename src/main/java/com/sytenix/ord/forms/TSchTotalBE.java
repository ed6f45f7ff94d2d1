/*
 * Shows retail sales totals for a date range. The search form defaults to the current month, and
 * the request can override those dates. The stock in/out service is then called once with the two
 * dates. Its retail, return and profit figures become three labelled rows in a grid. On phones the
 * same grid is laid out over two lines per row.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.StockServices;

/**
 * Registers the page in the management-report group; it requires the same acc.data.report2
 * permission as the daily analysis page that links to it.
 */
@Webform(module = "FrmARManage", name = "零售销售统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchTotalBE extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalBE")) {
            // 构建搜索表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchTotalBE");

            // 初始化查询条件
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The month start and end are written into the form's current row as defaults; the
            // readAll call below replaces them with any dates the request carries.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());


            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            // 构造 submit 按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // The service receives the dates as read back from the fields after readAll, so the
            // submitted range wins over the defaults. On failure the page returns early with only
            // the search form and the message.
            ServiceSign svr = StockServices.TAppStockInOut.getBEAmount
                    .callLocal(this, DataRow.of("TBDate_From", fdDateFrom.getDate(), "TBDate_To", fdDateTo.getDate()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = new DataSet();
            // Each figure is read from the current row of the service output, so one service row
            // yields the three Name/Value rows.
            dataOut.append().setValue("Name", Lang.as("零售金额")).setValue("Value", svr.dataOut().getDouble("OutAmount_"));
            dataOut.append().setValue("Name", Lang.as("退货金额")).setValue("Value", svr.dataOut().getDouble("BackAmount_"));
            dataOut.append().setValue("Name", Lang.as("零售毛利")).setValue("Value", svr.dataOut().getDouble("Profit_"));

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("金额类别"), "Name", 4);
            AbstractField col2 = new DoubleField(grid, Lang.as("金额类别"), "Value", 4);
            // On phones the index and name share the first line, and the amount gets a second line
            // set with setTable(true); other clients keep the grid's own column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
            }
            jspPage.add("grid", grid);

            // 构造 ToolBar 按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助链接
            new UISheetHelp(toolbar).addLine(Lang.as("零售统计"));
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
