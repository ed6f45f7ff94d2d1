/*
 * Builds a customer CRM analysis report: a search form collects a customer, a date range, an
 * optional currency and a product class, and its values are sent to the local
 * SvrClientCRMAnalyse.search service. The service result fills a read-only order count in the
 * form, then feeds either a scrolling phone card list or a paged desktop grid. A per-user
 * MemoryBuffer holds the form's saved values and a one-off message, and both are used only inside
 * the try block that closes it. The toolbar gets help text and an Excel export link built from the
 * same service call, which export() serves.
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "客户CRM分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope("prototype")
public class FrmClientCRMAnalyse extends CustomForm {
    /**
     * Supplies the currency options and the default currency, used only when the currency field is
     * shown.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("数量=销售数量-退货数量"));
        helpSection.addLine(Lang.as("金额=销售金额-退货金额"));
        helpSection.addLine(Lang.as("比例=金额/报表总金额"));

        // The buffer key pairs the user code with the form name, so each user gets their own saved
        // search values and pending message for this report.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmClientCRMAnalyse"})) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmClientCRMAnalyse")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 定义favid用于默认值功能
            search.templateId(getClass().getSimpleName() + "_execute_search");

            // 搜索客户按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName(Lang.as("搜索客户"), "CusCode_",
                            DialogConfig.showCusDialog())
                            .placeholder(Lang.as("请点击获取客户"))));

            search.addBlock(style
                    .getDate(Lang.as("起始时间"), "TBDate_From")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The defaults are the first and last day of the current month, set before loadConfig
            // and readAll, so saved settings or submitted values read later can replace them.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());

            search.addBlock(style
                    .getDate(Lang.as("截止时间"), "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // Num_ here is the order count, filled from the service's OrdCount_ after the search;
            // it is a different value from the per-row Num_ sales quantity in the result rows.
            search.addBlock(style.getString(Lang.as("订货笔数"), "Num_").readonly(true));

            // The currency selector and its default are added only when CusMenus.isOrderMenu
            // accepts FrmCurrencyRate for this form; otherwise no Currency_ is sent.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));

                search.dataRow().setValue(
                        "Currency_", currencyRate.getDefaultCurrency(this));
            }

            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别"))
                    .readonly(true));

            // 加载默认配置
            search.loadConfig(this);

            // 读取提交数据
            search.readAll(getRequest(), "submit");
            // The request row is a copy, so the class levels added below go to the service without
            // being written into the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // The class path is split on "->": "A->B" sets Class1_ to "A" and Class2_ to "B" and
            // leaves Class3_ unset. A field that reads as an empty string still yields one empty
            // element, so Class1_ is set to "".
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = TradeServices.SvrClientCRMAnalyse.search.callLocal(this, headIn);
            // On failure the page shows only the service message; no result layout or export link
            // is built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            search.dataRow().setValue("Num_", dataOut.head().getString("OrdCount_"));
            // Phones get a scrolling card list of 50 rows per page, and other clients get a
            // flip-paged grid, both over the same result set.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                // 设置分页滚动
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(styleCommon.getPartClassField().hideTitle());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "Amount_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(blockStyle.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line3.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "Profit_"));

                VuiBlock1101 line4 = new VuiBlock1101(chunk);
                line4.slot0(blockStyle.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                // The lambda reads ProfitRate_ from dataOut itself rather than from a passed
                // record, and adds a percent sign, so 12.5 displays as "12.5%".
                line5.slot0(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                    return dataOut.getDouble("ProfitRate_") + "%";
                }));
                line5.slot1(styleCommon.getCustomRowString(Lang.as("比例"), "Ratio_", () -> {
                    return dataOut.getDouble("Ratio_") + "%";
                }));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                new ItField(grid);

                new StringField(grid, Lang.as("大类"), "Class1_", 5);
                new StringField(grid, Lang.as("中类"), "Class2_", 5);
                new StringField(grid, Lang.as("系列"), "Class3_", 5);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 5);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // The stored rate is already a percentage, so it is printed as is with "%"
                // appended, for example 30.0 as "30.0%".
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> {
                            html.println(record.getDouble("ProfitRate_") + "%");
                        });

                new DoubleField(grid, Lang.as("比例"), "Ratio_", 4)
                        .createText((record, html) -> {
                            html.println(record.getDouble("Ratio_") + "%");
                        });

            }

            // The export link carries the id and export key of this search call, so the export
            // works from the same query the page shows.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl()
                    .setName(Lang.as("导出excel"))
                    .setSite("FrmClientCRMAnalyse.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 最终提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Passes the form name and the export entry point to ExportExcelQueue, which builds the
     * returned page.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmClientCRMAnalyse", "FrmClientCRMAnalyse.export");
    }

    /**
     * Routes a function id to the default dispatch in CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
