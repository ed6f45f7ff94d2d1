/*
 * Builds a report of orders taken in a date range that have gone three or more days without
 * shipping. execute starts from default search values, lets the saved per-user buffer and the
 * submitted request replace them, and sends the resulting row to the local GetDistributor_2List
 * service. The returned dataset is shown as scrolling cards on phones and as a paged grid
 * elsewhere. The toolbar export link carries the service id and export key, which export hands to
 * an Excel export queue under this form's name.
 */
package com.sytenix.ord.forms;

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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page in the management-report menu group behind the wholesale-order permission;
 * prototype scope makes Spring create a new instance on each lookup, so request state is never
 * shared.
 */
@Webform(module = "TOrd", name = "3天未发货订单", group = MenuGroupEnum.管理报表)
@Permission({"sell.order.wholesale"})
@Scope("prototype")
@Component
public class TSchDistributor_2 extends CustomForm {
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("接单3天未发货订单统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("用于统计最近半年内，接单超过3天但未发货的单据"));
        }

        // The buffer is keyed by user code and form name, so each user keeps their own search
        // values; try-with-resources closes it on every exit, including the early return after a
        // failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_2")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // 填充默认值
            DataRow dataRow = new DataRow();
            // Default start: move back six months, then to the first day of that month, so a run
            // mid-month covers the whole of the month six months earlier.
            dataRow.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof());
            // Default end is three days before today, so orders taken in the last three days,
            // which cannot yet be three days late, are left out.
            dataRow.setValue("TBDate_To", new FastDate().inc(Datetime.DateType.Day, -3));
            // Default row limit sent to the service; it is paired with the customer field in the
            // search button block below.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            // Phones and other clients use separate template ids, so each device type keeps its
            // own form layout and saved settings.
            if (isPhone()) {
                search.templateId(getClass().getSimpleName() + "_execute_search");
            } else {
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action("TSchDistributor_2");
            SsrFormStyleDefault style = search.defaultStyle();
            // The range is required and each end must match a four-two-two digit date pattern
            // before the form submits.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .required(true).pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);
            // Customer short-name field with the customer picker dialog, placed in one block with
            // the search button and the row limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName(Lang.as("客户简称"), "CusCode_", new String[]{DialogConfig.showCusDialog()}),
                    "MaxRecord_"));
            search.loadConfig(this);
            // Runs after the defaults and the saved config are in place, so submitted values can
            // replace them; search.dataRow() then holds the final criteria for the service.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppDistributor.GetDistributor_2List.callLocal(this, search.dataRow());
            // On failure only the service message is shown, and neither results nor export link
            // are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone results load 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                {// 订单信息
                    VuiBlock2101 block2101 = new VuiBlock2101(chunk);
                    block2101.slot0(chunkStyle.getIt());
                    block2101.slot1(
                            chunkStyle2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());
                }
                {// 订单
                    VuiBlock3201 chunk3201 = new VuiBlock3201(chunk);
                    // The lambda reads dataOut's current record when each card is drawn, so every
                    // link opens that row's customer page in a new tab.
                    chunk3201.slot0(chunkStyle2.getCustomString(Lang.as("客户简称"), "CusName_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                dataOut.getString("CusName_"));
                    }));
                    // Order number rendered as a link built from the current record's TBNo_.
                    chunk3201.slot1(chunkStyle2.getCustomString(Lang.as("订单编号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    chunk3201.slot2(chunkStyle.getString(Lang.as("接单日期"), "TBDate_"));
                }
                {// 数量
                    VuiBlock3201 chunk3201 = new VuiBlock3201(chunk);
                    chunk3201.slot0(chunkStyle.getString(Lang.as("订单数量"), "Num_"));
                    chunk3201.slot1(chunkStyle.getString(Lang.as("已出货量"), "OutNum_"));
                    chunk3201.slot2(chunkStyle.getString(Lang.as("已退货量"), "RetNum_"));
                }
                {// 客户订单号
                    VuiBlock1101 chunk1101 = new VuiBlock1101(chunk);
                    chunk1101.slot0(chunkStyle.getRowString(Lang.as("客户订单号"), "CusPurNo_"));
                }
                {// 预计出货日期
                    VuiBlock1101 chunk1101 = new VuiBlock1101(chunk);
                    chunk1101.slot0(chunkStyle.getRowString(Lang.as("预计出货日期"), "OutDate_"));
                }
            } else {
                // Grid
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // Non-phone results use page flipping instead of scrolling.
                grid.setPage(new FlipMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same customer link as the phone layout, built from the current row at render
                // time.
                grid.addBlock(gridStyle2.getCustomString(Lang.as("客户简称"), "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            dataOut.getString("CusName_"));
                }, 4));
                grid.addBlock(gridStyle2.getCustomString(Lang.as("订单编号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
                grid.addBlock(gridStyle.getString(Lang.as("接单日期"), "TBDate_", 4));
                grid.addBlock(gridStyle2.getDescSpecField(dataOut, Lang.as("品名规格"), "PartCode_"));
                // Quantities are read through getDouble and turned into text, while the phone
                // cards show the raw fields with getString.
                grid.addBlock(gridStyle2.getCustomString(Lang.as("订单数量"), "Num_", () -> dataOut.getDouble("Num_", -2) + "", 4));
                grid.addBlock(
                        gridStyle2.getCustomString(Lang.as("已出货量"), "OutNum_", () -> dataOut.getDouble("OutNum_", -2) + "", 4));
                grid.addBlock(
                        gridStyle2.getCustomString(Lang.as("已退货量"), "RetNum_", () -> dataOut.getDouble("RetNum_", -2) + "", 4));
                grid.addBlock(gridStyle.getString(Lang.as("客户订单号"), "CusPurNo_", 6));
                grid.addBlock(gridStyle.getString(Lang.as("预计出货日期"), "OutDate_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3));
                // Loaded after every column is added, so the user's saved grid settings apply to
                // the full column set.
                grid.loadConfig(this);
            }

            {
                // Added on both layouts once the query has succeeded; the service id and export
                // key let the export reproduce this query.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TSchDistributor_2.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // The message in the buffer is shown once and then cleared, so it does not come back
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Export runs through the queue using this form's name and the export function id the
        // toolbar link points to.
        return new ExportExcelQueue(this).export("TSchDistributor_2", "TSchDistributor_2.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches named function calls, such as export, through the base class's default
        // handling.
        return super.callDefault(funcId);
    }
}
