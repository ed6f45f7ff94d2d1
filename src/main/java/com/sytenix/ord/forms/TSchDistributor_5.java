/*
 * Builds a report page of customers filtered by an order status of not ordered or ordered. It
 * reads search conditions from a form backed by a per-user buffer and passes the resulting row to
 * the GetDistributor_5List trade service, run in-process. The returned data set is rendered as a
 * scroll-paged card list on phones or a flip-paged grid elsewhere. The page also gets an export
 * link carrying the service id and export key, which the export route hands to ExportExcelQueue. A
 * one-shot message stored in the same buffer is shown once and then cleared.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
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
 * Registered as a web form in module TOrd under the management-report menu and guarded by the
 * wholesale order permission. Prototype scope makes Spring create a fresh instance on each lookup.
 */
@Webform(module = "TOrd", name = "未下订单客户榜", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TSchDistributor_5 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("未下订单客户榜"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("统计未下订单的客户信息"));
        jspPage.addScriptFile("js/base/customer/FrmCusCare-1.js");

        // The buffer is keyed by user code and this class's simple name, so each user has a
        // separate copy for this form; try-with-resources closes it when execute returns, on
        // either the failure or the success path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchDistributor_5.class.getSimpleName())) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });

            // 加入搜索条件
            DataRow dataRow = new DataRow();
            // The defaults are the first and last day of the current month; readAll at 109 may
            // replace them with values taken from the request.
            dataRow.setValue("Date_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("Date_To", new Datetime().toMonthEof().getDate());
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.strict(false);
            form.dataRow(dataRow);

            // Holds the ViewDisplay ordinal for the optional search blocks: hidden by default on
            // phones, selectable on desktop. The date range always uses 0 instead.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // Phone and desktop layouts are saved under separate template ids,
                // "<class>_execute_search" and "<class>_execute_search_pc", so their
                // configurations do not overwrite each other.
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The form posts back to this same form, so a search re-runs execute with the new
            // conditions.
            form.action("TSchDistributor_5");
            SsrFormStyleDefault itSearch = form.defaultStyle();
            // The pattern only accepts a four-digit year followed by a two-digit month and a
            // two-digit day, separated by dashes.
            form.addBlock(itSearch.getDateRange(Lang.as("起始日期"), "Date_From", "Date_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);

            // 加入销售员查询条件
            form.addBlock(itSearch.getCodeName(Lang.as("业务人员"), "SalesCode_",
                    DialogConfig.showsalesmanDialog())).display(display);
            // 加入下单状态查询条件
            form.addBlock(itSearch.getString(Lang.as("下单状态"), "Order")
                    .toMap("false", Lang.as("未下单"))
                    .toMap("true", Lang.as("已下单"))).display(display);
            // 加入链接类型选择
            form.addBlock(itSearch.getString(Lang.as("链接状态"), "ConnStatus")
                    .toMap("-1", Lang.as("所有链接状态"))
                    .toMap("1", Lang.as("已链接"))
                    .toMap("2", Lang.as("普及版链接"))).display(display);
            // 加入客户查询条件
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    itSearch.getCodeName(Lang.as("客户简称"), "Code_", DialogConfig.showCusDialog())));
            // The saved configuration is loaded before the request is read; the resulting
            // form.dataRow() is the only input sent to the service at 111.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // If the call fails, the page shows the service message and returns early, with no
            // result list and no export link.
            ServiceSign sign = TradeServices.TAppDistributor.GetDistributor_5List.callLocal(this, form.dataRow());
            if (sign.isFail()) {
                jspPage.setMessage(sign.message());
                return jspPage;
            }

            // The lambdas below call dataOut.getString, which reads whatever record is current.
            // They therefore give per-row values only when they run during rendering, not when
            // they are built here.
            DataSet dataOut = sign.dataOut();
            // Phones get a card list that loads 50 rows per page as the user scrolls.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage chunkpaging = new ScrollMutiPage();
                chunkpaging.setPageSize(50);
                chunk.setPage(chunkpaging);

                SsrBlockStyleDefault itBlock = chunk.defaultStyle();
                SsrChunkStyleCommon itChunk = new SsrChunkStyleCommon();
                VuiBlock2101 slot1 = new VuiBlock2101(chunk);
                slot1.slot0(itBlock.getIt());
                slot1.slot1(itChunk.getRowCusField(Lang.as("客户简称"), "Code_", "ShortName_"));

                // 负责人手机
                VuiBlock2201 itBlock1 = new VuiBlock2201(chunk);
                BlockStringField blockString = itBlock.getString(Lang.as("负责人手机"), "Mobile_");
                // Each card's mobile number becomes a javascript:callPhoneNumber('...') link built
                // from that row's Mobile_.
                blockString.url(() -> {
                    return String.format("javascript:callPhoneNumber('%s')", dataOut.getString("Mobile_"));
                });

                itBlock1.slot0(blockString);
                itBlock1.slot1(itChunk.getCustomString(Lang.as("责任业务"), "SalesName_", () -> {
                    String salesCode = dataOut.getString("SalesCode_");
                    // A salesperson link is made only for a non-empty code that does not end in
                    // "0000". For example, code "S01" links to UserInfo?code=S01, while "S010000"
                    // or an empty code shows the plain name. The name is HTML-escaped in both
                    // cases.
                    if (!Utils.isEmpty(salesCode) && !salesCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", salesCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                HtmlUtils.htmlEscape(url.getUrl()),
                                HtmlUtils.htmlEscape(dataOut.getString("SalesName_")));
                    }
                    return HtmlUtils.htmlEscape(dataOut.getString("SalesName_"));
                }));

                // 企业地址
                VuiBlock1101 itBlock2 = new VuiBlock1101(chunk);
                itBlock2.slot0(itBlock.getRowString(Lang.as("企业地址"), "Address_"));
            } else {
                // Desktop uses a flip-paged grid whose column layout is saved under the
                // "<class>_execute_grid" template id.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                SsrGridStyleDefault itBlock = grid.defaultStyle();
                SsrGridStyleCommon itCommon = new SsrGridStyleCommon();
                // 插入序号
                grid.addBlock(itBlock.getIt());

                // 客户简称添加链接转向
                grid.addBlock(itCommon.getCustomString(Lang.as("客户简称"),"ShortName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                            HtmlUtils.htmlEscape(url.getUrl()),
                            HtmlUtils.htmlEscape(dataOut.getString("ShortName_")));
                }, 4));

                // 加入客户类别
                grid.addBlock(itBlock.getString(Lang.as("客户类别"), "CusType_", 4));
                // 加入客户联系电话
                grid.addBlock(itBlock.getString(Lang.as("客户联系电话"), "Tel1_", 6));
                // 加入客户负责人
                grid.addBlock(itBlock.getString(Lang.as("客户负责人"), "Contact_", 4));
                // 加入负责人手机
                grid.addBlock(itBlock.getString(Lang.as("负责人手机"), "Mobile_", 6));
                // 加入客户负责人
                grid.addBlock(itBlock.getString(Lang.as("客户负责人"), "Contact_", 4));
                // 加入责任业务
                grid.addBlock(itCommon.getCustomString(Lang.as("责任业务"), "SalesName_", () -> {
                    // Same rule as the phone card at 143: link only for non-empty codes not ending
                    // in "0000", plain escaped name otherwise.
                    String salesCode = dataOut.getString("SalesCode_");
                    if (!Utils.isEmpty(salesCode) && !salesCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", salesCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                HtmlUtils.htmlEscape(url.getUrl()),
                                HtmlUtils.htmlEscape(dataOut.getString("SalesName_")));
                    }
                    return HtmlUtils.htmlEscape(dataOut.getString("SalesName_"));
                }, 4));
                // 加入企业地址
                grid.addBlock(itBlock.getString(Lang.as("企业地址"), "Address_", 12));
                // Configuration for the grid is loaded only after all columns have been added.
                grid.loadConfig(this);
            }

            // 导出excel
            UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord url = exportUrl.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchDistributor_5.export");
            // sign.id() and sign.getExportKey() come from the successful call above, so the export
            // link only ever refers to a service call that succeeded.
            url.putParam("service", sign.id());
            url.putParam("exportKey", sign.getExportKey());

            // A non-empty "msg" in the buffer is shown once; writing "" back prevents it from
            // appearing again on the next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Hands the export to ExportExcelQueue under this form's id and export route; its failures
     * surface as WorkingException.
     */
    public IPage export() throws WorkingException {
        var handle = new ExportExcelQueue(this);
        return handle.export("TSchDistributor_5", "TSchDistributor_5.export");
    }

    /**
     * Dispatches the given function code through the base form's callDefault and returns its
     * result unchanged.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
