/*
 * Builds a per-product purchase report page and a drill-down page listing the purchase lines
 * behind one product, both driven by search conditions kept in a per-user buffer keyed by the
 * class name. execute reads the search form, splits the chosen product class path into up to three
 * levels and calls the local purchase-analysis download service. It then totals quantity and
 * amounts and renders either a scrolling card list on phones or a paged grid elsewhere, each row
 * linking to detail with its product code. detail reads that code, the supplier, the dates and the
 * currency back through the same buffer, calls the purchase-detail service and renders its lines
 * the same two ways. Plugins implementing the nested interface add totals and columns at fixed
 * points in both pages.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form in the report menu group and guarded by the purchase report permission;
 * prototype scope makes the container create a new instance on each lookup instead of sharing one.
 */
@Webform(module = "TPur", name = "单品进货分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class TSchPurchaseAnalysis extends CustomForm {
    /**
     * Used only to fill the currency choices, and only when the currency rate menu is present.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the summary page: search form, service call, totals, device-specific list and export
     * link, in that order. The totals section and the export link go on the toolbar, and the list
     * goes in the content.
     */
    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("单品进货分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击明细链接查看进货明细。"));
        //缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurchaseAnalysis")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // Defaults used when nothing has been submitted or buffered: the first day of the
            // current month to today, sorted by total quantity descending, capped at 500 records.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Sort", "Num");
            dataRow.setValue("MaxRecord_", 500);
            //主体查询项
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TSchPurchaseAnalysis");

            // Optional blocks get the selectable display mode and the PC template on desktop, but
            // are hidden by default and use the plain template on phones; the two date blocks
            // below pass display 0 on both devices.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()));
            // Read-only, so the value only comes from the class dialog; it is a path whose levels
            // are joined by "->" and split apart again before the service call.
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog("showProductClassDialog")
                    .placeholder(Lang.as("所有大类"))
                    .readonly(true));
            search.addBlock(style.getCodeName(Lang.as("选择供应商"), "SupCode_", DialogConfig.showSupDialog()))
                    .display(display);

            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(0);
            //如果存在外币管理则显示
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(fdCurrencyMap)).display(display);
            }
            // Keys sent to the service are ClassDescSpec, Amount and Num, with Num as the default
            // set above.
            search.addBlock(style.getString(Lang.as("排序选择"), "Sort")
                    .toMap("ClassDescSpec", Lang.as("按类别及品名规格"))
                    .toMap("Amount", Lang.as("按总金额倒序"))
                    .toMap("Num", Lang.as("按总数量倒序"))).display(display);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "SearchText_")
                    .dialog(DialogConfig.showProductDialog())));

            search.loadConfig(this);
            // Fills search.dataRow from the request, which is the row copied into the service
            // input below.
            search.readAll(getRequest(), "submit");

            // Makes sure both dates sit in the buffer even if the form left them out, since detail
            // reads its date range from this buffer and would otherwise fall back to its own
            // defaults.
            DataRow rebuff = buff.getRecord();
            if (!rebuff.hasValue("TBDate_From")) {
                rebuff.setValue("TBDate_From", new Datetime().toMonthBof());
            }
            if (!rebuff.hasValue("TBDate_To")) {
                rebuff.setValue("TBDate_To", new FastDate());
            }
            // 根据查询条件获取实际数据
            DataRow headIn = new DataRow();
            // The service receives every search value, including Sort and MaxRecord_, plus the
            // class levels added next.
            headIn.copyValues(search.dataRow());
            //商品类别
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // On failure only the service message is shown, with no totals, list or export link.
            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Totals three columns, but only Num_ and Amount_ are shown here; NotTaxAmount_
            // reaches the page only through plugins given this sumRecord.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("Num_", "Amount_", "NotTaxAmount_");
            sumRecord.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            Double sumNum = sumRecord.getDouble("Num_");
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sumNum);
            Double sumAmount = sumRecord.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sumAmount);
            // Loaded once and reused for the totals hook and for whichever column hook matches the
            // device.
            List<Plugin_TSchPurchaseAnalysis_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TSchPurchaseAnalysis_execute.class);
            pluginsList.forEach(plugins -> plugins.execute_addSumRecord(sumRecord, section2));
            // Phone view: cards in pages of 50 per scroll, each with index, name and spec, and a
            // detail link, followed by brand, code and quantity, then amount and prices, then any
            // plugin blocks, and finally the class.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The URL lambda reads PartCode_ from dataOut's current record when the link is
                // built, not from a captured value.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchPurchaseAnalysis.detail");
                    url.putParam("code", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text(Lang.as("明细")));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("商品品牌"), "Brand_"));
                block11.slot1(chunkStyle.getString(Lang.as("商品编号"), "PartCode_"));
                block11.slot2(chunkStyle.getNumber(Lang.as("总数量"), "Num_"));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("总金额"), "Amount_"));
                block21.slot1(chunkStyle.getString(Lang.as("进货价"), "InUP_"));
                block21.slot2(chunkStyle.getNumber(Lang.as("上次进货价"), "LastInUP_"));
                pluginsList.forEach(plugins -> plugins.execute_addPhoneColumn(chunk, chunkStyle));
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("商品类别"), "Class1_"));
            } else {
                // Desktop view: a paged grid whose column order follows the order of the field
                // constructors, so plugin columns land between total amount and purchase price.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
                new PartClassField(grid, Lang.as("商品类别"), "Class1_", 8);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("总数量"), "Num_");
                new DoubleField(grid, Lang.as("总金额"), "Amount_");
                pluginsList.forEach(plugins -> plugins.execute_addColumn(grid));
                new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                new DoubleField(grid, Lang.as("上次进货价"), "LastInUP_", 5);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("明细"));
                // Each row's link opens detail with that row's PartCode_ as code, which detail
                // requires.
                opera.createUrl((record, url) -> {
                    url.setSite("TSchPurchaseAnalysis.detail");
                    url.putParam("code", record.getString("PartCode_"));
                });
            }

            // The export link carries the service id and export key returned by this call.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("TSchPurchaseAnalysis.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // One-shot message: it is shown once and then blanked in the buffer so it does not
            // repeat on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands exporting to ExportExcelQueue with this form's name and the export site used by the
     * link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurchaseAnalysis", "TSchPurchaseAnalysis.export");
    }

    /**
     * Drill-down page for one product over the date range, supplier and currency kept from the
     * summary page.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchPurchaseAnalysis", Lang.as("单品进货分析"));
        header.setPageTitle(Lang.as("进货明细"));

        //缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurchaseAnalysis")) {
            // code normally comes from the summary page's detail link; the other four are the
            // conditions saved by execute's search form.
            String partCode = jspPage.getValue(buff, "code");
            String supCode = jspPage.getValue(buff, "SupCode_");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String currency = jspPage.getValue(buff, "Currency_");

            // Without a product code the service is never called and only the message is shown.
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编码不存在，请确认！"));
                return jspPage;
            }

            // Missing dates default to the first of the current month and today, and are written
            // back to the buffer so later pages see the same range.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("TBDate_From", dateFrom);
            }

            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
                buff.setValue("TBDate_To", dateTo);
            }

            // Unlike execute, the input is built from just these five values rather than copied
            // from the whole search row.
            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Currency_", currency);

            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.download_PurchaseDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // NotTaxOriAmount_ is totalled but not shown here; it is available only to plugins
            // through sumRecord.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("Num_", "SpareNum_", "OriAmount_", "NotTaxOriAmount_");
            sumRecord.run();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            Double sumNum = sumRecord.getDouble("Num_");
            new StrongItem(section1).setName(Lang.as("数量")).setValue(sumNum);
            Double sumOriAmount = sumRecord.getDouble("OriAmount_");
            new StrongItem(section1).setName(Lang.as("金额")).setValue(sumOriAmount);
            // The plugin totals hook runs between the amount item and the gift quantity item, so
            // plugin items appear in that position.
            List<Plugin_TSchPurchaseAnalysis_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TSchPurchaseAnalysis_execute.class);
            pluginsList.forEach(plugins -> plugins.execute_addDetailSumRecord(sumRecord, section1));
            Double sumSpareNum = sumRecord.getDouble("SpareNum_");
            new StrongItem(section1).setName(Lang.as("赠品数量")).setValue(sumSpareNum);

            // Phone cards: index and a document-number link, then date, supplier name and
            // quantity, then standard price, discount and unit price, then amount and gift
            // quantity, any plugin blocks, and finally the remark.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The document link is built from dataOut's current record, so it reflects
                // whichever row is being rendered.
                block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));
                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                // The supplier name opens the supplier page in a new window, using SupCode_ from
                // the current record.
                block1.slot1(chunkStyle.getString(Lang.as("供应商简称"), "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block1.slot2(chunkStyle.getString(Lang.as("数量"), "Num_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                block2.slot1(chunkStyle.getNumber(Lang.as("折数"), "Discount_"));
                block2.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                block3.slot1(chunkStyle.getNumber(Lang.as("赠品数量"), "SpareNum_"));
                block3.ratio(1, 2);
                pluginsList.forEach(plugins -> plugins.execute_addDetailPhoneColumn(chunk, chunkStyle));
                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // The grid comes from createGrid, unlike execute, which builds its own and sets a
                // flip pager.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new DoubleField(grid, Lang.as("数量"), "Num_");
                new DoubleField(grid, Lang.as("标准价"), "GoodUP_");
                new DoubleField(grid, Lang.as("折数"), "Discount_");
                new DoubleField(grid, Lang.as("单价"), "OriUP_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                // Plugin columns go after the amount and before the gift quantity column.
                pluginsList.forEach(plugins -> plugins.execute_addDetailColumn(grid));
                new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);

                // A second line per row holds a blank cell and the remark; the remark cell's span
                // is set to the master line's field count.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Each output line's visibility is tied to the current row having a non-empty
                // Remark_, so rows without a remark don't show the extra line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * Passes the function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Hooks that PluginFactory finds for this form. The first three are called by execute and the
     * last three by detail. On each page the totals hook always runs, and only the column hook
     * matching the device (grid or phone chunk) runs. Implementations must supply all six methods.
     */
    public static interface Plugin_TSchPurchaseAnalysis_execute extends Plugin {
        void execute_addColumn(DataGrid grid);

        void execute_addPhoneColumn(VuiChunk chunk, SsrBlockStyleDefault chunkStyle);

        void execute_addSumRecord(SumRecord sumRecord, UISheetLine section1);

        void execute_addDetailColumn(DataGrid grid);

        void execute_addDetailPhoneColumn(VuiChunk chunk, SsrBlockStyleDefault chunkStyle);

        void execute_addDetailSumRecord(SumRecord sumRecord, UISheetLine section1);

    }
}
