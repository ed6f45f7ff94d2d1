/*
 * Shows a sales-by-product-category report that drills down through three grouping levels and then
 * to document lines. execute builds a search form bound to a per-user memory buffer and calls
 * SvrClassAnalysis.download with Field_ set to Class1_. class2Detail and class3Detail read the
 * same buffered conditions, add the chosen class filters, and switch Field_ to Class2_ or Class3_.
 * detail calls downloadDetail to list the matching document lines. Each grid page shows totals,
 * and the level pages have a setXxxCustomGrid companion whose owner page equals the key given to
 * GridColumnsManager.loadFromMongo. Drill-down links are given a target only when a row's Num_ is
 * nonzero.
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form in module TOrd under the selection menu group. The class-level Permission
 * annotation names the report permission code sell.report.total.
 */
@Webform(module = "TOrd", name = "商品类别统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmClassAnalysis extends CustomForm {

    /**
     * Used only in execute, and only when the FrmCurrencyRate menu is ordered. There it supplies
     * the currency choices and the default currency for the search row.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the top-level page. It adds a search form, runs the major-class query, and then
     * renders a card layout on phones or a configurable grid on desktops. Below that come the
     * totals, the grid-customisation link and the export link. Messages queued in the buffer under
     * msg are shown once.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // help
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按商品大类、中类、系列统计，点击大类可以查看对应中类、系列销售情况，点击明细查看对应单据。"));

        // The buffer key is the user code plus FrmClassAnalysis. class2Detail, class3Detail and
        // detail open this same key as buffSearch to read dates, customer, brand, currency and
        // area. That is how the conditions entered here reach the drill-down pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis"})) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form is bound to the buffer and posts back to FrmClassAnalysis. It starts
            // from a new empty DataRow on every request, so fields not filled below stay unset
            // until config or the request supplies them.
            search.buffer(buff).action("FrmClassAnalysis").dataRow(new DataRow()).strict(false);
            // 每个UI组件复杂样式的统一管理
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // The template id comes from the class name, giving FrmClassAnalysis_execute_search.
            // Renaming the class changes this id.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 商品品牌
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getString(Lang.as("商品品牌"), "Brand_")
                            .dialog(DialogConfig.showBrandDialog()).readonly(true).placeholder(Lang.as("请点击选择商品品牌")))
            );
            // 日期
            search.addBlock(searchStyle.getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_").placeholder("yyyyMMdd").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)
            );
            // The defaults are written before loadConfig and readAll run, so values read
            // afterwards can replace them. For example, a request made mid-month with no dates
            // gives a range from the first to the last day of the current month.
            search.dataRow().setValue("BeginDate_", new Datetime().toMonthBof().getDate()); // 月初第一天
            search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());
            //客户搜索
            search.addBlock(searchStyle.getCodeName(Lang.as("客户搜索"), "CusCode_",
                    DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户")));
            //客户类别
            search.addBlock(searchStyle.getString(Lang.as("客户类别"), "CusType_").dialog(DialogConfig.showCusTypeDialog()));
            // 地区
            search.addBlock(searchStyle.getString(Lang.as("地区搜索"), "searchArea").dialog(DialogConfig.showAreaDialog()).placeholder(Lang.as("请点击选择地区")).readonly(true));

            // The currency field and its default exist only when the FrmCurrencyRate menu is
            // ordered. Otherwise Currency_ is never set here, and the drill-down pages forward
            // whatever the buffer holds under that name.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 币别
                search.addBlock(searchStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));     // 默认币别
            }
            // Config is loaded before the request is read, so submitted values are applied on top
            // of any stored configuration.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // headIn is the search form's own row, not a copy. The Field_ and Area values set
            // below are therefore added to the form's row as well.
            DataRow headIn = search.dataRow();

            // Field_ tells the service which level to group by. This page uses Class1_ (major
            // class), class2Detail uses Class2_, and class3Detail uses Class3_.
            headIn.setValue("Field_", "Class1_");
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // Splits the area path on slashes. For example, A/B/C sets Area1_=A, Area2_=B and
                // Area3_=C, while A/B sets only the first two. A path with four or more segments
                // ignores everything after the third. A single segment sets only Area1_.
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }

            // 业务实现
            ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
            // On failure the service message is shown and the page returns at once with just the
            // toolbar help. No grid, totals or export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // The same DataSet feeds the phone chunk or the desktop grid, and afterwards the
            // SumRecord totals.
            DataSet dataOut = svr.dataOut();
            //手机处理
            if (this.getClient().isPhone()) {
                // Phone layout: each row becomes a card made of stacked blocks. The first block
                // holds the row number, the major-class name and the detail action.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 公共样式
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(style.getIt());
                // The lambda reads dataOut directly rather than a passed record. The values it
                // uses therefore come from whichever row dataOut is positioned on when the chunk
                // evaluates the URL.
                block11.slot1(style.getString(Lang.as("大类"), "ClassName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // A row with zero sales quantity gets a UrlRecord with no site and no class1
                    // parameter. Only rows with Num_ nonzero point to class2Detail.
                    if (dataOut.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.class2Detail");
                        url.putParam("class1", dataOut.getString("ClassName"));
                    }
                    return url.getUrl();
                }).hideTitle(true));
                // The action slot follows the same Num_ rule but targets detail. It passes only
                // class1, so detail receives no class2 or class3 parameter from here.
                block11.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    if (dataOut.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class1", dataOut.getString("ClassName"));
                    }
                    return url.getUrl();
                }));

                // Blocks pair a quantity with its amount for orders, sales, closed and not-shipped
                // figures, then cost with profit, and finally the profit rate alone. Gift quantity
                // (SpareNum_) has no slot on phone cards.
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(style.getRowString(Lang.as("订单数量"), "ODNum_"));
                block21.slot1(style.getRowString(Lang.as("订单金额"), "ODAmount_"));

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(style.getRowString(Lang.as("销售数量"), "Num_"));
                block31.slot1(style.getRowString(Lang.as("销售金额"), "Amount_"));

                VuiBlock2101 block41 = new VuiBlock2101(chunk);
                block41.slot0(style.getRowString(Lang.as("结案数量"), "FinishNum_"));
                block41.slot1(style.getRowString(Lang.as("结案金额"), "FinishAmount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style.getRowString(Lang.as("未出数量"), "NotFNum_"));
                block5.slot1(style.getRowString(Lang.as("未出金额"), "NotFAmount_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(style.getRowString(Lang.as("成本"), "CostAmount_"));
                block6.slot1(style.getRowString(Lang.as("毛利"), "Profit_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style.getRowString(Lang.as("毛利率"), "ProfitRate_"));
            } else {
                //grid
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // ItField supplies the row sequence number column.
                ItField it = new ItField(grid);    //序号
                StringField col1 = new StringField(grid, Lang.as("大类"), "ClassName", 4);
                // The major-class cell links to class2Detail only when Num_ is not 0.0, passing
                // the class name as class1. Rows with no sales quantity are left without a target.
                col1.setShortName("").createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0.0) {
                        url.setSite("FrmClassAnalysis.class2Detail");
                        url.putParam("class1", record.getString("ClassName"));
                    }
                });

                // Columns are added to the grid in creation order, so the variable numbers (col7,
                // col8, col2 and so on) do not reflect display position.
                DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "ODNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("订单金额"), "ODAmount_", 4);
                DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col13 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("结案数量"), "FinishNum_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("结案金额"), "FinishAmount_", 4);
                DoubleField col11 = new DoubleField(grid, Lang.as("未出数量"), "NotFNum_", 4);
                DoubleField col12 = new DoubleField(grid, Lang.as("未出金额"), "NotFAmount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                // Profit rate is printed as the raw double followed by a percent sign. For
                // example, a stored value of 12.5 renders as 12.5%.
                col6.createText((field, html) -> html.println(field.getDouble("ProfitRate_") + "%"));
                // The action column shows the label 内容 and links to detail with class1 only. As
                // with the class link, the target is set only when Num_ is nonzero.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0.0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class1", record.getString("ClassName"));
                    }
                });

                // Only the gift-quantity column is placed in the list handed to the column
                // manager, separately from the grid that already holds every column.
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key FrmClassAnalysis must match setOwnerPage in setCustomGrid so that saved
                // column choices apply to this grid. The last argument is true only when the
                // result has at least one row.
                gcm.loadFromMongo("FrmClassAnalysis", items, grid.dataSet().size() > 0);

            }
            //sumGrid
            UISheetLine section2 = new UISheetLine(toolbar);
            // The totals strip sits on the toolbar and is built for both phone and desktop.
            section2.setCaption(Lang.as("数据合计"));
            // Sums each listed field over all rows of dataOut. ProfitRate_ is left out because
            // adding per-row percentages does not give an overall rate: two rows at 10% and 30%
            // would show 40%.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(
                    "ODNum_", "ODAmount_"
                    , "Num_", "Amount_"
                    , "FinishNum_", "FinishAmount_"
                    , "NotFNum_", "NotFAmount_"
                    , "CostAmount_", "Profit_"
                    , "SpareNum_"
            ).run();
            // The StrongItems appear in the order they are created. Gift quantity is placed after
            // sales amount here, unlike on the drill-down pages, which show no gift total.
            new StrongItem(section2).setName(Lang.as("订单数量")).setValue(sum.getDouble("ODNum_"));
            new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("ODAmount_"));
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("结案数量")).setValue(sum.getDouble("FinishNum_"));
            new StrongItem(section2).setName(Lang.as("结案金额")).setValue(sum.getDouble("FinishAmount_"));
            new StrongItem(section2).setName(Lang.as("未出数量")).setValue(sum.getDouble("NotFNum_"));
            new StrongItem(section2).setName(Lang.as("未出金额")).setValue(sum.getDouble("NotFAmount_"));
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));

            UISheetUrl section4 = new UISheetUrl(toolbar);
            // Opens setCustomGrid, which edits the column layout stored under the key
            // FrmClassAnalysis.
            section4.addUrl().setName(Lang.as("表格自定义")).setSite("FrmClassAnalysis.setCustomGrid");
            // 导出功能
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the service call just made, so
            // export() receives them as request parameters.
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("FrmClassAnalysis.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            //消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 表格自定义
     */
    public IPage setCustomGrid() {
        // Column-customisation page for the major-class grid. The breadcrumb leads back to the
        // report, and submitting posts to this same action.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrid", Lang.as("销售管理"));
        page.addMenuPath("FrmClassAnalysis", Lang.as("商品类别统计"));
        // The owner page must equal the key passed to loadFromMongo in execute. Otherwise the
        // saved layout would not be picked up by that grid.
        page.setOwnerPage("FrmClassAnalysis");
        page.setAction("FrmClassAnalysis.setCustomGrid");
        page.setSubmit(true);
        // call() runs after every setting above is in place, so the menu path, owner and action
        // are configured before the page handles the request.
        page.call();
        return page;
    }

    /**
     * 导出Excel
     */
    public IPage export() throws WorkingException {
        // Queues the Excel export under the name FrmClassAnalysis, with FrmClassAnalysis.export as
        // its action.
        return new ExportExcelQueue(this).export("FrmClassAnalysis", "FrmClassAnalysis.export");
    }

    /**
     * Middle-class level. It reads class1 through a buffer keyed by this method's name and the
     * search conditions through the FrmClassAnalysis buffer, reruns download grouped by Class2_,
     * and links rows onward to class3Detail or detail.
     */
    public IPage class2Detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("中类明细"));
        //缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis.class2Detail"})) {
            //缓存条件
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis"})) {
                //条件
                String class1 = jspPage.getValue(buff, "class1");

                UIToolbar toolbar = jspPage.getToolBar(this);
                // help
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("中类统计明细"));
                // The Lang.as pattern uses %s, and the chosen major class fills it in.
                section.addLine(Lang.as("大类：%s"), class1);

                //业务实现
                DataRow headIn = new DataRow();
                // The conditions are copied from the search buffer one by one. Only fields copied
                // here reach the service, and the area is rebuilt from the raw searchArea path
                // below.
                headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
                headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
                headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
                headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
                headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
                headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));

                // This applies the same slash-splitting rule as execute, so A/B/C gives three area
                // levels and any further segments are dropped.
                if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                    String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
                    if (area.length > 2) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                        headIn.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                    } else {
                        headIn.setValue("Area1_", area[0]);
                    }
                }

                //大类
                headIn.setValue("Class1_", class1);
                // Filters to the chosen major class and groups by middle class. With class1 empty,
                // the filter passed to the service is an empty Class1_.
                headIn.setValue("Field_", "Class2_");
                //业务实现
                ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
                // A failed call shows the service message and returns with only the header and
                // help.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("中类"), "ClassName", 4);
                // The middle-class cell links to class3Detail when Num_ is nonzero, sending both
                // the row's class name as class2 and the current class1.
                col1.setShortName("").createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.class3Detail");
                        url.putParam("class2", record.getString("ClassName"));
                        url.putParam("class1", class1);
                    }
                });
                DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "ODNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("订单金额"), "ODAmount_", 4);
                DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col13 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("结案数量"), "FinishNum_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("结案金额"), "FinishAmount_", 4);
                DoubleField col11 = new DoubleField(grid, Lang.as("未出数量"), "NotFNum_", 4);
                DoubleField col12 = new DoubleField(grid, Lang.as("未出金额"), "NotFAmount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                col6.createText((field, html) -> html.println(field.getDouble("ProfitRate_") + "%"));
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                // The detail link sends class1 and class2 but no class3, so detail shows the help
                // line and left menu for the middle class only.
                opera.createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class2", record.getString("ClassName"));
                        url.putParam("class1", class1);
                    }
                });
                // On phones this page lays out the same grid as stacked lines, unlike execute,
                // which uses a VuiChunk. Gift quantity (col13) is not placed on any phone line.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col7, col8).setTable(true);     //订单数量、金额
                    grid.addLine().addItem(col2, col3).setTable(true);    //销售数量、金额
                    grid.addLine().addItem(col9, col10).setTable(true);   //结案数量、金额
                    grid.addLine().addItem(col11, col12).setTable(true);    //未出数量、金额
                    grid.addLine().addItem(col4, col5).setTable(true);  //成本、毛利
                    grid.addLine().addItem(col6).setTable(true);    //毛利率
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col13);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The key FrmClassAnalysis.class2Detail matches setOwnerPage in
                    // setClass2CustomGrid. The layout is kept separate from the top-level grid's.
                    gcm.loadFromMongo("FrmClassAnalysis.class2Detail", items, grid.dataSet().size() > 0);
                }

                // section：合计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // SpareNum_ is not summed on this page, so the totals strip has no gift-quantity
                // item even though the desktop grid can show that column.
                sum.addField(
                        "ODNum_", "ODAmount_"
                        , "Num_", "Amount_"
                        , "FinishNum_", "FinishAmount_"
                        , "NotFNum_", "NotFAmount_"
                        , "CostAmount_", "Profit_"
                ).run();

                UISheetUrl section4 = new UISheetUrl(toolbar);
                // Opens setClass2CustomGrid for this level's column layout.
                section4.addUrl().setName(Lang.as("表格自定义")).setSite("FrmClassAnalysis.setClass2CustomGrid");

                new StrongItem(section2).setName(Lang.as("订单数量")).setValue(sum.getDouble("ODNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("ODAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("结案数量")).setValue(sum.getDouble("FinishNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("结案金额")).setValue(sum.getDouble("FinishAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("未出数量")).setValue(sum.getDouble("NotFNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("未出金额")).setValue(sum.getDouble("NotFAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));// 合并相同字段合计

            }
        }
        // Both buffers have been closed by the time the page is returned, on the success path and
        // on the early failure return alike.
        return jspPage;
    }

    /**
     * 表格自定义
     */
    public IPage setClass2CustomGrid() {
        // Column-customisation page for the middle-class grid. Its breadcrumb has three entries
        // ending at class2Detail.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrid", Lang.as("销售管理"));
        page.addMenuPath("FrmClassAnalysis", Lang.as("商品类别统计"));
        page.addMenuPath("FrmClassAnalysis.class2Detail", Lang.as("中类明细"));
        // Must equal the loadFromMongo key used in class2Detail.
        page.setOwnerPage("FrmClassAnalysis.class2Detail");
        page.setAction("FrmClassAnalysis.setClass2CustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    /**
     * Series level. It works like class2Detail but reads class1 and class2 from its own buffer,
     * filters by both, and groups by Class3_.
     */
    public IPage class3Detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Adds a left-menu link back to the middle-class page above the page title.
        header.addLeftMenu("FrmClassAnalysis.class2Detail", Lang.as("中类明细"));
        header.setPageTitle(Lang.as("系列明细"));
        //缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis.class3Detail"})) {
            //缓存条件
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis"})) {
                //条件
                String class1 = jspPage.getValue(buff, "class1");
                // class2 comes from this method's own buffer key, FrmClassAnalysis.class3Detail,
                // and is filled from the parameter class2Detail puts on its link.
                String class2 = jspPage.getValue(buff, "class2");

                UIToolbar toolbar = jspPage.getToolBar(this);
                // help
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("系列统计明细"));
                section.addLine(Lang.as("大类：%s"), class1);
                section.addLine(Lang.as("中类：%s"), class2);

                //业务实现
                DataRow headIn = new DataRow();
                headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
                headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
                headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
                headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
                headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
                headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));

                if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                    String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
                    if (area.length > 2) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                        headIn.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                    } else {
                        headIn.setValue("Area1_", area[0]);
                    }
                }

                //大类、中类
                headIn.setValue("Class1_", class1);
                headIn.setValue("Class2_", class2);
                // Filtering by both upper levels and grouping by Class3_ yields one row per series
                // within the chosen middle class.
                headIn.setValue("Field_", "Class3_");
                //业务实现
                ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // The series name has no link because this is the last grouping level. Only the
                // action column leads on, to detail.
                StringField col1 = new StringField(grid, Lang.as("系列"), "ClassName", 4);
                col1.setShortName("");
                DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "ODNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("订单金额"), "ODAmount_", 4);
                DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col13 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("结案数量"), "FinishNum_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("结案金额"), "FinishAmount_", 4);
                DoubleField col11 = new DoubleField(grid, Lang.as("未出数量"), "NotFNum_", 4);
                DoubleField col12 = new DoubleField(grid, Lang.as("未出金额"), "NotFAmount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                col6.createText((field, html) -> html.println(field.getDouble("ProfitRate_") + "%"));
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                // Sends all three class names to detail, so detail shows help lines and back links
                // for both the middle class and the series.
                opera.createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class3", record.getString("ClassName"));
                        url.putParam("class2", class2);
                        url.putParam("class1", class1);
                    }
                });

                // The phone layout mirrors class2Detail. The gift-quantity column again has no
                // phone line.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col7, col8).setTable(true);     //订单数量、金额
                    grid.addLine().addItem(col2, col3).setTable(true);    //销售数量、金额
                    grid.addLine().addItem(col9, col10).setTable(true);   //结案数量、金额
                    grid.addLine().addItem(col11, col12).setTable(true);    //未出数量、金额
                    grid.addLine().addItem(col4, col5).setTable(true);  //成本、毛利
                    grid.addLine().addItem(col6).setTable(true);    //毛利率
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col13);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The key matches setOwnerPage in setClass3CustomGrid.
                    gcm.loadFromMongo("FrmClassAnalysis.class3Detail", items, grid.dataSet().size() > 0);
                }

                // section：合计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // The same ten fields as class2Detail are summed. Gift quantity and profit rate
                // are not totalled.
                sum.addField(
                        "ODNum_", "ODAmount_"
                        , "Num_", "Amount_"
                        , "FinishNum_", "FinishAmount_"
                        , "NotFNum_", "NotFAmount_"
                        , "CostAmount_", "Profit_"
                ).run();

                UISheetUrl section4 = new UISheetUrl(toolbar);
                // Opens setClass3CustomGrid for this level's column layout.
                section4.addUrl().setName(Lang.as("表格自定义")).setSite("FrmClassAnalysis.setClass3CustomGrid");

                new StrongItem(section2).setName(Lang.as("订单数量")).setValue(sum.getDouble("ODNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("ODAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("结案数量")).setValue(sum.getDouble("FinishNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("结案金额")).setValue(sum.getDouble("FinishAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("未出数量")).setValue(sum.getDouble("NotFNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("未出金额")).setValue(sum.getDouble("NotFAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));// 合并相同字段合计

            }
        }
        return jspPage;
    }

    /**
     * 表格自定义
     */
    public IPage setClass3CustomGrid() {
        // Column-customisation page for the series grid. Its breadcrumb runs through all three
        // report levels.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrid", Lang.as("销售管理"));
        page.addMenuPath("FrmClassAnalysis", Lang.as("商品类别统计"));
        page.addMenuPath("FrmClassAnalysis.class2Detail", Lang.as("中类明细"));
        page.addMenuPath("FrmClassAnalysis.class3Detail", Lang.as("系列明细"));
        // Must equal the loadFromMongo key used in class3Detail.
        page.setOwnerPage("FrmClassAnalysis.class3Detail");
        page.setAction("FrmClassAnalysis.setClass3CustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    /**
     * 查询类别单据明细
     */
    public IPage detail() {
        // Lists document lines for a category. class2 and class3 may be empty depending on which
        // page linked here, and the page adds back links and help lines only for the levels
        // actually given.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("单据明细"));
        //缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis.detail"})) {
            //缓存条件
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmClassAnalysis"})) {
                //条件
                String class1 = jspPage.getValue(buff, "class1");
                // An empty class2 or class3 means the caller did not narrow to that level. For
                // example, the links from execute send only class1.
                String class2 = jspPage.getValue(buff, "class2");
                String class3 = jspPage.getValue(buff, "class3");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("查询类别单据明细"));
                section.addLine(Lang.as("大类：%s"), class1);
                // The back link to the middle-class page is added only when a middle class was
                // given. That avoids offering a level the user never opened.
                if (!"".equals(class2)) {
                    header.addLeftMenu("FrmClassAnalysis.class2Detail", Lang.as("中类明细"));
                    section.addLine(Lang.as("中类：%s"), class2);
                }
                if (!"".equals(class3)) {
                    header.addLeftMenu("FrmClassAnalysis.class3Detail", Lang.as("系列明细"));
                    section.addLine(Lang.as("系列：%s"), class3);
                }

                //业务实现
                DataRow headIn = new DataRow();
                headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
                headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
                headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
                headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
                headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
                headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));

                if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                    String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
                    if (area.length > 2) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                        headIn.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                    } else {
                        headIn.setValue("Area1_", area[0]);
                    }
                }

                //大类、中类、系列
                headIn.setValue("Class1_", class1);
                // All three class values are always sent. Empty ones go through as empty strings,
                // leaving it to downloadDetail how an empty filter is treated.
                headIn.setValue("Class2_", class2);
                headIn.setValue("Class3_", class3);


                //业务实现
                ServiceSign svr = TradeServices.SvrClassAnalysis.downloadDetail.callLocal(this, headIn);
                // On failure only the header, help and any back links have been built. The message
                // replaces the grid.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // The document-number column is built from TBNo_ together with It_.
                TBLinkField col2 = new TBLinkField(grid, Lang.as("单据单号"), "TBNo_", "It_");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                StringField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col9 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
                DoubleField col11 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("出货数量"), "OutNum_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("出货金额"), "OutAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);

                // Only phones get an explicit line layout. There is no desktop branch, no column
                // manager call and no customisation link, so the desktop grid shows the fields in
                // the order they were created.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col2, col8).setTable(true);  //单号、单位
                    grid.addLine().addItem(col4, col5).setTable(true);  //出货数量、金额
                    grid.addLine().addItem(col6, col7).setTable(true);  //退货数量、金额
                    grid.addLine().addItem(col9, col10).setTable(true); //标准价、折数
                    grid.addLine().addItem(col11).setTable(true);    //单价
                }

                // section：合计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // The totals cover shipped and returned quantity and amount. Price and discount
                // columns are not summed.
                sum.addField(
                        "OutNum_", "OutAmount_"
                        , "BackNum_", "BackAmount_"
                ).run();

                new StrongItem(section2).setName(Lang.as("出货数量")).setValue(sum.getDouble("OutNum_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("出货金额")).setValue(sum.getDouble("OutAmount_"));// 合并相同字段合计
                new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));

                // 导出功能
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出XLS"));
                // Exports through exportDetail, passing this downloadDetail call's service id and
                // export key.
                url.setSite("FrmClassAnalysis.exportDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

            }
        }
        return jspPage;
    }

    /**
     * 导出Excel
     */
    public IPage exportDetail() throws WorkingException {
        // Unlike export(), the queue name and the action here are the same string.
        return new ExportExcelQueue(this).export("FrmClassAnalysis.exportDetail", "FrmClassAnalysis.exportDetail");
    }

    // 按功能名分发到对应的页面方法
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the parent's default handling. Method names
        // such as class2Detail and export are the ids the links on these pages use.
        return super.callDefault(funcId);
    }

}
