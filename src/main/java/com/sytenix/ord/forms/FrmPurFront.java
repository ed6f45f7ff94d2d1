/*
 * Builds a monthly urgent-order report for purchasing. execute reads search conditions (order
 * number, date range, supplier) through a VuiForm bound to a per-user memory buffer and passes the
 * form's row to the local searchPurFront service. It renders the result as cards on phones or as a
 * grid elsewhere, and each row links to detail with its order number as tbNo. detail reads tbNo,
 * calls searchPurFrontDetail and lists that order's item lines in the same two layouts, then adds
 * quantity and amount totals. Price and amount values appear only when the user's price-display
 * option is not upHide.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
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
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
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
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "每月急单统计", group = MenuGroupEnum.选购菜单)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class FrmPurFront extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("每月急单统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("统计每月采购订单中单据日期加上商品的采购前置天数，小于订单的交期的单据"));
        // The buffer is keyed by user code and this form's name, and try-with-resources closes it
        // once the page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurFront")) {

            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            // The range is seeded with the first and last day of the current month before the
            // request is read into the form.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // The search form is bound to the buffer and the seeded row, and it posts back to
                // this same form.
                search.buffer(buff).dataRow(dataRow).action("FrmPurFront").strict(false);
                search.templateId(FrmPurFront.class.getSimpleName() + "execute_search");
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("采购单号"), "TBNo_").autofocus(true)));
                // The pattern accepts only a four-digit year, a two-digit month and a two-digit
                // day separated by hyphens.
                search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The supplier field is read-only, so it can be filled only through the supplier
                // dialog.
                search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_",
                        new String[]{DialogConfig.showSupDialog()}
                ).readonly(true));
            }
            search.loadConfig(this);
            // Request values are read into the form first, so the service call below receives the
            // submitted conditions rather than only the defaults.
            search.readAll(getRequest(), "submit");
            // The search runs locally with the form's row as input; on failure, its message
            // replaces the results.
            ServiceSign svr = TradeServices.TAppTranDA.searchPurFront.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            // This flag is false only for upHide, and it decides whether the total amount is shown
            // in both layouts below.
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            // Phone clients get stacked card blocks for each record; other clients get a column
            // grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                {
                    VuiBlock310101 block3 = new VuiBlock310101(chunk);
                    {
                        block3.slot0(chunkStyle.getIt());
                        // These suppliers read dataOut's current record, so each link and value
                        // reflects whichever record is current when it is built.
                        block3.slot1(chunkStyle2.getCustomString("", "TBNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                        block3.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            // The link targets this form's detail entry and passes the order
                            // number as tbNo, the key that detail reads back.
                            url.setSite("FrmPurFront.detail");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }).text(Lang.as("明细")));
                    }
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    {
                        // The supplier name opens the supplier page in a new window, keyed by the
                        // record's SupCode_.
                        block11.slot0(chunkStyle.getRowString(Lang.as("供应商"), "SupName_").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }));
                        block11.slot1(chunkStyle2.getUserField(Lang.as("主责业务"), "SalesCode_", "SalesName_").row());
                    }
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    {
                        block21.slot0(chunkStyle.getRowString(Lang.as("采购日期"), "TBDate_"));
                        block21.slot1(chunkStyle.getRowString(Lang.as("订单交期"), "ReceiveDate_"));
                    }
                    // The total amount card is added only when prices are visible; otherwise each
                    // card ends with the dates.
                    if (showInUP) {
                        VuiBlock1101 block31 = new VuiBlock1101(chunk);
                        {
                            block31.slot0(chunkStyle.getRowNumber(Lang.as("总金额"), "TOriAmount_"));
                        }
                    }
                }
            } else {
                // The grid columns mirror the phone cards: supplier, order link, order date, due
                // date, salesperson and, optionally, the amount.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    new ItField(grid);
                    new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName_");
                    new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                    new DateField(grid, Lang.as("采购日期"), "TBDate_");
                    new DateField(grid, Lang.as("订单交期"), "ReceiveDate_");
                    new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                    if (showInUP)
                        new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                    // The operation column has an empty header and shows a fixed text label in
                    // every row.
                    AbstractField opera = new OperaField(grid).setShortName("").setValue(Lang.as("明细"));
                    // The URL is built per row from that row's TBNo_ and targets the same detail
                    // entry as the phone link.
                    opera.createUrl((record, url) -> {
                        url.setSite("FrmPurFront.detail");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                }

            }

        }
        return jspPage;
    }

    /**
     * Shows the item lines of a single order, reached from the links built in execute.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPurFront", Lang.as("每月急单统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询单据中出现急单的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurFront.detail")) {
            // tbNo is read through the page using this method's own buffer, which is separate from
            // the list page's buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            header.setPageTitle(String.format(Lang.as("急单明细[%s]"), tbNo));

            // 执行查询
            ServiceSign svr = TradeServices.TAppTranDA.searchPurFrontDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed detail query shows its message, and no table or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    {
                        block.slot0(chunkStyle.getIt());
                        // The description and specification are derived from PartCode_, and the
                        // title is hidden to save card space.
                        block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    }
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    {
                        block1.slot0(chunkStyle2.getCustomRowString(Lang.as("采购单号"), "TBNo_", () -> {
                            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                        }));
                    }
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    {
                        block2.slot0(chunkStyle.getString(Lang.as("单序"), "It_"));
                        block2.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                        block2.slot2(chunkStyle.getString(Lang.as("前置天数"), "PurFrontDay_"));
                    }
                    // With prices visible, a card row shows quantity, unit price and amount;
                    // otherwise only the quantity row is added.
                    if (showInUP) {
                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        {
                            block3.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                            block3.slot1(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                            block3.slot2(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                        }
                    } else {
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        {
                            block3.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                        }
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                    StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col2.setAlign("center");
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 4);
                    new StringField(grid, Lang.as("前置天数"), "PurFrontDay_", 4);
                    new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                    DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                    DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                    // On desktop the price and amount columns still exist but are set to zero
                    // width, whereas the phone layout leaves them out entirely.
                    if (!showInUP) {
                        col7.setWidth(0);
                        col8.setWidth(0);
                    }
                }
            }

            // Totals are computed only when prices are visible, so the quantity total is hidden as
            // well when prices are hidden.
            if (showInUP) {
                // Num_ and OriAmount_ are summed over the rows of dataOut; run does the summing
                // before the values are read. For example, lines with quantities 3 and 5 and
                // amounts 30 and 50 give totals of 8 and 80.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                // The totals are placed in a toolbar section, not in the grid.
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                {
                    new StrongItem(section2).setName(Lang.as("数量合计")).setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName(Lang.as("金额合计")).setValue(sum.getDouble("OriAmount_"));
                }
            }
        }
        return jspPage;
    }

    /**
     * Named function calls are routed to the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
