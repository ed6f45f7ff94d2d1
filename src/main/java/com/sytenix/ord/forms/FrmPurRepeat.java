/*
 * Shows, for each supplier and product, how many times it was ordered in a date range, then drills
 * down to the order lines behind one row. execute builds a search form whose values persist in a
 * per-user memory buffer named "FrmPurRepeat". It passes the submitted row to the searchPurRepeat
 * service and renders the result as chunks on phones or as a grid elsewhere. Each result row links
 * to the detail entry, passing the supplier and part codes. detail reads the date range back from
 * that same search buffer, keeps the two codes in its own buffer and calls searchPurRepeatDetail.
 * It hides prices and totals when the user's price setting is upHide.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring build a fresh instance of this form each time one is requested.
 */
@Webform(module = "TPur", name = "重复下单统计", group = MenuGroupEnum.选购菜单)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class FrmPurRepeat extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("每月重复下单统计"));
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(
                Lang.as("统计每月采购订单中同一商品向同一供应商采购2次及以上" + "的单据"));
        // The buffer is keyed by user code and form name, so search values carry over between
        // requests for the same user, and detail opens the same key to read the date range.
        // Try-with-resources closes it on every exit, including the early return on service
        // failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, //
                this.getUserCode(), "FrmPurRepeat")) {
            page.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            // Seed row for the form: the range starts on the first day and ends on the last day of
            // the current month.
            DataRow row = new DataRow();
            row.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            row.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 开始搜索窗体
            VuiForm form = new VuiForm(page.getContent());
            // The action points the search submit back at this same entry, execute.
            form.buffer(buff).dataRow(row).action("FrmPurRepeat").strict(false);
            form.templateId(FrmPurRepeat.class.getSimpleName() + "execute_search");
            var formStyle = form.defaultStyle();
            form.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));
            // 下单日期
            form.addBlock(
                    formStyle
                            .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // 供应商
            form.addBlock(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_",
                    new String[]{DialogConfig.showSupDialog()}));
            // Reading the request must come after every block is added and the config is loaded,
            // so that all fields, including the supplier code, take part in readAll.
            form.loadConfig(this);
            // 发起服务获取数据
            form.readAll(this.getRequest(), "submit");
            // form.dataRow() now holds SearchText_, TBDate_From, TBDate_To and SupCode_, which are
            // the whole input of the summary query.
            var svr = TradeServices.TAppTranDA.searchPurRepeat.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card per row: index, product, detail link, then supplier and count.
            // Other clients get a grid with the same data.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The lambda reads dataOut's current record, so each card's link carries that
                // row's own supplier and part codes.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPurRepeat.detail");
                    url.putParam("supCode", dataOut.getString("SupCode_"));
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text(Lang.as("明细")));

                var block1 = new VuiBlock2101(chunk);
                // The supplier name opens the SupInfo page for that row's supplier code in a new
                // window.
                block1.slot0(chunkStyle.getRowString(Lang.as("供应商"), "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block1.slot1(chunkStyle.getRowString(Lang.as("采购次数"), "Num_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("采购次数"), "Num_", 4);
                // The operation column has an empty header. Its link is built per record, so
                // detail receives supCode and partCode for the clicked row.
                new OperaField(grid).setShortName("").setValue(Lang.as("明细"))
                        .createUrl((record, url) -> {
                            url.setSite("FrmPurRepeat" + ".detail");
                            url.putParam("supCode", record.getString("SupCode_"));
                            url.putParam("partCode", record.getString("PartCode_"));
                        });
            }

        }
        return page;
    }

    /**
     * Opened from the summary's detail links. It relies on the date range left in the
     * "FrmPurRepeat" buffer, and on supCode and partCode read through the "FrmPurRepeat.detail"
     * buffer.
     */
    public IPage detail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPurRepeat", Lang.as("每月重复下单统计"));
        header.setPageTitle(Lang.as("统计明细"));
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("商品重复下单明细"));
        try (MemoryBuffer buffSearch =
                     new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPurRepeat")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmPurRepeat.detail")) {
                // Reading the range from the search buffer makes the detail cover the same period
                // the summary last used.
                var tbDate_From = page.getValue(buffSearch, "TBDate_From");
                var tbDate_to = page.getValue(buffSearch, "TBDate_To");
                // With no stored start date, the range becomes the first of this month through
                // today, not month end as in execute. It is written back to the search buffer, so
                // later calls reuse it.
                if ("".equals(tbDate_From)) {
                    tbDate_From = new Datetime().toMonthBof().getDate();
                    tbDate_to = new Datetime().getDate();
                    buffSearch.setValue("TBDate_From", tbDate_From);
                    buffSearch.setValue("TBDate_To", tbDate_to);
                }
                section.addLine(Lang.as("日期范围：%s~%s"), tbDate_From, tbDate_to);
                var supCode = page.getValue(buff, "supCode");
                var partCode = page.getValue(buff, "partCode");
                // Loads supplier entities in batch so the help line can show the short name for
                // supCode through getOrDefault.
                var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                section.addLine(
                        Lang.as("供应商：") + sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
                section.addLine(Lang.as("商品编号：") + partCode);
                // The detail query is narrowed to one supplier, one part and the same date range,
                // so its lines are the orders counted in the summary row.
                var svr =
                        TradeServices.TAppTranDA.searchPurRepeatDetail.callLocal(this, DataRow.of("SupCode_",
                                supCode, "PartCode_", partCode, "TBDate_From", tbDate_From,
                                "TBDate_To", tbDate_to));
                if (svr.isFail()) {
                    page.setMessage(svr.message());
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                ReportOptions report = new ReportOptions(this);
                // Prices are shown for every setting except upHide. This one flag drives the phone
                // slots, the grid column widths and the totals below.
                boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
                if (this.getClient().isPhone()) {
                    var chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    var block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle2.getCustomString(Lang.as("采购单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    block1.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block1.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                    // On phones the unit price and amount slots are simply not added when prices
                    // are hidden.
                    if (showInUP) {
                        block2.slot1(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                        block2.slot2(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                    }
                } else {
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                    StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col2.setAlign("center");
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 4);
                    new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                    DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                    DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                    // On the grid the price columns are still created but get zero width, so they
                    // take no space.
                    if (!showInUP) {
                        col6.setWidth(0);
                        col7.setWidth(0);
                    }

                }
                // Totals appear only when prices are visible, since one of them is the amount.
                // SumRecord adds Num_ and OriAmount_ over every row of dataOut.
                if (showInUP) {
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OriAmount_");
                    sum.run();
                    UISheetLine section2 = new UISheetLine(toolBar);
                    section2.setCaption(Lang.as("数据合计"));
                    new StrongItem(section2).setName(Lang.as("数量合计")).setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName(Lang.as("金额合计")).setValue(sum.getDouble("OriAmount_"));
                }
            }
            // Returning here closes both buffers through the nested try-with-resources blocks.
            return page;
        }

    }

    /**
     * Function codes go to the default dispatcher of the base form, which reaches both execute and
     * detail.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
