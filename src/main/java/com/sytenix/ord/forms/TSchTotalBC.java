/*
 * Builds the daily business analysis report. A search form takes a date range, a statistics mode
 * and, when the currency-rate menu is enabled, a currency. The chosen mode decides which
 * statistics service is called and how its result is shaped. The amount mode folds one summary row
 * into three labelled Name/Value rows. The salesperson and brand modes show the service rows as
 * they come, and the payment mode keeps only two known payment codes. Each mode renders the same
 * data as a scrolling chunk on phones or as a paged grid elsewhere, and the toolbar links to the
 * retail and purchase reports.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page under the FrmARManage module in the management-report menu group; opening it
 * requires the acc.data.report2 permission.
 */
@Webform(module = "FrmARManage", name = "每日营业分析", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchTotalBC extends CustomForm {
    /**
     * Injected by Spring and used only to fill the currency choices and their default when the
     * currency-rate menu is enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * The search form, the selected report body and the toolbar are all added to the one page that
     * is returned, unless the amount query fails, in which case the page returns early with only
     * the search form and the service message.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {

        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and this form's name and is handed to the search form;
        // try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalBC")) {

            // 构建搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());

            // 初始化查询条件
            DataRow row = new DataRow();
            // Defaults cover the current calendar month: for any day in March the range runs from
            // the first to the last day of March, until the request supplies other dates.
            row.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            row.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.buffer(buff).dataRow(row).strict(false);

            // 构建查询布局
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones use this template and keep the currency field hidden by default; other
            // clients switch to the _pc template below.
            search.action("TSchTotalBC").templateId(this.getClass().getSimpleName()+"_execute_search");
            if (!isPhone()) {
                // 电脑浏览时，使用电脑模板，币别选项改为选择显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName()+"_execute_search_pc");
            }

            // 根据查询布局，设置查询内容
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 初始化各个查询数据
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.addBlock(formStyle.getString(Lang.as("选择条件"), "SelectType_")
                    .toMap("1", Lang.as("按金额统计")).toMap("2", Lang.as("按业务员统计"))
                    .toMap("3", Lang.as("按品牌统计")).toMap("4", Lang.as("按收款方式统计"))
            );

            // 所有币别
            FormStringField fdCurrency = null;
            // The currency field exists only when this menu is enabled, so fdCurrency stays null
            // otherwise and the services receive an empty currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                // 币别选择
                row.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                fdCurrency = formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap);
                search.addBlock(fdCurrency).display(display);
            }

            // 加载搜索表单配置
            search.loadConfig(this);

            // 获取表单数据并赋值
            boolean button = search.readAll(getRequest(), "submit");
            // The request's dates override the month defaults set above; the currency is read only
            // when its field was added.
            String pageno = getRequest().getParameter("pageno");
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String currency = "";
            if (fdCurrency != null) {
                currency = search.dataRow().getString("Currency_");
            }

            // Values other than 2, 3 or 4, including 1 and an unset value, land in the default
            // branch, so the amount totals load even before the user submits.
            switch (search.dataRow().getInt("SelectType_")) {
                default -> { //按金额统计
                    DataRow dataIn = new DataRow();
                    dataIn.setValue("GroupField_", "Class1_");
                    dataIn.setValue("TBDate_From", dateFrom);
                    dataIn.setValue("TBDate_To", dateTo);
                    dataIn.setValue("Currency_", currency);
                    // Only the head row of the result is used, and its three totals become the
                    // three rows of dataOut.
                    ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }

                    DataRow rcd = svr.dataOut().head();
                    DataSet dataOut = new DataSet();
                    // 销售额
                    dataOut.append().setValue("Name", Lang.as("销售金额")).setValue("Value", rcd.getDouble("TBCAmount"));
                    // 退货额
                    dataOut.append().setValue("Name", Lang.as("退货金额")).setValue("Value", rcd.getDouble("TAGAmount"));
                    // 销售毛利
                    dataOut.append().setValue("Name", Lang.as("销售毛利")).setValue("Value", rcd.getDouble("SumProfit"));

                    if (getClient().isPhone()) {
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                        scrollMutiPage.setPageSize(50);
                        chunk.setPage(scrollMutiPage);
                        chunk.dataSet(dataOut);

                        SsrBlockStyleDefault style = chunk.defaultStyle();
                        SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                        VuiBlock2101 block1 = new VuiBlock2101(chunk);
                        block1.slot0(style.getIt());
                        block1.slot1(style.getRowString(Lang.as("描述"), "Name"));

                        VuiBlock1101 block2 = new VuiBlock1101(chunk);
                        block2.slot0(style2.getCustomRowString(Lang.as("金额"), "Value", () -> {
                            // The supplier runs at render time and reads Value from whichever row
                            // of dataOut is current.
                            return String.valueOf(dataOut.getDouble("Value", -2));
                        }));

                    } else {
                        DataGrid grid = new DataGrid(jspPage.getContent());
                        grid.setPage(new FlipMutiPage());
                        grid.setDataSet(dataOut);
                        grid.setId("grid");

                        new ItField(grid);
                        new StringField(grid, Lang.as("描述"), "Name", 4);
                        new DoubleField(grid, Lang.as("金额"), "Value", 4);

                        jspPage.add("grid", grid);
                    }
                }

                case 2 -> { //按业务员统计
                    // The query is skipped only when the form was not submitted and pageno equals
                    // the empty string; a missing pageno parameter gives null, which does not
                    // equal "", so the query still runs.
                    if (!button && "".equals(pageno)) break ;
                    total_sales(jspPage, dateFrom, dateTo, currency);
                }

                case 3 -> { //按品牌统计
                    if (!button && "".equals(pageno)) break ;
                    total_brand(jspPage, dateFrom, dateTo, currency);
                }

                case 4 -> { //按收款方式统计
                    if (!button && "".equals(pageno)) break ;
                    total_tb(jspPage, dateFrom, dateTo, currency);
                }
            }

            // 构造 ToolBar 按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助链接
            new UISheetHelp(toolbar).addLine(Lang.as("每日营业分析"));
            // Links to the retail statistics page (TSchTotalBE) and the purchase statistics page
            // (TSchTotalAB).
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("零售统计")).setSite("TSchTotalBE");
            section.addUrl().setName(Lang.as("进货统计")).setSite("TSchTotalAB");
        }
        return jspPage;
    }

    /// 按业务员 统计
    public void total_sales(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {
        // The totals are grouped by salesperson code, and each returned row is bound directly to
        // the view through its Name_, BCAmount_, AGAmount_ and Profit_ fields.
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this,
                DataRow.of("GroupField_", "SalesCode_",
                        "TBDate_From", dateFrom, "TBDate_To", dateTo, "Currency_",currency));
        if (svr.isFail())
            jspPage.setMessage(svr.message());

        DataSet dataOut = svr.dataOut();
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
            scrollMutiPage.setPageSize(50);
            chunk.setPage(scrollMutiPage);
            chunk.dataSet(dataOut).strict(false);

            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

            VuiBlock2101 block = new VuiBlock2101(chunk);
            block.slot0(blockStyle.getIt());
            block.slot1(blockStyle.getRowString(Lang.as("业务员"), "Name_"));

            VuiBlock3201 block1 = new VuiBlock3201(chunk);
            block1.slot0(blockStyle.getNumber(Lang.as("销售金额"), "BCAmount_"));
            block1.slot1(blockStyle.getNumber(Lang.as("退货金额"), "AGAmount_"));
            block1.slot2(blockStyle.getNumber(Lang.as("销售毛利"), "Profit_"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(dataOut);
            grid.setId("grid");

            new ItField(grid);
            new StringField(grid, Lang.as("业务员"), "Name_", 4);
            new DoubleField(grid, Lang.as("销售金额"), "BCAmount_", 4);
            new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
            new DoubleField(grid, Lang.as("销售毛利"), "Profit_", 4);

            jspPage.add("grid", grid);
        }
    }

    /// 按品牌 统计
    public void total_brand(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {

        // Uses the product totals service grouped by brand, and the service rows are shown as they
        // come.
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this,
                DataRow.of("GroupField_", "Brand_", "TBDate_From", dateFrom, "TBDate_To", dateTo, "Currency_",currency));

        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
        }

        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
            scrollMutiPage.setPageSize(50);
            chunk.setPage(scrollMutiPage);
            chunk.dataSet(svr.dataOut()).strict(false);

            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

            VuiBlock310101 block = new VuiBlock310101(chunk);
            block.slot0(blockStyle.getIt());
            block.slot1(blockStyle.getRowString(Lang.as("品牌"), "Name_"));

            VuiBlock3201 block2 = new VuiBlock3201(chunk);
            block2.slot0(blockStyle.getNumber(Lang.as("销售金额"), "BCAmount_"));
            block2.slot1(blockStyle.getNumber(Lang.as("退货金额"), "AGAmount_"));
            block2.slot2(blockStyle.getNumber(Lang.as("销售毛利"), "Profit_"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(svr.dataOut());
            grid.setId("grid");

            new ItField(grid);
            new StringField(grid, Lang.as("品牌"), "Name_", 4);
            new DoubleField(grid, Lang.as("销售金额"), "BCAmount_", 4);
            new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
            new DoubleField(grid, Lang.as("销售毛利"), "Profit_", 4);

            jspPage.add("grid", grid);
        }

    }

    /// 按收款方式 统计
    public IPage total_tb(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {
        // The totals are grouped by payment type; on failure the method returns right after
        // setting the message and adds no report body.
        DataRow dataIn = new DataRow();
        dataIn.setValue("GroupField_", "PayType_");
        dataIn.setValue("TBDate_From", dateFrom);
        dataIn.setValue("TBDate_To", dateTo);
        dataIn.setValue("Currency_", currency);
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = new DataSet();
        DataSet ds = svr.dataOut();
        // Rows with a null code and codes other than "0" and "1" are dropped. For example, 0:100,
        // 1:50 and 2:30 give a cash row of 100 and a monthly row of 50.
        while (ds.fetch()) {
            String payType = ds.getString("PayType_");
            if (payType != null) {
                String name = "";
                if ("0".equals(payType)) {
                    name = Lang.as("现金收款");
                } else if ("1".equals(payType)) {
                    name = Lang.as("月结收款");
                } else {
                    continue;
                }

                dataOut.append().setValue("Name", name).setValue("Value", ds.getDouble("Amount_"));
            }
        }

        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
            scrollMutiPage.setPageSize(50);
            chunk.setPage(scrollMutiPage);
            chunk.dataSet(dataOut).strict(false);

            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

            VuiBlock2101 block = new VuiBlock2101(chunk);
            block.slot0(blockStyle.getIt());
            block.slot1(blockStyle.getRowString(Lang.as("描述"), "Name"));

            VuiBlock1101 block2 = new VuiBlock1101(chunk);
            block2.slot0(blockStyle.getNumber(Lang.as("金额"), "Value"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(dataOut);
            grid.setId("grid");

            new ItField(grid);
            new StringField(grid, Lang.as("描述"), "Name", 4);
            new DoubleField(grid, Lang.as("金额"), "Value", 4);

            jspPage.add("grid", grid);
        }
        // The returned page is the same object that was passed in, and execute ignores it.
        return jspPage;
    }

    /**
     * Dispatch by function code is left entirely to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
