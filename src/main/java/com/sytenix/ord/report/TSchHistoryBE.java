/*
 * Retail category statistics list in a single page method. execute builds a search form with a
 * keyword, a date range defaulting to the current month, and creator, salesperson and
 * order-channel fields that are hidden by default on phones and shown on choice on PC. It passes
 * the whole search row to TAppHistoryBE.download, lists the returned documents with a full-width
 * remark line under each row, totals the amounts, and adds an export link. exportList passes
 * execute's name to ExportExcelQueue.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售分类统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchHistoryBE extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售分类统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("零售分类统计"));

        // The per-user buffer is passed to the search form. Both returns sit inside the try block,
        // so the buffer is closed on every path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchHistoryBE");) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TSchHistoryBE").buffer(buff).dataRow(dataIn).strict(false);
            // Phones keep the three extra filters hidden by default. Other clients use
            // choose-to-show mode and a separate PC search template id. The display value is
            // passed as the enum's ordinal.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var defaultStyle = search.defaultStyle();
            search.addBlock(defaultStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(defaultStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(defaultStyle.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}))
                    .display(display);
            search.addBlock(defaultStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", new String[]{DialogConfig.showUserDialog()}))
                    .display(display);
            // Channel options come from OrderChannel.getItems, preceded by one entry labelled as
            // all.
            search.addBlock(defaultStyle.getString(Lang.as("订单来源"), "OrderChannel_")
                    .toMap("", Lang.as("全部"))
                    .toMap(OrderChannel.getItems()))
                    .display(display)
            ;
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Unlike the class summary form, no document type is added here. The service receives
            // the search row exactly as read from the request.
            var svr = TradeServices.TAppHistoryBE.download.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            var col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "Name_");
            var col4 = new StringField(grid, Lang.as("客户详情"), "CusValue", 4);
            var col5 = new StringField(grid, Lang.as("单据来源"), "OrderChannel_", 4);
            // The stored channel code is replaced by the platform text of the matching
            // OrderChannel.
            col5.createText((record, html) -> {
                String orderChannel = record.getString("OrderChannel_");
                html.print(OrderChannel.get(orderChannel).getPlatform());
            });
            var col6 = new DoubleField(grid, Lang.as("单据金额"), "TOriAmount_", 4);
            var col7 = new DoubleField(grid, Lang.as("出货重量"), "Wight_", 4);
            var col8 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
            var col9 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);

            //备注
            var onLine = grid.getLine(1);
            new StringField(onLine, "", "").createText((record, html) -> {
            });
            var col13 = new StringField(onLine, Lang.as("备注"), "Remark_", 2);
            col13.setReadonly(true);
            onLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones the columns are regrouped into stacked lines, and the no-data notice
            // appears only when the result is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            } else {
                // This runs per output line on non-phone clients and hides the remark line when
                // Remark_ is empty. A row without a remark therefore shows only its master line.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // 数据合计
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            var sum = new SumRecord(dataOut);
            // TOriAmount_ is totalled over all returned rows. For example, amounts of 80 and 20
            // show a total of 100.
            sum.addField("TOriAmount_").run();
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(sum.getDouble("TOriAmount_"));

            var section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出到XLS档")).setSite("TSchHistoryBE.exportList");
            // The service id and export key from this download call tie the export to the current
            // result.
            url.putParam("service",svr.id());
            url.putParam("exportKey",svr.getExportKey());

            return jspPage;
        }
    }

    public IPage exportList() throws WorkingException {
        // The execute page is named as the source whose output is exported.
        return new ExportExcelQueue(this).export("TSchHistoryBE", "TSchHistoryBE.exportList");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
