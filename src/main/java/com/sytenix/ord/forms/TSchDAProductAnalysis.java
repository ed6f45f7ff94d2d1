/*
 * Builds a purchase report per supplier and product, plus two drill-down pages. execute() reads a
 * search form whose date range defaults to the current month. It sends the form row to the local
 * search service and shows the result as a scrolling chunk on phones or a paged grid on other
 * clients, and it adds an export link tied to that service call. detail() lists the purchase order
 * lines for one supplier and product. It reads the dates and currency through a per-user buffer
 * keyed by this class's simple name, the same buffer execute() fills, so it depends on a search
 * having run first. abDetail() lists the receipts for one order line, which it reaches from
 * detail's received-quantity link, and it uses a buffer of its own.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowInUP;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each lookup from the Spring context a new form instance, so per-request
 * state is not shared; every page requires the purchase.report.total permission.
 */
@Webform(module = "TPur", name = "采购单品分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class TSchDAProductAnalysis extends CustomForm {

    /**
     * Used only when the currency-rate menu is ordered, to fill the currency choices and the
     * default currency in execute().
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Each request rebuilds the whole page: the search form, one service call, the result view and
     * the export link; a failed call returns the page with only the message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("采购单品分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("统计商品采购单的数量、金额、入库等信息"));

        // The key is the user code plus the class simple name, which is the same key detail()
        // opens, so values stored here are what detail() reads back; try-with-resources closes the
        // buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchDAProductAnalysis.class.getSimpleName())) {
            // 清除隐藏栏位
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            // 准备主档
            DataRow dataRow = new DataRow();
            // These are only defaults: a search at any day of a month proposes that month's first
            // and last day, and readAll below can replace them with submitted values.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 输入查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action(TSchDAProductAnalysis.class.getSimpleName());
            // 自适应手机端
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询区配置信息
            var style = search.defaultStyle();
            // Both dates use display 0 so they are always shown, are required, and must match
            // four-two-two digit groups separated by dashes.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_",
                    DialogConfig.showSupDialog())).display(display);
            // The empty key stands for all statuses, so no finish filter is sent; "0" and "1"
            // select unfinished and finished lines.
            search.addBlock(style.getString(Lang.as("完成状态"), "Finish_").toMap("", Lang.as("所有状态"))
                    .toMap("0", Lang.as("未完成")).toMap("1", Lang.as("已完成"))).display(display);
            // Read-only so the value can only come from the product class dialog; the value is
            // later split on "->" into up to three class levels.
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(ViewDisplay.默认隐藏.ordinal());
            // loadToMap fills fdCurrencyMap with the choices and returns the value stored as the
            // default Currency_; without this menu no Currency_ is set here.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(fdCurrencyMap)).display(display);
            }
            // Free-text product search with focus on load, wrapped in the custom search-button
            // block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));

            // 加载配置数据
            search.loadConfig(this);
            // 取出前端发送的数据值
            search.readAll(this.getRequest(), "submit");
            // 首次读取时，日期存入缓存
            if (!buff.hasValue("TBDate_From")) {
                buff.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
                buff.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));
            }
            //查询条件处理
            var partClass = dataRow.getString("partClass").split("->");   //商品类别查询参数处理，逐级向下贯穿赋值
            // The cases fall through on purpose, so deeper paths also set every upper level:
            // "A->B->C" sets Class3_=C, Class2_=B, Class1_=A, while "A->B" sets only Class2_=B and
            // Class1_=A. An empty partClass sets Class1_ to "", and paths with more than three
            // parts set nothing.
            switch (partClass.length) {
                case 3:
                    dataRow.setValue("Class3_", partClass[2]);
                case 2:
                    dataRow.setValue("Class2_", partClass[1]);
                case 1:
                    dataRow.setValue("Class1_", partClass[0]);
                    break;
                default:
                    break;
            }

            // The whole search row goes to the service, including the derived Class fields; on
            // failure no result view and no export link are built.
            ServiceSign svr = TradeServices.SvrDAProductAnalysis.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Phone layout shows 50 rows per scroll page, and each record becomes a stack of
            // blocks.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var chunkStyle = chunk.defaultStyle();
                var commonStyle = new SsrChunkStyleCommon();
                // The operation link opens detail() for the record being rendered, passing
                // SupCode_ and PartCode_ read from dataOut when the URL is built.
                var block1 = new VuiBlock310101(chunk);   //序号、品名规格、操作
                block1.slot0(chunkStyle.getIt());
                block1.slot1(commonStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("TSchDAProductAnalysis.detail");
                    url.putParam("supCode", dataOut.getString("SupCode_"));
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));
                // The supplier short name opens the supplier info page in a new tab, keyed by
                // SupCode_.
                var supBlock = new VuiBlock1101(chunk);    //供应商
                supBlock.slot0(chunkStyle.getRowString(Lang.as("供应商简称"), "SupName_")
                        .url("_blank", () -> {
                            var url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }));
                var block2 = new VuiBlock2101(chunk);   //商品类别、料号
                block2.slot0(chunkStyle.getRowString(Lang.as("商品类别"), "partClass"));
                block2.slot1(chunkStyle.getRowString(Lang.as("料号"), "PartCode_"));
                var block3 = new VuiBlock2101(chunk);   //采购数量、采购金额
                block3.slot0(chunkStyle.getRowNumber(Lang.as("采购数量"), "Num_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("采购金额"), "Amount_"));
                var block4 = new VuiBlock2101(chunk);   //入库数量、入库金额
                block4.slot0(chunkStyle.getRowNumber(Lang.as("入库数量"), "InNum_"));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("入库金额"), "InAmount_"));
                var block5 = new VuiBlock2101(chunk);   //未完数量、未完金额
                block5.slot0(chunkStyle.getRowNumber(Lang.as("未完数量"), "NotFNum_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("未完金额"), "NotFAmount_"));
                var block6 = new VuiBlock2101(chunk);   //结案数量、结案金额
                block6.slot0(chunkStyle.getRowNumber(Lang.as("结案数量"), "FinishNum_"));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("结案金额"), "FinishAmount_"));
            } else {
                // Desktop layout uses flip paging, with the same figures as the phone view laid
                // out as columns.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new StringField(grid, Lang.as("商品类别"), "partClass", 6);
                new StringField(grid, Lang.as("料号"), "PartCode_", 5);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("采购数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("采购金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("入库数量"), "InNum_", 4);
                new DoubleField(grid, Lang.as("入库金额"), "InAmount_", 4);
                new DoubleField(grid, Lang.as("未完数量"), "NotFNum_", 4);
                new DoubleField(grid, Lang.as("未完金额"), "NotFAmount_", 4);
                new DoubleField(grid, Lang.as("结案数量"), "FinishNum_", 4);
                new DoubleField(grid, Lang.as("结案金额"), "FinishAmount_", 4);
                // Each row's URL is built from that row's record, with the same supCode and
                // partCode parameters that the phone operation link uses.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TSchDAProductAnalysis.detail");
                    url.putParam("supCode", record.getString("SupCode_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                });
            }

            // The export link carries the id and export key of the service call made above, which
            // is only reached when that call succeeded.
            UISheetExportUrl exportSheet = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = exportSheet.addUrl();
            exportUrl.setName(Lang.as("导出XLS"));
            exportUrl.setSite("TSchDAProductAnalysis.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name and export route instead of rendering rows
     * here.
     */
    public IPage export() throws WorkingException {
        //加入导出的服务
        return new ExportExcelQueue(this).export("TSchDAProductAnalysis", "TSchDAProductAnalysis.export");
    }

    /**
     * Shows the order lines behind one summary row; it needs dates stored by an earlier execute()
     * plus the supCode and partCode parameters from its link.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDAProductAnalysis", Lang.as("采购单品分析"));
        header.setPageTitle(Lang.as("订单明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("查询商品采购明细"));

        // Same buffer key as execute(), so TBDate_From, TBDate_To and Currency_ match the last
        // search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchDAProductAnalysis.class.getSimpleName())) {
            var dateFrom = jspPage.getValue(buff, "TBDate_From");
            var dateTo = jspPage.getValue(buff, "TBDate_To");
            var currency = jspPage.getValue(buff, "Currency_");
            // Empty dates mean no search has stored them yet, so the user is told to search again
            // before any service call.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage(Lang.as("缓存出错，请重新查询！"));
                return jspPage;
            }
            // Both codes come from the operation link of execute(); either one empty stops the
            // page with its own message.
            var supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入次页面！"));
                return jspPage;
            }
            var partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入次页面！"));
                return jspPage;
            }
            // Currency_ may be empty when the currency filter was never offered.
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Currency_", currency);
            ServiceSign svr = TradeServices.SvrDAProductAnalysis.searchDADetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Prices are shown unless the user's price option equals the upHide ordinal; this flag
            // decides which price fields both layouts add.
            boolean showInUP = ShowInUP.val(this) != UserPriceControlEnum.upHide.ordinal();

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // Each record starts with its sequence number and the supplier name linked to
                // supplier info, shown without a title.
                var block = new VuiBlock2101(chunk);   //序号、供应商
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString(Lang.as("供应商简称"), "SupName_")
                        .url("_blank", () -> {
                            var url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }).hideTitle(true));   //供应商
                var block1 = new VuiBlock1101(chunk);  //单据编号
                // The document number is rendered through the template helper from TBNo_ and It_
                // of the current record.
                block1.slot0(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                // With prices, three rows show date, quantity, standard price, discount, unit
                // price, amount, gift and management number; without them, management number gets
                // its own row above date, quantity and gift.
                if (showInUP) {
                    var block3 = new VuiBlock3201(chunk);   //单据日期、数量、标准价
                    block3.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    block3.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                    block3.slot2(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                    var block4 = new VuiBlock3201(chunk);   //折数、单价、金额
                    block4.slot0(chunkStyle.getNumber(Lang.as("折数"), "Discount_"));
                    block4.slot1(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                    block4.slot2(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                    var block5 = new VuiBlock2201(chunk);   //赠品、管理编号
                    block5.slot0(chunkStyle.getNumber(Lang.as("赠品"), "SpareNum_"));
                    block5.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    // The gift cell takes one part of the width and the management number two.
                    block5.ratio(1, 2);
                } else {
                    var block2 = new VuiBlock1101(chunk);     //管理编号
                    block2.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                    var block3 = new VuiBlock3201(chunk);   //单据日期、数量、赠品
                    block3.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    block3.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                    block3.slot2(chunkStyle.getNumber(Lang.as("赠品"), "SpareNum_"));
                }
            } else {
                // Unlike execute(), the grid comes from createGrid and no paging is set here.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                if (showInUP) {
                    new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                    new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                    new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                    new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                }
                new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 4);
                // Received quantity links to abDetail() for this row's order number and line
                // number.
                new DoubleField(grid, Lang.as("已入库"), "InNum_", 4).createUrl((record, url) -> {
                    url.setSite(TSchDAProductAnalysis.class.getSimpleName() + ".abDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
                new DoubleField(grid, Lang.as("未入库已结案"), "FinishNum_", 4);
                // The three labels are given in order for the Finish_ values and shown centred.
                RadioField finishField = new RadioField(grid, Lang.as("结案否"), "Finish_", 4);
                finishField.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案"));
                finishField.setAlign("center");
                // Each record gets a second grid line for its remark: a blank first cell, then the
                // remark spanning all remaining columns. The span is the master field count minus
                // 1, so 14 fields with prices give 13 and 10 without give 9; it is computed after
                // every master field is added and must stay after them.
                var line_1 = grid.getLine(1);
                new StringField(line_1, "", "_blank");
                new StringField(line_1, Lang.as("备注"), "Remark_");
                line_1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Before each line is output its visibility is set from Remark_, so records with
                // an empty remark show no second line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Lists the receipt lines for one purchase order line, reached from the received-quantity link
     * in detail().
     */
    public IPage abDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchDAProductAnalysis.class.getSimpleName(), Lang.as("采购单品分析"));
        header.addLeftMenu(TSchDAProductAnalysis.class.getSimpleName() + ".detail", Lang.as("采购明细"));
        header.setPageTitle(Lang.as("订单入库明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询采购订单的入库明细"));

        // The ".abDetail" suffix gives this page its own buffer, separate from the one execute()
        // and detail() share.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchDAProductAnalysis.class.getSimpleName() + ".abDetail")) {
            // tbNo and it are the parameters set by the link in detail(); they are also echoed in
            // the help text.
            var purNo = jspPage.getValue(buff, "tbNo");
            var purIt = jspPage.getValue(buff, "it");
            section.addLine(Lang.as("采购单号：%s"), purNo);
            section.addLine(Lang.as("序：%s"), purIt);

            // The service receives only the order number and line as PurNo_ and PurIt_; dates and
            // supplier are not sent.
            ServiceSign svr = TradeServices.SvrDAProductAnalysis.searchABDetail.callLocal(this, DataRow.of("PurNo_", purNo, "PurIt_", purIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            boolean showInUP = ShowInUP.val(this) != UserPriceControlEnum.upHide.ordinal();

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString(Lang.as("供应商简称"), "SupName_")
                        .url("_blank", () -> {
                            var url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }).hideTitle(true));   //供应商
                // Without prices, management number gets its own row; with prices it moves into
                // the amount row further down.
                if (!showInUP) {
                    var block2 = new VuiBlock1101(chunk);  //管理编号
                    block2.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                }
                var block3 = new VuiBlock3201(chunk);   //单据日期、数量、赠品
                block3.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block3.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                block3.slot2(chunkStyle.getNumber(Lang.as("赠品"), "SpareNum_"));
                // The price rows appear only when showInUP is true, following the date, quantity
                // and gift row.
                if (showInUP) {
                    var block4 = new VuiBlock3201(chunk);   //标准价、折数、单价
                    block4.slot0(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                    block4.slot1(chunkStyle.getNumber(Lang.as("折数"), "Discount_"));
                    block4.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                    var block5 = new VuiBlock2201(chunk);   //金额、管理编号
                    block5.slot0(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                    block5.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    block5.ratio(1, 2);
                }
                // Every phone record ends with its remark row, whatever the price setting.
                var block6 = new VuiBlock1101(chunk);   //备注
                block6.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Desktop grid with document, supplier, quantity and gift columns, plus price
                // columns only when showInUP is true, and the remark as the last column.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 4);
                if (showInUP) {
                    new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                    new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                    new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                    new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                }
                new StringField(grid, Lang.as("备注"), "Remark_", 8);
            }
        }

        return jspPage;
    }

    /**
     * Dispatches the requested function code through the base class's default handling, which is
     * how routes such as ".detail", ".abDetail" and ".export" reach the methods above.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
