/*
 * Builds a two-level sales report page: a per-salesperson summary and a per-document drill-down.
 * The summary asks for a date range, sends it to a local trade service, and shows one grid row per
 * salesperson with sales, receipt, return, cash, card and collection amounts, plus overall totals
 * in the toolbar. Each row links to the drill-down in a new window, carrying the salesperson code
 * and the same date range. The drill-down calls a second service with those values, lists the
 * documents, and totals cash, collection and per-card-account amounts. Both pages use a memory
 * buffer keyed by user code and a per-page key.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so per-request state on the
 * form is not shared between requests.
 */
@Webform(module = "TOrd", name = "订单统计分析", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmOrderSaleAnalysis extends CustomForm {

    /**
     * Used only by detail, to turn the salesperson code from the link into a display name.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按销售订单及销售退货单主责业务统计结账金额数据"));
        // The buffer key joins the current user code with this page's key, so each user keeps
        // their own search values. Try-with-resources closes it however the method exits,
        // including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmOrderSaleAnalysis"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmOrderSaleAnalysis").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // Both dates default to today before loadConfig and readAll run, so values loaded
            // afterwards from the buffer or request can replace these defaults.
            search.dataRow().setValue("BeginDate_", new Datetime().getDate());
            search.dataRow().setValue("EndDate_", new Datetime().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row, including both dates, is passed as the service input. On
            // failure only the message is shown, and no grid or totals are built.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByODSales.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            UserField col1 = new UserField(grid, Lang.as("业务名称"), "SalesCode_", "SalesName_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("现金"), "CashAmount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("刷卡"), "BankAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("代收"), "FastAmount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("内容"));
            // Each row's link carries that row's SalesCode_ plus the range currently in the search
            // row. detail reads them back under the same three parameter names, so renaming one
            // side breaks the drill-down.
            opera.createUrl((record, url) -> {
                url.setSite("FrmOrderSaleAnalysis.detail");
                url.putParam("salesCode", record.getString("SalesCode_"));
                url.putParam("beginDate", search.dataRow().getString("BeginDate_"));
                url.putParam("endDate", search.dataRow().getString("EndDate_"));
                url.setTarget("_blank");
            });
            // Phone clients get the columns regrouped into stacked lines, two values per table
            // line. Other clients keep the grid's default column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Totals are summed over every row the service returned, not only the visible ones.
            // For example, rows with Amount_ 100 and 250 give a displayed sales total of 350.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_", "ARAmount_", "BackAmount_", "CashAmount_", "BankAmount_", "FastAmount_").run();
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName(Lang.as("收款金额")).setValue(sum.getDouble("ARAmount_"));
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("现金")).setValue(sum.getDouble("CashAmount_"));
            new StrongItem(section2).setName(Lang.as("刷卡")).setValue(sum.getDouble("BankAmount_"));
            new StrongItem(section2).setName(Lang.as("代收")).setValue(sum.getDouble("FastAmount_"));

        }
        return jspPage;
    }

    public IPage detail() throws UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("统计明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务人员统计明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmOrderSaleAnalysis.detail"})) {
            // The code and both dates come through the page's value lookup with this page's own
            // buffer, under the names written by execute's link.
            String salesCode = jspPage.getValue(buff, "salesCode");
            String salesName = userList.getName(salesCode);

            section1.addLine(Lang.as("业务人员：%s"), salesName);

            // Unlike execute, the service input is built here from the three link values rather
            // than from a search form.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByODSaleDetail.callLocal(this, DataRow.of(
                    "SalesCode_", salesCode,
                    "BeginDate_", jspPage.getValue(buff, "beginDate"),
                    "EndDate_", jspPage.getValue(buff, "endDate")));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setShortName("");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            DoubleField col4 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("现金收款"), "CashAmount_", 4);
            StringField col7 = new StringField(grid, Lang.as("刷卡账户"), "BankName_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("刷卡金额"), "BankAmount_", 4);
            CusField col9 = new CusField(grid, Lang.as("代收客户"), "FastCorpNo_", "FastCorpName_");
            DoubleField col10 = new DoubleField(grid, Lang.as("代收金额"), "FastAmount_", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col12, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // The sort by BankName_ is required by the loop below. That loop saves a running total
            // only when the account name changes, so rows of one account must be adjacent. If they
            // were not, a later segment would overwrite the earlier sum for that name in the map.
            dataOut.first();
            dataOut.setSort(new String[]{"BankName_"});
            double cashAmount = 0;
            double fastAmount = 0;
            Map<String, Double> items = new HashMap<>();
            String bankName = "";
            double bankAmount = 0;
            // 按刷卡账户排序后逐段累计各账户金额
            while (dataOut.fetch()) {
                // Cash and collection amounts are added for every row, including rows with no card
                // account.
                cashAmount = cashAmount + dataOut.getDouble("CashAmount_");
                fastAmount = fastAmount + dataOut.getDouble("FastAmount_");
                // Rows with an empty account name take no part in the per-account totals.
                if (!"".equals(dataOut.getString("BankName_"))) {
                    // When the account changes, the finished segment is stored and the running sum
                    // restarts. For example, rows A 100, A 50, B 30 store A=150 when B is reached;
                    // B=30 is stored after the loop.
                    if (!"".equals(bankName) && !bankName.equals(dataOut.getString("BankName_"))) {
                        items.put(bankName, bankAmount);
                        bankAmount = 0;
                    }
                    // Receipt-type documents contribute their ARAmount_ to the account total, and
                    // all other document types contribute BankAmount_.
                    if (dataOut.getString("TB_").equals(TBType.AR.name()))
                        bankAmount = bankAmount + dataOut.getDouble("ARAmount_");
                    else
                        bankAmount = bankAmount + dataOut.getDouble("BankAmount_");
                    bankName = dataOut.getString("BankName_");
                }
            }
            // The last segment is never flushed inside the loop, so it is stored here. If no row
            // had an account name, the map stays empty and no account lines appear.
            if (!"".equals(bankName))
                items.put(bankName, bankAmount);
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Only three fields are summed here. Cash and collection totals come from the loop
            // above instead.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_", "BackAmount_", "ARAmount_").run();
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName(Lang.as("收款金额")).setValue(sum.getDouble("ARAmount_"));
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("现金收款")).setValue(cashAmount);
            // HashMap iteration order is unspecified, so account lines can appear in any order
            // between the cash and collection lines.
            for (String item : items.keySet())
                new StrongItem(section2).setName(item).setValue(items.get(item));
            new StrongItem(section2).setName(Lang.as("代收金额")).setValue(fastAmount);
        }
        return jspPage;
    }

    /**
     * Passes the requested function id to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
