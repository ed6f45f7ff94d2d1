/*
 * Builds a distributor sales summary report and a drill-down detail page that share one per-user
 * memory buffer named "TSchDistributor_6". execute lays out a search form and queries
 * GetDistributor_6List only on submit or paging. On phones it shows the result as chunk blocks,
 * elsewhere as a grid. Each row's distributor-quantity cell links to detail with brand and code.
 * detail reads the brand, code and date range through that same buffer, calls GetBEDetail and
 * lists the individual distribution documents, so the buffer name in both methods must stay
 * identical.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new form object on each lookup, so request state held by
 * the form is not shared between requests.
 */
@Scope("prototype")
@Permission("sell.order.wholesale")
@Webform(module = "TLink", name = "分销商销售汇总", group = MenuGroupEnum.管理报表)
@Component
public class TSchDistributor_6 extends CustomForm {

    /**
     * Builds the search form, runs the query only when asked, then renders the rows in a
     * device-specific layout.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("分销商销售汇总"));

        // The try-with-resources block closes the buffer when the page is built; the search form
        // persists its values through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_6")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("brand", "*");
            dataIn.setValue("appDateFrom", new FastDate().getDate());
            dataIn.setValue("appDateTo", new FastDate().getDate());
            dataIn.setValue("MaxRecord_", 500);
            search.buffer(buff);
            search.strict(false);
            search.action("TSchDistributor_6");
            // Phones start with optional filters hidden and use the "_execute_search" template;
            // other clients use selectable display and the "_pc" template, so the two layouts are
            // configured separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The search text field and the MaxRecord_ field are combined into one custom search
            // button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "searchText").autofocus(true), "MaxRecord_"));
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand").placeholder(Lang.as("请点击获取品牌"))
                            .dialog(DialogConfig.showBrandDialog()))
                    .display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").readonly(true)
                            .dialog(DialogConfig.showProductClassDialog()))
                    .display(display);
            // The date range is forced visible on every device, unlike the other filters, which
            // follow display.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "appDateFrom", "appDateTo").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth").dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").pattern("\\d{4}\\d{2}"))
                    .display(display);
            search.loadConfig(this);
            // button is the readAll result for the "submit" key and decides below whether the
            // service is called.
            boolean button = search.readAll(getRequest(), "submit");
            // The class path is split on "->", e.g. "Shoes->Men" gives Class1_ "Shoes" and Class2_
            // "Men" with no Class3_. An empty value still splits into one empty element, so
            // Class1_ is always set.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String brand = search.dataRow().getString("brand");
            String pushMonth = search.dataRow().getString("pushMonth");
            String searchText = search.dataRow().getString("searchText");
            String appDate_From = search.dataRow().getString("appDateFrom");
            String appDate_To = search.dataRow().getString("appDateTo");
            DataSet dataOut = new DataSet();
            // The query runs only on submit or when a pageno parameter is present, such as
            // detail's back link "TSchDistributor_6?pageno=1". A plain first visit renders an
            // empty result.
            if (button || getRequest().getParameter("pageno") != null) {
                DataRow head = new DataRow();
                // An empty MaxRecord_ falls back to 500, the same value as the search default.
                head.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_"))
                        ? 500
                        : search.dataRow().getInt("MaxRecord_"));
                // Each filter is added only when non-empty, so the service sees a missing key
                // rather than a blank one.
                if (!"".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);

                }
                // AppDate_To is sent only together with a non-empty AppDate_From and is passed
                // unchecked.
                if (!"".equals(appDate_From)) {
                    head.setValue("AppDate_From", appDate_From);
                    head.setValue("AppDate_To", appDate_To);
                }
                ServiceSign svr = TradeServices.TAppDistributor.GetDistributor_6List.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                } else {
                    dataOut = svr.dataOut();
                    // An empty result still builds the layout below, with this message shown above
                    // it.
                    if (dataOut.size() == 0) {
                        jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
                    }
                }
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The lambdas below read fields from data, the same DataSet bound to the chunk.
                DataSet data = dataOut;
                chunk.dataSet(data);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("商品品牌"), "Brand_").hideTitle(true));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // Non-empty class levels are joined with "-", e.g. Class1_ "Shoes", Class2_ "",
                // Class3_ "Boots" gives "Shoes-Boots". This differs from the "->" separator used
                // in the search field.
                block2.slot0(blockStyle2.getCustomRowString(Lang.as("商品类别"), "partClass", () -> {
                    String partClass1 = data.getString("Class1_");
                    if (!"".equals(data.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + data.getString("Class2_");
                    }
                    if (!"".equals((data.getString("Class3_")))) {
                        partClass1 = partClass1 + "-" + data.getString("Class3_");
                    }
                    return partClass1;
                }));
                block2.slot1(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle2.getDescSpecField(data, Lang.as("品名规格"), "descSpec", "Code_").row());
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("自身销售量"), "BCNum1_"));
                // The link carries only brand and code; detail takes the date range from the
                // shared buffer instead.
                block4.slot1(blockStyle.getRowNumber(Lang.as("分销销售量"), "BCNum2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchDistributor_6.detail");
                    url.putParam("brand", data.getString("Brand_"));
                    url.putParam("code", data.getString("Code_"));
                    return url.getUrl();
                }));
            } else {
                // Non-phone clients get a grid with the same columns and the same class-joining
                // rule as the phone blocks.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("商品品牌"), "Brand_", 6)
                        .setShortName("");
                AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "partClass", 6);
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class2_");
                    }
                    if (!"".equals((record.getString("Class3_")))) {
                        partClass1 = partClass1 + "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
                new DescSpecField(grid, Lang.as("品名规格"), "Code_").setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("自身销售量"), "BCNum1_", 6);
                AbstractField col6 = new DoubleField(grid, Lang.as("分销销售量"), "BCNum2_", 6);
                // Same drill-down target and parameters as the phone link, so both layouts open
                // identical detail pages.
                col6.createUrl((record, url) -> {
                    url.setSite("TSchDistributor_6.detail");
                    url.putParam("brand", record.getString("Brand_"));
                    url.putParam("code", record.getString("Code_"));
                });
                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("分销商销售汇总"));
        }
        return jspPage;
    }

    /**
     * Lists the individual distribution documents behind one summary row. Its left menu returns to
     * execute with pageno=1, which makes execute re-run the query.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDistributor_6?pageno=1", Lang.as("分销商分类汇总"));
        header.setPageTitle(Lang.as("分销商分类汇总明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_6")) {
            jspPage.addScriptCode((text) -> text.print("trPosition();"));

            // All four values are read through jspPage.getValue with the same buffer that
            // execute's search form uses.
            String brand = jspPage.getValue(buff, "brand");
            String appDate_From = jspPage.getValue(buff, "appDateFrom");
            String appDate_To = jspPage.getValue(buff, "appDateTo");
            String code = jspPage.getValue(buff, "code");
            // A missing start date sets both ends to today, matching execute's default. As a
            // result, the date filter below is always sent.
            if ("".equals(appDate_From)) {
                appDate_From = new Datetime().getDate();
                appDate_To = new Datetime().getDate();
            }

            DataRow head = new DataRow();
            if (!"".equals(brand)) {
                head.setValue("Brand_", brand);
            }
            if (!"".equals(code)) {
                head.setValue("Code_", code);
            }
            if (!"".equals(appDate_From)) {
                head.setValue("AppDate_From", appDate_From);
                head.setValue("AppDate_To", appDate_To);
            }
            // On failure the page returns with only the message, skipping the grid and the toolbar
            // help.
            ServiceSign svr = TradeServices.TAppDistributor.GetBEDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("分销商"), "CorpNo_", 3);
            AbstractField col2 = new StringField(grid, Lang.as("分销商简称"), "ShortName_", 6);
            TBLinkField col3 = new TBLinkField(grid, Lang.as("分销单号"), "TBNo_");
            AbstractField col4 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            AbstractField col5 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            // Both the part-code column and the description column read PartCode_.
            AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col7 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
            // Only on phones are the columns regrouped into four lines: index with description,
            // distributor with short name, document number with date, and part code with quantity.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col2)
                        .setTable(true);
                grid.addLine().addItem(col3, col4)
                        .setTable(true);
                grid.addLine().addItem(col5, col7)
                        .setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("分销商分类汇总明细"));
        }
        return jspPage;
    }

    /**
     * Function codes are dispatched through the parent's default handler, which is how detail is
     * reached from the URLs built above.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
