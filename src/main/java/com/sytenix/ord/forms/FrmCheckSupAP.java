/*
 * Builds a supplier accounts-payable statement in three linked pages. `execute` works out a
 * supplier code and reads a year-month range. It then calls the finance service in the supplier's
 * own account set once per split section, and shows one row per section plus a totals row. Each
 * month row links to `showBillDetail` (transaction history) and `showTBDetail` (line-item detail).
 * The links carry cusCode, supCorpNo, supName and the month's first and last day as URL
 * parameters, which each detail page reads back through its own `MemoryBuffer`. `showTBDetail`
 * also opens the `"FrmCheckSupAP"` buffer that `execute` uses, to read `Currency_`.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.mis.tools.DurationSection;
import cn.cerc.mis.tools.DurationSplit;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring's prototype scope gives every bean lookup a new instance, so the form state set during
 * one request is not shared with another.
 */
@Webform(module = "FrmAPManage", name = "供应商应付对账单", group = MenuGroupEnum.日常操作)
@Description("应付供应商对账单（普及版专用）")
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmCheckSupAP extends CustomForm {
    /**
     * Expected lookup and validation errors are logged at debug level and other failures at warn
     * level; in both cases the message goes to the page.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmCheckSupAP.class);

    /**
     * Returns early with a page message when no supplier code can be found, when the range spans
     * more than six months, or when any monthly service call fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看供应商应付对账单"));
        try {
            // The buffer is keyed by user code and form name, so the chosen supplier and range
            // persist between visits; `showTBDetail` opens the same key.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP")) {
                // 供应商编号
                String supCode = jspPage.getValue(buff, "SupCode_");
                // The supplier code falls back in order: first the submitted or buffered value,
                // then the mall configuration, then the default book from `TFrmSupFirst`. If all
                // three are empty the page shows a message and stops.
                if (supCode == null || supCode.isEmpty())
                    supCode = MallConfig.getSupCode(this);
                if (supCode == null || supCode.isEmpty())
                    supCode = Application.getBean(this, TFrmSupFirst.class).getAndSetDefaultBook();
                if (Utils.isEmpty(supCode)) {
                    return jspPage.setMessage(Lang.as("供应商为空，请选择供应商"));
                }
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmCheckSupAP").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                //供应商
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())
                                .readonly(true)));
                // The looked-up name fills the read-only supplier field and is also passed to both
                // detail pages as `supName`.
                String supName = EntityQuery.findBatch(this, SupInfoEntity.class)
                        .getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.dataRow().setValue("SupCode__name", supName); //请注意格式 固定为{ 字段名称__name }
                //时间起
                search.addBlock(formStyle.getDate(Lang.as("起始年月"), "YMFrom")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .pattern("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .required(true));
                // Both bounds default to the current month, so a first visit queries a single
                // month; the later `readAll` replaces them with submitted values.
                search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());
                //时间止
                search.addBlock(formStyle.getDate(Lang.as("截止年月"), "YMTo")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .pattern("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .required(true));
                search.dataRow().setValue("YMTo", new FastDate().getYearMonth());

                // 读取界面配製
                search.loadConfig(this);
                // 从request中读取值
                search.readAll(this.getRequest(), "submit");

                // Collects one copied row per section that returned data; the totals row is
                // appended after the loop.
                DataSet dataOut = new DataSet();
                // `DataValidateException` and `SupNotFindException` from this lookup are caught at
                // the bottom of `execute` and shown as the page message.
                String supCorpNo = this.getSupCorpNo(supCode);
                // 以下账套暂不开放该功能
                if ("181029".equals(supCorpNo) || "222012".equals(supCorpNo)) {
                    jspPage.setMessage(Lang.as("该功能暂未开放"));
                    return jspPage;
                }

                // The customer code read here is sent to the supplier's finance service as
                // `CusCode_` and is captured by the link lambdas below for both detail pages.
                MySupCorpInfo my = new MySupCorpInfo(this);
                my.open(supCode);
                String cusCode = my.getCusCode();

                // `headIn` is reused for every monthly call; only `YM_` changes inside the loop.
                DataRow headIn = new DataRow();
                headIn.setValue("CorpNo_", supCorpNo);
                headIn.setValue("YMFrom_", search.dataRow().getString("YMFrom"));
                headIn.setValue("YMTo_", search.dataRow().getString("YMTo"));
                headIn.setValue("CusCode_", cusCode);
                DurationSplit cycle;
                // The month difference must be at most 5. For example, 202401 to 202406 gives 5
                // and is allowed (six months), while 202401 to 202407 gives 6 and is rejected.
                if (headIn.getDatetime("YMTo_").subtract(Datetime.DateType.Month, headIn.getDatetime("YMFrom_")) > 5) {
                    return jspPage.setMessage(Lang.as("查询时间不能超过6个月"));
                }
                // 时间区间拆分
                cycle = new DurationSplit(headIn.getDatetime("YMFrom_"), headIn.getDatetime("YMTo_").toMonthEof());
                // The split runs from the start month to the end of the end month; each section's
                // start date supplies the `YM_` value sent to the service and shown in the grid.
                for (DurationSection item : cycle) {
                    Datetime dateFrom = item.getDateFrom();
                    headIn.setValue("YM_", dateFrom.getYearMonth());
                    // 请求 finance 服务
                    ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, supCorpNo), headIn);
                    // One failing section aborts the whole page with that message, and rows
                    // already collected are not shown.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet ds = svr.dataOut();
                    // Sections with an empty result are skipped, so months without data leave gaps
                    // in the grid.
                    if (ds.eof())
                        continue;
                    // Only the current record of each month's result is copied, after `YM_` is set
                    // on the new row.
                    dataOut.append();
                    dataOut.setValue("YM_", dateFrom.getYearMonth());
                    dataOut.copyRecord(ds.current());
                }
                // Only the four movement columns are summed into a trailing row, which becomes
                // current so the next line can label it. The opening and closing balance columns
                // are left out of the total.
                new SumRecord(dataOut).addField("AddAmount_", "BackAmount_", "ActualAmount_", "AdjAmount_").run(true);
                dataOut.setValue("YM_", Lang.as("合计："));

                // 生成 grid
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col0 = new StringField(grid, Lang.as("年月"), "YM_", 4);
                col0.setAlign("center");
                // Balances use `StringField` with right alignment, so they appear exactly as the
                // service returned them, not in the `#.##` format.
                StringField col1 = new StringField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                col1.setAlign("right");
                DoubleField col2 = new DoubleField(grid, Lang.as("本期进货"), "AddAmount_", 4);
                col2.setFormat("#.##");
                DoubleField col3 = new DoubleField(grid, Lang.as("本期退回"), "BackAmount_", 4);
                col3.setFormat("#.##");
                DoubleField col4 = new DoubleField(grid, Lang.as("本期支付"), "ActualAmount_", 4);
                col4.setFormat("#.##");
                DoubleField col5 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                col5.setFormat("#.##");

                StringField col6 = new StringField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                col6.setAlign("right");
                // Rows whose `YM_` gives an empty datetime get no link; this keeps the totals row,
                // whose `YM_` holds label text, unlinked. For a row of 202403, `ymFrom`/`ymTo`
                // become the first and last day of March.
                col6.createUrl((record, url) -> {
                    Datetime ym = record.getDatetime("YM_");
                    if (ym.isEmpty()) {
                        return;
                    }
                    url.setSite("FrmCheckSupAP.showBillDetail");
                    url.putParam("cusCode", cusCode);
                    url.putParam("supCorpNo", supCorpNo);
                    url.putParam("supName", supName);
                    url.putParam("ymFrom", ym.toMonthBof().toString());
                    url.putParam("ymTo", ym.toMonthEof().toString());
                    // On phones the balance link opens in the same view; elsewhere it opens a new
                    // window.
                    if (!this.getClient().isPhone()) {
                        url.setTarget("_blank");
                    }
                });
                // 明细
                OperaField opera = new OperaField(grid);
                // An empty short name keeps a column caption off the operation field in compact
                // layouts.
                opera.setShortName("");
                // The "明细" text appears only on month rows, matching the link guard below.
                opera.createText((record, html) -> {
                    if (record.getDatetime("YM_").isEmpty()) {
                        return;
                    }
                    html.println(Lang.as("明细"));
                });
                // The detail link uses the same parameters as the balance link but always opens in
                // a new window.
                opera.createUrl((record, url) -> {
                    Datetime ym = record.getDatetime("YM_");
                    if (ym.isEmpty()) {
                        return;
                    }
                    url.setSite("FrmCheckSupAP.showTBDetail");
                    url.putParam("cusCode", cusCode);
                    url.putParam("supCorpNo", supCorpNo);
                    url.putParam("supName", supName);
                    url.putParam("ymFrom", ym.toMonthBof().toString());
                    url.putParam("ymTo", ym.toMonthEof().toString());
                    url.setTarget("_blank");
                });

                // On phones the grid is rearranged into four lines: the month with its detail link
                // first, then the amount columns in pairs as small tables. Other clients keep the
                // column order as declared.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, opera);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }
            }
        } catch (DataValidateException | SupNotFindException e) {
            // Supplier-not-found and validation errors are routine, so they log at debug level
            // only.
            log.debug(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        } catch (Exception e) {
            // Any other failure, including remote-call exceptions, logs at warn level with its
            // stack trace.
            log.warn(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Shows a supplier's transaction history for one month, using parameters from the balance link
     * in `execute`. The page has read-only header fields, a summary line and a grid with a totals
     * row.
     */
    public IPage showBillDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看与供应商的对账明细"));
        // This buffer uses its own key, so the link parameters survive a resubmit or page change
        // that does not repeat them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP.showBillDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String supName = jspPage.getValue(buff, "supName");
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // The same row is the form's data and the service request, so the period fields shown
            // are exactly the ones sent.
            DataRow dataRow = new DataRow();

            // The period values are full dates (the month's first and last day) built by the link
            // in `execute`.
            dataRow.setValue("supName", supName);
            dataRow.setValue("TBDate_From", ymFrom);
            dataRow.setValue("TBDate_To", ymTo);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckSupAP.showBillDetail");
            search.templateId(this.getClass().getSimpleName() + ".showBillDetail");
            search.dataRow(dataRow);
            search.buffer(buff);
            SsrFormStyleDefault formStyleDefault = search.defaultStyle();
            search.addBlock(formStyleDefault
                            .getString(Lang.as("供应商"), "supName")
                            .readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());

            search.addBlock(formStyleDefault
                            .getString(Lang.as("起始时间"), "TBDate_From")
                            .readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());

            search.addBlock(formStyleDefault
                            .getString(Lang.as("截止时间"), "TBDate_To")
                            .readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());

            // Non-strict mode lets the row hold fields, such as `CusCode_`, that have no form
            // block.
            search.strict(false);
            //读取界面配製
            search.loadConfig(this);
            //从request中读取值
            search.readAll(this.getRequest(), "submit");


            // These are set after `readAll` so the request values cannot overwrite them;
            // `AdjAmountTag` is sent as a flag to the history service.
            dataRow.setValue("CusCode_", cusCode);
            dataRow.setValue("AdjAmountTag", true);

            ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callRemote(new RemoteToken(this,
                    supCorpNo), dataRow);
            // A failed call shows the service message on an otherwise empty page.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage; //程序终止执行
            }
            DataSet dataOut = svr.dataOut();
            // 去掉最后一笔
            dataOut.last();
            // The last record is removed before summing, so it never counts in the totals.
            dataOut.delete();

            // `Amount3` is not summed; the appended totals row becomes current and receives the
            // label.
            dataOut.first();
            SumRecord sumRecord = new SumRecord(dataOut).addField("Amount1", "Amount2", "Amount4", "Amount5");
            sumRecord.run(true);
            // 最后一行的内容合计
            dataOut.setValue("TBDate_", Lang.as("合计："));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // The summary line repeats the totals row, in the order purchases, returns,
            // adjustments, remittances.
            new StrongItem(section2).setName(Lang.as("本期进货")).setValue(sumRecord.getDouble("Amount1", -2));
            new StrongItem(section2).setName(Lang.as("本期退货")).setValue(sumRecord.getDouble("Amount5", -2));
            new StrongItem(section2).setName(Lang.as("本期调整")).setValue(sumRecord.getDouble("Amount4", -2));
            new StrongItem(section2).setName(Lang.as("本期汇款")).setValue(sumRecord.getDouble("Amount2", -2));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A page size of 1000 lets a month with up to 1000 rows show without paging.
            grid.getPages().setPageSize(1000);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("日期"), "TBDate_", 6);
            col1.setAlign("center");
            col1.setShortName("");

            StringField col2 = new StringField(grid, Lang.as("单号"), "TBNo_", 6);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, Lang.as("单据类型"), "TBName", 6);
            col3.setShortName("");
            col3.setAlign("center");
            // The `#.##` pattern keeps at most two decimals and drops trailing zeros: 12.50 prints
            // as `12.5` and 3.00 as `3`.
            DecimalFormat dl = new DecimalFormat("#.##");
            DoubleField col4 = new DoubleField(grid, Lang.as("本期进货"), "Amount1", 4);
            col4.setFormat("#.##");

            DoubleField col5 = new DoubleField(grid, Lang.as("本期退货"), "Amount5", 4);
            col5.setFormat("#.##");

            DoubleField col6 = new DoubleField(grid, Lang.as("本期调整"), "Amount4", 4);
            col6.setFormat("#.##");

            DoubleField col7 = new DoubleField(grid, Lang.as("本期汇款"), "Amount2", 4);
            col7.setFormat("#.##");
            // The custom text replaces the `setFormat` output for this column, and a zero amount
            // prints as blank instead of `0`.
            col7.createText((record, html) -> {
                //金额保留2位小数，为0时不显示
                double amount = record.getDouble("Amount2", -2);
                String amountFormat = dl.format(new BigDecimal(amount));
                html.print(amount == 0 ? "" : amountFormat);
            });

            // `Amount3` is shown per row but is not in the `SumRecord` fields, so the totals row
            // shows it blank unless the service set it.
            DoubleField col8 = new DoubleField(grid, Lang.as("应付账款"), "Amount3", 4);
            col8.setFormat("#.##");
            col8.createText((record, html) -> {
                //金额保留2位小数，为0时不显示
                double amount = record.getDouble("Amount3", -2);
                String amountFormat = dl.format(new BigDecimal(amount));
                html.print(amount == 0 ? "" : amountFormat);
            });

            // Only the phone layout includes the row-number field in its first line, with date and
            // bill type.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }

        }

        return jspPage;
    }

    /**
     * Lists bill lines for a supplier, with tabs to filter by reconciliation status. Phones get
     * stacked blocks and other clients a grid, and both end with a totals row and a summary line.
     */
    public IPage showTBDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // The page script calls `trCheck()` when it runs.
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询供应商对账明细"));
        jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCheckSupAP.showTBDetail")) {
            // `buffSearch` shares the key used by `execute`, which is where `Currency_` is read
            // from; `buff` holds this page's own link parameters and tab choice.
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmCheckSupAP")) {
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                //币别
                String currency = jspPage.getValue(buffSearch, "Currency_");
                String supCorpNo = jspPage.getValue(buff, "supCorpNo");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");
                DataRow dataRow = new DataRow();
                // The tab value is seeded from the request or buffer before the form is built, so
                // the choice of date blocks below reflects it.
                dataRow.setValue("BillStatus_", jspPage.getValue(buff, "BillStatus_"));

                VuiForm search = new VuiForm(jspPage.getContent());
                search.templateId(this.getClass().getSimpleName() + ".showTBDetail");
                search.dataRow(dataRow);
                search.buffer(buff);
                SsrFormStyleDefault formStyleDefault = search.defaultStyle();

                // The tab keys are `""` for all and the enum ordinals for unreconciled and
                // reconciled. Choosing a tab resubmits with `BillStatus_`, so the search button is
                // hidden both on the tabs and at the form end.
                search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_"))
                        .option("_isShowSearchButton", "false")
                        .toMap("", Lang.as("全部"))
                        .toMap(BillStatusEnum.未对账.ordinal() + "", BillStatusEnum.未对账.name())
                        .toMap(BillStatusEnum.已对账.ordinal() + "", BillStatusEnum.已对账.name());
                search.getBlock("form.end").ifPresent(block -> block.option("_isShowSearchButton", "false"));
                search.addBlock(formStyleDefault
                                .getString(Lang.as("供应商"), "supName")
                                .readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());

                // With the unreconciled tab selected, no date range is put in the row, so the
                // service gets no period. With no tab value or the reconciled tab, the month
                // bounds from the link are sent and shown.
                BillStatusEnum billStatus = dataRow.getEnum("BillStatus_", BillStatusEnum.class);
                if (!dataRow.hasValue("BillStatus_") ||
                        billStatus != BillStatusEnum.未对账) {
                    dataRow.setValue("TBDate_From", ymFrom);
                    dataRow.setValue("TBDate_To", ymTo);
                    search.addBlock(formStyleDefault
                                    .getString(Lang.as("起始时间"), "TBDate_From")
                                    .readonly(true))
                            .display(ViewDisplay.强制显示.ordinal());

                    search.addBlock(formStyleDefault
                                    .getString(Lang.as("截止时间"), "TBDate_To")
                                    .readonly(true))
                            .display(ViewDisplay.强制显示.ordinal());
                }

                search.strict(false);
                //读取界面配製
                search.loadConfig(this);
                //从request中读取值
                search.readAll(this.getRequest(), "submit");

                // Set after `readAll` so the submitted form cannot replace the customer code or
                // currency sent to the service.
                dataRow.setValue("CusCode_", cusCode);
                dataRow.setValue("Currency_", currency);

                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callRemote(new RemoteToken(this,
                        supCorpNo), dataRow);

                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage; //程序终止执行
                }
                DataSet dataOut = svr.dataOut();

                // Quantity, debit, credit and invoiced amounts are summed into an appended row,
                // which becomes current and receives the totals label.
                SumRecord sum = new SumRecord(dataOut)
                        .addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
                sum.run(true);

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // The quantity total is read without the `-2` argument that the money totals pass.
                new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("借方金额")).setValue(sum.getDouble("OriAmount_", -2));
                new StrongItem(section2).setName(Lang.as("贷方金额")).setValue(sum.getDouble("DaiAmount_", -2));
                new StrongItem(section2).setName(Lang.as("开票金额")).setValue(sum.getDouble("IVAmount_", -2));


                dataOut.setValue("TBDate_", Lang.as("合计："));

                DecimalFormat dl = new DecimalFormat("#.##");
                // The phone blocks' lambdas read `dataOut` directly, so they rely on the chunk
                // moving that dataset's cursor to each row as it renders.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock3101 block1 = new VuiBlock3101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getCustomRowString(Lang.as("品名规格"), "PartCode_", () -> {
                        // A comma is added only when both parts are non-null; for example, `Bolt`
                        // and `M6` give `Bolt,M6`.
                        String joinStr = dataOut.isNull("Desc_") || dataOut.isNull("Spec_") ? "" : ",";
                        return dataOut.getString("Desc_") + joinStr + dataOut.getString("Spec_");
                    }));

                    VuiBlock3101 block3 = new VuiBlock3101(chunk);
                    block3.slot1(style1.getRowString(Lang.as("日期"), "TBDate_"));
                    block3.slot2(style2.getCustomRowString(Lang.as("单号"), "TBNo_", () -> {
                        return dataOut.isNull("TBNo_") ? "" : dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    }));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style1.getRowString(Lang.as("数量"), "Num_"));
                    block5.slot1(style1.getRowString(Lang.as("单位"), "Unit_"));

                    VuiBlock3201 block6 = new VuiBlock3201(chunk);
                    block6.slot0(style1.getRowNumber(Lang.as("本期应付"), "OriAmount_").formatStyle("#.##"));
                    block6.slot1(style1.getRowNumber(Lang.as("本期实付"), "DaiAmount_").formatStyle("#.##"));

                    VuiBlock1101 block7 = new VuiBlock1101(chunk);
                    block7.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField it = new ItField(grid);
                    new StringField(grid, Lang.as("日期"), "TBDate_", 8).setAlign("center");
                    new StringField(grid, Lang.as("单号"), "TBNo_", 8).setAlign("center");
                    new StringField(grid, Lang.as("单序"), "It_", 2).setAlign("center");
                    new StringField(grid, Lang.as("品名规格"), "PartCode_", 12)
                            .createText((record, html) -> {
                                // This is the desktop version of the same joining rule: a comma is
                                // used only when both description and spec have a value, otherwise
                                // they are joined directly.
                                if (!record.hasValue("Desc_") || !record.hasValue("Spec_")) {
                                    html.println("%s%s", record.getString("Desc_"), record.getString("Spec_"));
                                } else {
                                    html.println("%s,%s", record.getString("Desc_"), record.getString("Spec_"));
                                }
                            });
                    new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                    new StringField(grid, Lang.as("数量"), "Num_").setAlign("center");
                    DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                    // Unit price, payable and paid columns share one formatter and print blank for
                    // zero, overriding the `#.##` set afterwards.
                    col6.createText((record, html) -> {
                        //金额保留2位小数，为0时不显示
                        double amount = record.getDouble("OriUP_", -2);
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    col6.setFormat("#.##");
                    DoubleField col7 = new DoubleField(grid, Lang.as("本期应付"), "OriAmount_", 4);
                    col7.createText((record, html) -> {
                        //金额保留2位小数，为0时不显示
                        double amount = record.getDouble("OriAmount_", -2);
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    col7.setFormat("#.##");
                    DoubleField col8 = new DoubleField(grid, Lang.as("本期实付"), "DaiAmount_", 4);
                    col8.createText((record, html) -> {
                        //金额保留2位小数，为0时不显示
                        double amount = record.getDouble("DaiAmount_", -2);
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    col8.setFormat("#.##");
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    new StringField(grid, Lang.as("备注"), "Remark_", 7);
                }

                // A message stored under `msg` is shown once and then cleared from the buffer, so
                // a reload does not repeat it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // 清除提示信息
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Resolves the supplier's account-set number from the current corp number and supplier code;
     * both declared exceptions reach the catch in `execute`.
     */
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    /**
     * Routes named function calls through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
