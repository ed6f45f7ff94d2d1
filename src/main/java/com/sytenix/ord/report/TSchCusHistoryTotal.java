/*
 * Builds a sales ranking of customers for a chosen salesperson and date range. The range defaults
 * to the current month. A per-user buffered search form feeds the trade service's customer history
 * query. The result is sorted by amount, highest first, then shown as 50-row scrolling blocks on
 * phones or a paged grid elsewhere. The toolbar shows totals of amount, cost and profit, plus an
 * export link that hands the query's service id and export key to `export`, which queues an Excel
 * export. A message left in the buffer under "msg" is shown once and then cleared.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "销售排行榜", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCusHistoryTotal extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售排行榜"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助栏
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine(Lang.as("销售排行榜"));

        // The buffer is keyed by form name and user, so search values can persist per user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TSchCusHistoryTotal")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These are the starting values before the buffer and request are read. For example,
            // any date within a month gives that month's first day as From and its last day as To.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TSchCusHistoryTotal").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog())));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The form's row carries SalesCode_ and the TBDate_From/TBDate_To range into the
            // query. A failure shows only the message and skips the views, totals and export link.
            ServiceSign callCus = TradeServices.TAppTranB1H.search_CusHistory_Detail.callLocal(this, search.dataRow());
            if (callCus.isFail()) {
                jspPage.setMessage(callCus.message());
                return jspPage;
            }

            DataSet dataSet = callCus.dataOut();
            // Sorting happens before either view is built, so both phone and desktop list the
            // largest sales first.
            dataSet.setSort(new String[]{"Amount_ DESC"});  //明细金额降序排列

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataSet);
                chunk.strict(false);
                // Phones page in chunks of 50 rows by scrolling. The desktop grid below uses flip
                // paging instead.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // Each VuiBlock2101 holds two slots. The five blocks give index and customer, area
                // and contact, phone and mobile, amount and cost, then profit and profit rate.
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(style.getIt());
                block.slot1(styleCommon.getCusField(Lang.as("客户简称"), "CusCode_", "CusName").hideTitle(true));
                block = new VuiBlock2101(chunk);
                block.slot0(style.getRowString(Lang.as("客户区域"), "SalesArea_"));
                block.slot1(style.getRowString(Lang.as("负责人"), "Contact_"));
                block = new VuiBlock2101(chunk);
                block.slot0(style.getRowString(Lang.as("电话"), "Tel1_"));
                block.slot1(style.getRowString(Lang.as("手机"), "Mobile_"));
                block = new VuiBlock2101(chunk);
                block.slot0(style.getRowNumber(Lang.as("销售总额"), "Amount_"));
                block.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                block = new VuiBlock2101(chunk);
                block.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                block.slot1(style.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataSet);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                new StringField(grid, Lang.as("客户区域"), "SalesArea_", 6);
                new StringField(grid, Lang.as("负责人"), "Contact_", 6);
                new StringField(grid, Lang.as("电话"), "Tel1_", 6);
                new StringField(grid, Lang.as("手机"), "Mobile_", 6);
                new DoubleField(grid, Lang.as("销售总额"), "Amount_", 6);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 6);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 6);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 6);
            }

            // 合计栏
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption(Lang.as("数据合计"));

            // The totals cover the three money fields across the dataSet. ProfitRate_ is not
            // summed, since adding rates row by row does not yield a rate.
            SumRecord sumRecord = new SumRecord(dataSet);
            sumRecord.addField(new String[]{"Amount_", "CostAmount_", "Profit_"}).run();
            new StrongItem(line).setName(Lang.as("总金额")).setValue(sumRecord.getDouble("Amount_"));
            new StrongItem(line).setName(Lang.as("成本")).setValue(sumRecord.getDouble("CostAmount_"));
            new StrongItem(line).setName(Lang.as("毛利")).setValue(sumRecord.getDouble("Profit_"));

            UISheetExportUrl sheetExportUrl = new UISheetExportUrl(toolbar);
            UrlRecord url = sheetExportUrl.addUrl();
            url.setName(Lang.as("导出到文件"));
            url.setSite("TSchCusHistoryTotal.export");
            // The export link carries the id and export key of the query call that produced this
            // data.
            url.putParam("service", callCus.id());
            url.putParam("exportKey", callCus.getExportKey());

            // The message is cleared right after it is shown, so it appears on one page load only.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The export is queued under this form's name, with "TSchCusHistoryTotal.export" as the
        // action, rather than built inline.
        return new ExportExcelQueue(this).export("TSchCusHistoryTotal", "TSchCusHistoryTotal.export");
    }

    @Override
    public String _call(String src) throws Exception {
        // Requests such as "TSchCusHistoryTotal.export" are routed through the default dispatcher.
        return super.callDefault(src);
    }
}
