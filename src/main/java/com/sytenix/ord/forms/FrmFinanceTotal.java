/*
 * Builds a yearly finance report page and its drill-down. execute reads a year and an optional
 * currency from a search form, calls the local SvrFinanceTotal.download_ByYear service, and
 * renders the rows either as phone blocks or as a PC grid. Each row except the one whose Year_
 * equals the translated "合计：" label links to detail with ym, tb (AP, AR or FY) and currency.
 * detail calls SvrFinanceTotal.detail and lists the documents with an amount total. Both pages
 * work through the same "FrmFinanceTotal" user-form buffer and each export link carries the
 * service id and export key for the Excel queue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * A prototype-scoped Spring bean, so every time the container hands out this form it builds a
 * fresh instance with its own request state.
 */
@Webform(module = "TAcc", name = "财务年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class FrmFinanceTotal extends CustomForm {
    /**
     * Used only when the FrmCurrencyRate menu is enabled, to fill the currency choices and pick
     * the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Renders the search form, then the report body, toolbar and any pending message; a failed
     * service call returns early with only the search form and the error message.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // The buffer is keyed by user code and the form name, the same key detail uses, and
        // try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFinanceTotal")) {
            // 显示搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmFinanceTotal");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("统计年份"), "Year_")
            ));
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // Defaults are set before loadConfig and readAll, so a submitted year or currency
            // replaces them; with no submit the current four-digit year is queried.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            // Without this menu no Currency_ field or default is added, yet the unset Currency_
            // value is still sent to the service and put on every detail link.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(
                        currencyRate.getCurrencyMap(this)
                ));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询及显示明细
            String currency = search.dataRow().getString("Currency_");
            // Year_ and Currency_ are passed as strings exactly as read from the search row; the
            // year is not validated here.
            ServiceSign svr = TradeServices.SvrFinanceTotal.download_ByYear.callLocal(this, DataRow.of(
                    "Year_", search.dataRow().getString("Year_"),
                    "Currency_", currency
            ));
            // Returning here skips the toolbar and leaves any buffered "msg" unread, so it shows
            // on a later successful visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Phone clients get stacked VuiChunk blocks and other clients get a DataGrid; both
            // branches bind the same dataOut and the same drill-down rules.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block;

                block = new VuiBlock2101(chunk);
                block.slot0(style1.getIt());
                block.slot1(style1.getRowString(Lang.as("月份"), "Year_"));
                block = new VuiBlock2101(chunk);
                // The supplier reads dataOut's current row, so it runs once per rendered row; the
                // total row gets a UrlRecord with no site or parameters, while other rows link to
                // detail with tb=AP.
                block.slot0(style1.getRowString(Lang.as("付款金额"), "APAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.AP.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));

                // Same drill-down as the payment link, but with tb=AR so detail titles and queries
                // receipts.
                block.slot1(style1.getRowString(Lang.as("收款金额"), "ARAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.AR.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));

                block = new VuiBlock2101(chunk);
                // Opening balance is blanked on the total row; every other row prints BeginAmount_
                // with the #.#### pattern instead of the default number style.
                block.slot0(style2.getCustomRowString(Lang.as("本月期初"), "BeginAmount_", () -> {
                    if (Lang.as("合计：").equals(dataOut.getString("Year_"))) {
                        return "";
                    } else {
                        return Utils.formatFloat("#.####", dataOut.getDouble("BeginAmount_"));
                    }
                }));
                // Balance column follows the same rule as the opening balance: empty on the total
                // row, #.#### elsewhere.
                block.slot1(style2.getCustomRowString(Lang.as("历史余额"), "EndAmount_", () -> {
                    if (Lang.as("合计：").equals(dataOut.getString("Year_"))) {
                        return "";
                    } else {
                        return Utils.formatFloat("#.####", dataOut.getDouble("EndAmount_"));
                    }
                }));

                block = new VuiBlock2101(chunk);
                // Expense link uses tb=FY; in detail any tb other than AP or AR falls into the
                // expense title.
                block.slot0(style1.getRowString(Lang.as("费用"), "FYAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.FY.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));
                // RemainAmount has no link and no total-row special case, so the total row shows
                // whatever value the service returns.
                block.slot1(style1.getRowNumber(Lang.as("本月结余"), "RemainAmount"));
            }
            else {
                // PC grid lists columns in a different order from the phone blocks: opening,
                // payments, receipts, expenses, remaining, then balance.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("月份"), "Year_", 4);
                DoubleField col = new DoubleField(grid, Lang.as("本月期初"), "BeginAmount_", 4);
                // The custom text printer replaces the DoubleField's own rendering only for this
                // column, blanking the total row.
                col.createText((record, html) -> {
                    if (Lang.as("合计：").equals(record.getString("Year_"))) {
                        html.print("");
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("BeginAmount_")));
                    }
                });
                col = new DoubleField(grid, Lang.as("付款金额"), "APAmount_", 4);
                // The url callback gets a fresh record per row; leaving it untouched for the total
                // row means that row's amount carries no detail target.
                col.createUrl((record, url) -> {
                    if (!Lang.as("合计：").equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.AP.name());
                        url.putParam("currency", currency);
                    }
                });
                col = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_", 4);
                col.createUrl((record, url) -> {
                    if (!Lang.as("合计：").equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.AR.name());
                        url.putParam("currency", currency);
                    }
                });
                col = new DoubleField(grid, Lang.as("费用"), "FYAmount_", 4);
                col.createUrl((record, url) -> {
                    if (!Lang.as("合计：").equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.FY.name());
                        url.putParam("currency", currency);
                    }
                });
                // Plain DoubleField with default rendering and no link on any row.
                new DoubleField(grid, Lang.as("本月结余"), "RemainAmount", 4);
                col = new DoubleField(grid, Lang.as("历史余额"), "EndAmount_", 4);
                col.createText((record, html) -> {
                    if (Lang.as("合计：").equals(record.getString("Year_"))) {
                        html.print("");
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("EndAmount_")));
                    }
                });
            }

            // The export link passes svr.id() and svr.getExportKey() so the export request can
            // refer to this run's service call.
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("财务年报统计"));
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            section1.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("FrmFinanceTotal.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A buffered message is shown once and then cleared, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export named after this form, using the export method's own address as the
     * second argument.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmFinanceTotal", "FrmFinanceTotal.export");
    }

    /**
     * Drill-down page reached from execute's links; ym, tb and currency are read through the
     * shared buffer.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFinanceTotal")) {
            String ym = jspPage.getValue(buff, "ym");
            String tb = jspPage.getValue(buff, "tb");
            String currency = jspPage.getValue(buff, "currency");
            String title;
            // AP gives the payment title and AR the receipt title; every other TBType, FY
            // included, gets the expense title, with ym shown inside the brackets.
            switch (TBType.of(tb)) {
                case AP:
                    title = String.format(Lang.as("【%s】付款明细"), ym);
                    break;
                case AR:
                    title = String.format(Lang.as("【%s】收款明细"), ym);
                    break;
                default:
                    title = String.format(Lang.as("【%s】费用明细"), ym);
                    break;
            }
            header.setPageTitle(title);

            // 查询及显示明细
            ServiceSign svr = TradeServices.SvrFinanceTotal.detail.callLocal(this, DataRow.of(
                    "YM_", ym,
                    "TB_", tb,
                    "Currency_", currency
            ));
            // On failure only the header title and the error message are shown; no toolbar or
            // total is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                // Phone版 网格展示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // strict(false) matches the report page's chunk setup before any block is added.
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block;
                block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Document numbers are rendered through the TBLinkField styles on both phone and
                // PC.
                block.slot1(chunkCommonStyle.getTBLinkField(Lang.as("单据编号："), "TBNo_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getRowString(Lang.as("对象简称"), "ObjName_"));
                block.slot1(chunkStyle.getRowString(Lang.as("账户名称"), "BankName_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // PC版 网格展示
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new DateField(grid, Lang.as("单据日期"), "TBDate_", 4);
                new StringField(grid, Lang.as("对象简称"), "ObjName_", 7);
                new StringField(grid, Lang.as("账户名称"), "BankName_", 8);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
                new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help line repeats the computed page title, so it changes with tb and ym.
            new UISheetHelp(toolbar).addLine(title);
            UISheetExportUrl sectionUrl = new UISheetExportUrl(toolbar);
            // Points to exportDetail rather than export, carrying this detail call's service id
            // and export key.
            sectionUrl.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("FrmFinanceTotal.exportDetail")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            UISheetLine sectionLine = new UISheetLine(toolbar);
            sectionLine.setCaption(Lang.as("金额汇总"));
            // SumRecord adds Amount_ over every row of dataOut after the grid is bound; rows of
            // 100 and 250.5 give a shown total of 350.5, and an empty result shows the sum of no
            // rows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.run();
            new StrongItem(sectionLine)
                    .setName(Lang.as("总金额"))
                    .setValue(sum.getDouble("Amount_"));

            // 显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Unlike export, this names the detail page first, so the queued export belongs to the
     * drill-down view.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmFinanceTotal.detail", "FrmFinanceTotal", "FrmFinanceTotal.exportDetail");
    }

    /**
     * Hands funcId unchanged to the default dispatcher of CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
