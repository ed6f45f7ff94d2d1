/*
 * Builds the member accounts-receivable statement pages as a web form, with four entry points.
 * Each entry point follows the same path: it builds a search form backed by a per-user
 * MemoryBuffer, reads the request into that form's row, and calls the matching
 * TradeServices.TAppCheckVipAR service locally. It then renders the returned DataSet as a grid,
 * with a custom line layout on phones, and adds toolbar totals and links. Row links chain the
 * pages together: execute leads to getDetailByYM or getDetailByCard, getDetailByYM leads to
 * getDetailByCard, and compareDiff leads to getDetailByCard and to another form. The months travel
 * between pages as monthFrom and monthTo URL parameters, and the card travels as cardNo.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the TRetail module and gates it behind the acc.ar.manage permission.
 * Prototype scope makes Spring create a new bean each time one is requested.
 */
@Webform(module = "TRetail", name = "会员对账单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TFrmCheckVipAR extends CustomForm {

    /**
     * Statement page with one row per member for the searched months. If the service call fails,
     * the page is returned holding only the search form and the message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员对账单"));
        // The buffer is keyed by the user code plus the form name, so each user's search values
        // are kept apart from other users and from the other pages of this form.
        // try-with-resources closes the buffer on every return path, including the early return
        // after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR")) {
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });
            // 创建 search 表单
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // On a first visit both months default to the current year-month, and both
                // checkboxes start ticked, so zero rows and stopped members are excluded by
                // default.
                DataRow dataIn = new DataRow();
                dataIn.setValue("YMFrom_", new FastDate().getYearMonth()) // 在一个语句中链式调用多个 setValue() 方法来设置字段值
                        .setValue("YMTo_", new FastDate().getYearMonth())
                        .setValue("Display_", true)
                        .setValue("Status_", true);
                search.action("TFrmCheckVipAR")
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false); // 不执行表单校验
                // Phones get the default-hidden display mode and the base template, while other
                // clients get the selectable display mode and the _pc template. The chosen value
                // applies only to the customer block and the two checkbox blocks.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                        .autofocus(true));
                // The pattern accepts exactly six digits, four for the year followed by two for
                // the month, matching the yyyyMM placeholder.
                search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "YMFrom_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                        .required(true));
                search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "YMTo_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                        .required(true));
                search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()}))
                        .display(display);
                search.addBlock(formStyle.getBoolean(Lang.as("本期无交易额不显示"), "Display_")).display(display);
                search.addBlock(formStyle.getBoolean(Lang.as("不包括已停用会员"), "Status_")).display(display);

                // Seeds the saved record with the current year-month wherever it has no saved
                // period. As a result, the buffered record always carries both months before the
                // config is loaded and the request is read.
                DataRow rebuff = buff.getRecord();
                if (!rebuff.hasValue("YMFrom_")) {
                    rebuff.setValue("YMFrom_", new Datetime().getYearMonth());
                }
                if (!rebuff.hasValue("YMTo_")) {
                    rebuff.setValue("YMTo_", new Datetime().getYearMonth());
                }

                search.loadConfig(this);
                // Request values are read over the defaults and the buffered values, and the
                // result is left in search.dataRow(). That row is the exact input sent to the
                // service on the next line.
                search.readAll(this.getRequest(), "submit");
            }
            // The whole search row is passed to the service, including SearchText_, CusCode_,
            // Display_ and Status_, not just the two months.
            ServiceSign svr = TradeServices.TAppCheckVipAR.getVipAR.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // When Display_ is ticked, this loop removes each row whose six amount fields are all
            // zero. EffectValues_ is not part of the test, so a member whose row has points but no
            // amounts is still removed. The cursor advances only in the else branch, which relies
            // on delete() leaving the cursor on the following record. For example, with a zero row
            // A followed by row B where InitAmount_ is 50, A is deleted, the loop lands on B, and
            // B is kept.
            if (search.dataRow().getBoolean("Display_")) {
                dataOut.first();
                while (!dataOut.eof()) {
                    if (dataOut.getDouble("InitAmount_") == 0
                            && dataOut.getDouble("AddAmount_") == 0
                            && dataOut.getDouble("BackAmount_") == 0
                            && dataOut.getDouble("ActualAmount_") == 0
                            && dataOut.getDouble("AdjAmount_") == 0
                            && dataOut.getDouble("EndAmount_") == 0) {
                        dataOut.delete();
                    } else {
                        dataOut.next();
                    }
                }
            }
            // The filter loop leaves the cursor at eof, so it must be rewound before the grid is
            // bound to the dataset.
            dataOut.first(); // 回到第一笔
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col0 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            VipField col1 = new VipField(grid, Lang.as("会员名称"), "CardNo_", "VipName_");
            col1.setShortName("");

            // EffectValues_ appears only in the default grid. The phone layout and the toolbar
            // totals both leave it out.
            new DoubleField(grid, Lang.as("可用积分"), "EffectValues_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("本期发货"), "AddAmount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("本期退货"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("本期入账"), "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // These are read once from the search row after readAll. They are effectively final
            // locals, so the URL lambdas below can capture them.
            String monthFrom = search.dataRow().getString("YMFrom_");
            String monthTo = search.dataRow().getString("YMTo_");
            // The search range decides what the per-row link opens. A single-month range links
            // straight to the document-level detail (getDetailByCard), and also stores that month
            // under "ym" in the buffer. A multi-month range, such as three months, links to
            // getDetailByYM so the user first sees one row per month.
            if (monthFrom.equals(monthTo)) {
                buff.setValue("ym", monthFrom);
                opera.setValue(Lang.as("内容"));
                // The lambda runs once per rendered record, so each link carries that row's
                // CardNo_ together with the shared months.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("monthFrom", monthFrom);
                    url.putParam("monthTo", monthTo);
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
            } else {
                opera.setValue(Lang.as("月账单"));
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByYM");
                    url.putParam("monthFrom", monthFrom);
                    url.putParam("monthTo", monthTo);
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
            }
            // On phones the grid is rebuilt as stacked lines that pair related amounts. The
            // no-data placeholder is added only on phones.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera); //会员名称
                grid.addLine().addItem(col0).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            // fetch() is the loop condition, so the cursor has to start at the first record. The
            // totals cover only the rows that survived the Display_ filter.
            dataOut.first(); // 回到第一笔

            double initTotal = 0;
            double addTotal = 0;
            double backTotal = 0;
            double adjTotal = 0;
            double actualTotal = 0;
            double endTotal = 0;
            while (dataOut.fetch()) {
                initTotal += dataOut.getDouble("InitAmount_");
                addTotal += dataOut.getDouble("AddAmount_");
                backTotal += dataOut.getDouble("BackAmount_");
                actualTotal += dataOut.getDouble("ActualAmount_");
                adjTotal += dataOut.getDouble("AdjAmount_");
                endTotal += dataOut.getDouble("EndAmount_");
            }
            // 创建 toolbar
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Shows the six summed amounts in a totals block in the toolbar.
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("期初合计")).setValue(initTotal);
            new StrongItem(section1).setName(Lang.as("发货合计")).setValue(addTotal);
            new StrongItem(section1).setName(Lang.as("退货合计")).setValue(backTotal);
            new StrongItem(section1).setName(Lang.as("入账合计")).setValue(actualTotal);
            new StrongItem(section1).setName(Lang.as("调整合计")).setValue(adjTotal);
            new StrongItem(section1).setName(Lang.as("期末合计")).setValue(endTotal);
            // Adds shortcut links to the receipt form and the receivable adjustment form.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName(Lang.as("收款单"));
            section.addUrl().setSite("TFrmPaidRA").setName(Lang.as("应收调整单"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("欠款比较"));
            // The comparison link passes the current months through, and compareDiff's search form
            // reads them when it builds its own row.
            UrlRecord url = section2.addUrl();
            url.setSite("TFrmCheckVipAR.compareDiff");
            url.setName(Lang.as("客户与会员欠款比较"));
            url.putParam("monthFrom", monthFrom);
            url.putParam("monthTo", monthTo);
        }
        return jspPage;
    }

    /**
     * Month-by-month statement for one card: one row per month, each row linking down to that
     * month's documents. Unlike the other pages, this method is declared to return Object.
     */
    public Object getDetailByYM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckVipAR", Lang.as("会员对账单"));
        header.setPageTitle(Lang.as("会员按月对账"));
        // Uses its own buffer key, separate from the key used by the main page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR,getDetailByYM")) {

            jspPage.addScriptCode(html -> html.println("trPosition();"));

            // 创建 search表单
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // The card number field is read-only and the month blocks are hidden with
                // display(0). The page is therefore driven by the link parameters, not by user
                // entry.
                DataRow dataIn = new DataRow();
                search.action("TFrmCheckVipAR.getDetailByYM")
                        .buffer(buff)
                        .dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_getDetailByYM_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString(Lang.as("会员卡号"), "cardNo").readonly(true)));
                search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "YMFrom_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .required(true))
                        .display(0);
                search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "YMTo_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .required(true))
                        .display(0);

                // These defaults are set before readAll, so they apply only when neither the
                // request nor the buffer supplies a month.
                dataIn.setValue("YMFrom_", new Datetime().getYearMonth());
                dataIn.setValue("YMTo_", new Datetime().getYearMonth());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // An explicit monthFrom or monthTo request parameter overrides whatever readAll
                // produced, so arriving from a statement link always shows that link's period. The
                // card number arrives through the field named cardNo, which is the same name the
                // links use for the parameter.
                if (getRequest().getParameter("monthFrom") != null) {
                    search.dataRow().setValue("YMFrom_", getRequest().getParameter("monthFrom"));
                }
                if (getRequest().getParameter("monthTo") != null) {
                    search.dataRow().setValue("YMTo_", getRequest().getParameter("monthTo"));
                }
            }
            // Only three values are sent to the service, and the form's cardNo is renamed to
            // CardNo_ for it.
            ServiceSign svr = TradeServices.TAppCheckVipAR.getDetailByYM.callLocal(this,
                    DataRow.of("CardNo_",
                            search.dataRow().getString("cardNo"),
                            "YMFrom_", search.dataRow().getString("YMFrom_"),
                            "YMTo_", search.dataRow().getString("YMTo_")
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("年月"), "YM_", 4);
                DoubleField col2 = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("本期发货"), "AddAmount_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("本期退货"), "BackAmount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("本期实收"), "ActualAmount_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);

                // The row's own YM_ is sent as both monthFrom and monthTo, so the opened detail
                // always covers exactly that one month.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("monthFrom", record.getString("YM_"));
                    url.putParam("monthTo", record.getString("YM_"));
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);

                }
            }
            // The dataset is rewound before summing. Only the four in-period flows are totalled
            // here; unlike execute, no opening or closing balance totals are produced.
            dataOut.first(); // 回到第一笔
            double addTotal = 0;
            double backTotal = 0;
            double actualTotal = 0;
            double adjTotal = 0;
            while (dataOut.fetch()) {
                addTotal += dataOut.getDouble("AddAmount_");
                backTotal += dataOut.getDouble("BackAmount_");
                actualTotal += dataOut.getDouble("ActualAmount_");
                adjTotal += dataOut.getDouble("AdjAmount_");
            }
            // 创建 toolbar
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("发货合计")).setValue(addTotal);
            new StrongItem(section1).setName(Lang.as("退货合计")).setValue(backTotal);
            new StrongItem(section1).setName(Lang.as("实收合计")).setValue(actualTotal);
            new StrongItem(section1).setName(Lang.as("调整合计")).setValue(adjTotal);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName(Lang.as("收款单"));
            section.addUrl().setSite("TFrmPaidRA").setName(Lang.as("应收调整单"));
        }
        return jspPage;
    }

    /**
     * Document-level detail for one card, covering the receivable effect of each document line by
     * line.
     */
    public IPage getDetailByCard() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckVipAR", Lang.as("会员对账单"));
        header.setPageTitle(Lang.as("会员对账明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR.getDetailByCard")) {
            // All three values come through jspPage.getValue with this page's buffer, and any of
            // them may be null.
            String monthFrom = jspPage.getValue(buff, "monthFrom");
            String monthTo = jspPage.getValue(buff, "monthTo");
            String cardNo = jspPage.getValue(buff, "cardNo");
            // Builds a left-menu link back to the monthly view for the same card. A missing month
            // falls back to the current year-month, so the link always carries both months.
            UrlRecord menu = new UrlRecord();
            menu.setSite("TFrmCheckVipAR.getDetailByYM");
            menu.putParam("monthFrom", monthFrom != null ? monthFrom : new Datetime().getYearMonth());
            menu.putParam("monthTo", monthTo != null ? monthTo : new Datetime().getYearMonth());
            menu.putParam("cardNo", cardNo);
            header.addLeftMenu(menu.getUrl(), Lang.as("会员按月对账"));

            // The flag is true when either month is missing. In that case the month fields become
            // read-only, and the form is detached from the buffer a few lines below.
            boolean flag = (monthFrom == null || monthTo == null);
            // 创建 search表单
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                DataRow dataIn = new DataRow();
                search.action("TFrmCheckVipAR.getDetailByCard") // 提交目标仍为当前页
                        .buffer(buff)
                        .dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_getDetailByCard_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString(Lang.as("会员卡号"), "cardNo").readonly(true)));
                FormStringField YMFrom = formStyle.getString(Lang.as("起始年月"), "YMFrom_").required(true).readonly(flag);
                FormStringField YMTo = formStyle.getString(Lang.as("截止年月"), "YMTo_").required(true).readonly(flag);

                dataIn.setValue("YMFrom_", new Datetime().getYearMonth());
                dataIn.setValue("YMTo_", new Datetime().getYearMonth());

                // With no period given, the form stops using the buffer and the dates cannot be
                // edited. With a period given, both fields get the year-month picker dialog.
                if (flag) {
                    search.buffer(null);
                } else {
                    YMFrom.dialog(DialogConfig.showYMDialog());
                    YMTo.dialog(DialogConfig.showYMDialog());
                }
                // Both month blocks are added hidden, so the picker dialogs attached above are
                // part of hidden blocks.
                search.addBlock(YMTo).display(0);
                search.addBlock(YMFrom).display(0);

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // Whether to override is decided by the raw request parameter, but the value
                // written is the one obtained through getValue earlier.
                if (getRequest().getParameter("monthFrom") != null) {
                    search.dataRow().setValue("YMFrom_", monthFrom);
                }
                if (getRequest().getParameter("monthTo") != null) {
                    search.dataRow().setValue("YMTo_", monthTo);
                }
            }
            // This call adds AdjAmountTag set to true, which the monthly call does not send.
            ServiceSign svr = TradeServices.TAppCheckVipAR.getDetailByCard.callLocal(this,
                    DataRow.of("CardNo_",
                            search.dataRow().getString("cardNo"),
                            "YMFrom_", search.dataRow().getString("YMFrom_"),
                            "YMTo_", search.dataRow().getString("YMTo_"),
                            "AdjAmountTag", true
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("日期"), "TBDate_");
                StringField col2 = new StringField(grid, Lang.as("单据类型"), "TBName_", 5);
                TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                DoubleField col4 = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("发货金额"), "AddAmount_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("实收金额"), "ActualAmount_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("调整金额"), "AdjAmount_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                StringField col9 = new StringField(grid, Lang.as("收款备注"), "PayRemark_", 6);

                // The phone layout stacks the document fields in pairs, with the payment remark on
                // its own line. Unlike the other pages, no no-data placeholder is added here.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col10, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                }
            }

            // 创建 toolbar
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches this page's help content, keyed by its action name, to the toolbar.
            PageHelp.get(toolbar, "TFrmCheckVipAR.getDetailByCard");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName(Lang.as("收款单"));
            section.addUrl().setSite("TFrmPaidRA").setName(Lang.as("应收调整单"));

        }
        return jspPage;
    }

    /**
     * Side-by-side comparison of customer receivables and member receivables for the searched
     * months.
     */
    public IPage compareDiff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TFrmCheckVipAR", Lang.as("会员对账单"));
        menus.setPageTitle(Lang.as("客户会员欠款比较"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR.compareDiff")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 创建 search表单
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                DataRow dataIn = new DataRow();
                // Both months default to the current year-month, as on the main statement page.
                dataIn.setValue("YMFrom_", new FastDate().getYearMonth())
                        .setValue("YMTo_", new FastDate().getYearMonth());
                search.action("TFrmCheckVipAR.compareDiff")
                        .buffer(buff).dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_compareDiff_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})));
                search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "YMFrom_").setKind(DatetimeKindEnum.YearMonth)
                        .placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
                search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "YMTo_").setKind(DatetimeKindEnum.YearMonth)
                        .placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }
            // The whole search row, holding CusCode_ and the two months, is passed to the service.
            ServiceSign svr = TradeServices.TAppCheckVipAR.compareDiff.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, Lang.as("客户<br>简称"), "CusCode_", "CusName_");
                col1.setShortName(Lang.as("客户简称"));
                VipField col2 = new VipField(grid, Lang.as("会员<br>简称"), "CardNo_", "VipName_");
                col2.setShortName("");

                DoubleField col3 = new DoubleField(grid, Lang.as("客户<br>期初"), "CusInitAmount_", 4);
                col3.setShortName(Lang.as("客户期初"));
                DoubleField col4 = new DoubleField(grid, Lang.as("客户<br>发货"), "CusAddAmount_", 4);
                col4.setShortName(Lang.as("客户发货"));
                DoubleField col13 = new DoubleField(grid, Lang.as("客户<br>退货"), "CusBackAmount_", 4);
                col13.setShortName(Lang.as("客户退货"));
                DoubleField col5 = new DoubleField(grid, Lang.as("客户<br>入账"), "CusActualAmount_", 4);
                col5.setShortName(Lang.as("客户入账"));
                DoubleField col6 = new DoubleField(grid, Lang.as("客户<br>调整"), "CusAdjAmount_", 4);
                col6.setShortName(Lang.as("客户调整"));
                DoubleField col7 = new DoubleField(grid, Lang.as("客户<br>期末"), "CusEndAmount_", 4);
                col7.setShortName(Lang.as("客户期末"));
                // The customer closing-balance cell links to another form, whose parameters are
                // dates, not months. The yyyyMM bounds are converted to the first day of the start
                // month and the last day of the end month. For example, a three-month range
                // becomes the first day of its first month through the last day of its third
                // month.
                col7.createUrl((record, url) -> {
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", record.getString("CusCode_"));
                    url.putParam("dateFrom", new Datetime(search.dataRow().getString("YMFrom_")).toMonthBof().getDate());
                    url.putParam("dateTo", new Datetime(search.dataRow().getString("YMTo_")).toMonthEof().getDate());
                });

                DoubleField col8 = new DoubleField(grid, Lang.as("会员<br>期初"), "VipInitAmount_", 4);
                col8.setShortName(Lang.as("会员期初"));
                DoubleField col9 = new DoubleField(grid, Lang.as("会员<br>发货"), "VipAddAmount_", 4);
                col9.setShortName(Lang.as("会员发货"));
                DoubleField col14 = new DoubleField(grid, Lang.as("会员<br>退货"), "VipBackAmount_", 4);
                col14.setShortName(Lang.as("会员退货"));
                DoubleField col10 = new DoubleField(grid, Lang.as("会员<br>入账"), "VipActualAmount_", 4);
                col10.setShortName(Lang.as("会员入账"));
                DoubleField col11 = new DoubleField(grid, Lang.as("会员<br>调整"), "VipAdjAmount_", 4);
                col11.setShortName(Lang.as("会员调整"));
                DoubleField col12 = new DoubleField(grid, Lang.as("会员<br>期末"), "VipEndAmount_", 4);
                col12.setShortName(Lang.as("会员期末"));
                // The member closing-balance cell links to this form's card detail, passing the
                // searched months unchanged.
                col12.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("cardNo", record.getString("CardNo_"));
                    url.putParam("monthFrom", search.dataRow().getString("YMFrom_"));
                    url.putParam("monthTo", search.dataRow().getString("YMTo_"));

                });

                // On phones, each line puts a customer amount next to the matching member amount
                // so the two sides can be compared row by row.
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3, col8).setTable(true);
                    grid.addLine().addItem(col4, col9).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col5, col10).setTable(true);
                    grid.addLine().addItem(col6, col11).setTable(true);
                    grid.addLine().addItem(col7, col12).setTable(true);
                }
            }
            // 创建 toolbar
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Adds a help line describing the comparison, followed by the same receipt and
            // adjustment shortcuts used on the other pages.
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("用户零售客户欠款与会员欠款的比较"));
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName(Lang.as("收款单"));
            section.addUrl().setSite("TFrmPaidRA").setName(Lang.as("应收调整单"));
        }
        return jspPage;
    }

    /**
     * Function-code dispatch is handed entirely to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
