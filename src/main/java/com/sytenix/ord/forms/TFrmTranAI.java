/*
 * Serves the retail return order screens (bill type AI): a searchable list, creation of a draft
 * head, line editing, import of lines from retail sale orders, promotion packages, shopping-cart
 * items and barcode scans, member-card repricing, an ad-hoc discount line, settlement, logistics,
 * PDF output and print dispatch. After creation, most actions find the current order through the
 * value under "tbNo" in the per-user buffer named "TFrmTranAI.modify". They open the order with
 * TranAIRecord or the TAppTranAI.download service, change the DataSet in memory and persist it
 * through obj.modify() or TAppTranAI.modify. Redirecting actions leave their outcome under "msg"
 * in a buffer for the next page to show, while AJAX actions print a ResultMessage or a JSON map
 * straight to the response. Line amounts stay consistent by recomputing Num1_ from Num_ and
 * Rate1_, and OriAmount_ from Num_ and OriUP_, with free lines forced to zero.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.PrintAIReceiptReport;
import com.sytenix.ord.report.TranAIReport;
import com.sytenix.stock.forms.lotNo.LotNo_AI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes every bean lookup return a new form instance. Implementing ShoppingForm
 * lets the shopping-cart flow hand its selected items to appendBody.
 */
@Webform(module = "TRetail", name = "零售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAI extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendHead, to turn a customer's default sales code into the salesperson name
     * stored on the new head.
     */
    @Autowired
    private UserList userList;
    /**
     * Injected so modify can pass it to the document builder that renders the edit page.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Written to only by getVipPayType, when a card or customer lookup fails and the cash pay type
     * is used instead.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAI.class);

    /**
     * Builds the list page. The search form keeps its values in the per-user buffer "TFrmTranAI"
     * and feeds TAppTranAI.search. The rows are then shown as chunks on phones or as a grid on
     * desktops. The right toolbar shows amount and profit totals, gated by the user's price and
     * profit options, and export links tied to this search call. The buffer also carries a
     * one-shot "msg" that appendStep1 and appendHead write before redirecting here; it is shown
     * and cleared at the end.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售退货单"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmTranAI.appendStep1");

        // Any setting other than upHide reveals amounts, so the amount column and the total-amount
        // line depend on this flag. The profit column and total depend separately on
        // AllowViewProfit.
        ReportOptions report = new ReportOptions(this);
        boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // The buffer is closed when the try block ends, so every read and write of the form's
        // saved values and of "msg" must happen inside it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI")) {
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                // 記錄當前使用者的位置
                html.print("trCheck();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("TFrmTranAI");
            DataRow row = new DataRow();
            search.dataRow(row);
            // Phones start with the extra filters hidden, and desktops switch them to selectable
            // display and use a separate "_pc" template id, so the two layouts can be configured
            // apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // Defaults are put on the row before loadConfig and readAll run, so submitted or
            // remembered search values are applied over them.
            row.setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString(Lang.as("退货单号"), "TBNo_")).display(display);
            row.setValue("TBNo_", "AI*");

            search.addBlock(formStyle.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both ends of the required date range default to today, so a first visit lists only
            // today's returns.
            row.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getCodeName(Lang.as("退货客户"), "CusCode_",
                    new String[] {DialogConfig.showCusDialog()}).placeholder(Lang.as("请点击获取客户"))).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("退款客户"), "RecCode_",
                    new String[] {DialogConfig.showCusDialog()}).placeholder(Lang.as("请点击获取客户"))).display(display);
            // The creator filter is offered only when ShowAllCus is on; without it, no AppUser_
            // value is added through this block.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] {DialogConfig.showUserDialog()})).display(display);
            }
            search.addBlock(formStyle.getString(Lang.as("物流单号"), "FastMail_")).display(display);
            search.addBlock(StatusField.get("Status_")).display(display);
            row.setValue("Status_", "-2");

            // Config is loaded before readAll, so request values are read into the form after its
            // saved configuration is in place.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 执行服务取得数据
            var svr = TradeServices.TAppTranAI.search.callLocal(this, search.dataRow());
            // On a failed search the page returns with only the service message, skipping the
            // grid, the totals and the export links; any pending "msg" in the buffer stays unread.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The phone layout is built even for an empty result, while the desktop grid is
            // created only when at least one row came back.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The URL supplier reads TBNo_ from dataOut itself rather than from a passed row,
                // so it yields the right link only while dataOut is positioned on the row being
                // rendered.
                block2.slot1(style2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAI.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("退货日期"), "TBDate_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("印数"), "PrintTimes_"));

                var block3 = new VuiBlock2101(chunk);
                if (showOutUP)
                    block3.slot0(chunkStyle.getRowNumber(Lang.as("金额"), "TOriAmount_"));
                if (allowViewProfit)
                    block3.slot1(chunkStyle.getRowNumber(Lang.as("毛利"), "Profit_"));

                var block4 = new VuiBlock2101(chunk);
                // Both links open their target pages with CardNo_ as the code parameter, and each
                // opens in a new browser tab.
                block4.slot0(chunkStyle.getRowString(Lang.as("客户简称"), "RecName_").url(() -> {
                    var url = new UrlRecord().setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CardNo_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                block4.slot1(chunkStyle.getRowString(Lang.as("会员简称"), "CardName_").url(() -> {
                    var url = new UrlRecord().setSite("VipInfo");
                    url.putParam("code", dataOut.getString("CardNo_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
            } else if (dataOut.size() > 0) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);
                new ItField(grid);

                // The number column links to the modify page. When ToBill_ marks the order as
                // being transferred, a second link adds toBill to that URL. When ToBill_ marks it
                // as failed, a link opens the failed-task list filtered by this order number in a
                // named window.
                AbstractField col1 = new TBNoField(grid, Lang.as("退货单号"), "TBNo_", "Status_").setShortName("");
                col1.setWidth(6);
                col1.createText((data, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAI.modify");
                    url.putParam("tbNo", data.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", url.getUrl(), data.getString("TBNo_"));
                    if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", data.getInt("ToBill_") + "");
                        html.print("<a href=\"%s\">(%s)</a>", url.getUrl(), Lang.as("抛转中"));
                    } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", data.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(%s)</a>", url.getUrl(), "FrmTaskFailedList", Lang.as("抛转失败"));
                    }
                });

                new DateField(grid, Lang.as("退货日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "RecCode_", "RecName_");
                new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
                if (showOutUP)
                    new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                if (allowViewProfit)
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                // The update-time column is kept in a variable because it is handed to the column
                // manager below as a column that can be managed.
                var col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                // 表格二
                AbstractGridLine line1 = grid.getLine(1);
                // The second grid line holds a blank cell and the remark cell; its span is fixed
                // after all master columns, including optional ones, exist.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                var gcm = new GridColumnsManager(this, grid);
                // Loads the user's saved column layout for the owner key "TFrmTranAI", the same
                // key setExecuteCustomGrid uses. The last argument passes whether the grid has any
                // rows.
                gcm.loadFromMongo("TFrmTranAI", items, grid.dataSet().size() > 0);
                // A line is recognised as the remark line when its field list's text contains
                // "Remark_", and it is hidden for rows whose remark is empty, so empty remarks add
                // no extra row.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // The remark cell spans every master column except the first one used by the blank
                // cell; with 9 master fields, for example, it spans 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 右侧工具栏按钮
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("零售退货单用于登记各零售顾客在店中的退货记录与管理。"));

            if (!getClient().isPhone()) {
                var section = new UISheetUrl(toolbar);
                var url01 = section.addUrl();
                url01.setName(Lang.as("表格自定义"));
                url01.setSite("TFrmTranAI.setExecuteCustomGrid");
            }
            // The totals cover only the rows this search returned, so they change with the filters
            // and the record limit, not with all orders on file.
            double totalTOriAmount = 0;
            double totalProfit = 0;
            // The cursor is moved back to the first row before summing, because the grid or chunk
            // rendering above may have left it elsewhere.
            dataOut.first();
            while (dataOut.fetch()) {
                totalTOriAmount += dataOut.getDouble("TOriAmount_");
                totalProfit += dataOut.getDouble("Profit_");
            }
            // 浅灰色数据合计标签栏
            UISheetLine section2 = null;
            // section2 stays null when both flags are off; the two StrongItem lines below check
            // the same flags, so they never receive the null.
            if (showOutUP || allowViewProfit) {
                section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
            }
            // 总金额
            if (showOutUP)
                new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalTOriAmount);
            // 总毛利
            if (allowViewProfit)
                new StrongItem(section2).setName(Lang.as("总毛利")).setValue(totalProfit);
            // 批量导出功能
            var section3 = new UISheetExportUrl(toolbar);
            var url1 = section3.addUrl();
            url1.setName(Lang.as("导出所有的零售退货单")).setSite("TFrmTranAI.exportList");
            // Both export links carry this search call's id and export key so the export request
            // can refer back to the same search.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UrlRecord url3 = section3.addUrl();
            url3.setName(Lang.as("导出所有的零售退货单明细")).setSite("TFrmTranAI.exportDetail");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());

            // Picks up a message left by another action before it redirected here, shows it once,
            // and blanks it so a refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the list export under the class's simple name, with "TFrmTranAI.exportList" as the
     * export target, and returns whatever page the queue produces.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAI.class.getSimpleName(), "TFrmTranAI.exportList");
    }

    /**
     * Same queued export as exportList but with a localized "retail return order details" file
     * name and its own export target.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setFileName(Lang.as("零售退货单明细")).export(TFrmTranAI.class.getSimpleName(), "TFrmTranBE.exportDetail");
    }

    /**
     * Opens the edit page for one order. With ticket=1 in the request, the order named by tbNo is
     * first copied through TicketFactory and the TAppTranAI.copyTicket service. A copy failure
     * only sets the page message and the page is still built. The builder gets the download,
     * modify and status-update service names plus the queue container and renders the rest.
     */
    public IPage modify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));

        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                String tbNo = getRequest().getParameter("tbNo");
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranAI.copyTicket", TBType.AI.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        TFrmTranAI_modify_document build = new TFrmTranAI_modify_document(this, jspPage);
        build.setServiceDownload("TAppTranAI.download");
        build.setServiceModify("TAppTranAI.modify");
        build.setServiceUpdateStatus("TAppTranAI.update_status");
        build.setSqlmqContainer(sqlmqContainer);
        return build.execute();
    }

    /**
     * The status parameter must be an integer string; a missing or non-numeric value makes
     * parseInt throw before the LotNo_AI bean is reached.
     */
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_AI.class).selectLotNo(this, tbNo, status);
    }

    /**
     * AJAX save of edited lines, posted as JSON in "data" and answered by printing a
     * ResultMessage; the method returns null. The order is downloaded again, the posted head
     * overwrites its head, and each posted line found by It_ copies only a fixed set of columns.
     * Price edits are rejected where the server copy forbids discounts, and the derived quantity,
     * spare and amount columns are recomputed before TAppTranAI.modify saves the lot.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Without an order number in the posted head the request stops at once, before any
            // buffer check or service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // With status=1 the save is blocked when the modify buffer records "easyEnrollBE" as
            // its source and still holds a message; that message is returned as the error.
            if (getRequest().getParameter("status") != null) {
                if ("1".equals(getRequest().getParameter("status"))) {
                    if ("easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                        rm.setMessage(buff.getString("msg"));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
            }

            var svr = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // The posted head values replace those of the downloaded head, while the downloaded
            // lines stay the base for the line merge below.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these columns are taken from the browser. AllowDiscount_, Desc_, Spec_ and the
            // other columns keep the server values, which is what the discount check below relies
            // on.
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_", "CWCode_", "Rate1_", "Remark_", "IsFree_"))
                defs.add(code);
            dataSet.first();
            while (dataSet.fetch()) {
                // Posted lines whose It_ is not in the stored order are skipped, and stored lines
                // that were not posted are saved unchanged.
                if (!dataOut.locate("It_", dataSet.getInt("It_")))
                    continue;
                // The check compares the stored price with the posted one before copyRecord
                // overwrites it; the other way round it would compare the posted price with itself
                // and never fire.
                if (dataOut.getInt("AllowDiscount_") == 0
                        && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                    rm.setMessage(String.format(Lang.as("商品【%s,%s】不允许修改单价！"), dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);

                // A zero pack rate ends up as 1 before Num1_ divides by it, so quantities of lines
                // without a pack rate count as single units.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        // 由于出入库的数量是根据Rate1_ （包装量：1件=？双）来进行换算的。同时后面的计算金额也需要根据包装量进行
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // Num1_ is the number of packs; for example, Num_ 12 with Rate1_ 6 gives 2.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // A free line takes its whole quantity as spare and a zero amount. Any other line
                // gets Num_ × OriUP_ rounded to two decimals, for example 3 × 19.999 = 59.997,
                // stored as 60.00.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    // 单个商品金额修改后，自动更新单身金额
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }

            // 上传更新
            var svr1 = TradeServices.TAppTranAI.modify.callLocal(this, dataOut);
            if (svr1.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr1.message());
            }

            // The head's warehouse is stored under "cwCode" whether or not the save succeeded, and
            // the result message is printed after that.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * AJAX removal of the lines named by the repeated "it" parameters from the order held in the
     * modify buffer; the result is printed as a ResultMessage. When the part-security menu is
     * enabled, each line's security record is changed before the line is deleted. A failure there
     * throws, and because modify is never reached, none of the deletions in that request are
     * saved.
     */
    public void deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAI = obj.open(tbNo);

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Request values are strings, and each one is matched against It_; values with
                    // no matching line are ignored.
                    if (dsAI.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            var svr = PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                    "TBNo_", tbNo,
                                    "It_", it,
                                    "TB_", TBType.AG.name()));
                            svr.isOkElseThrow();
                        }

                        dsAI.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            // All deletions are persisted in this single modify call. It still runs when no "it"
            // values were sent, and then saves the order unchanged.
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            getResponse().getWriter().print(rm);
        }
    }

    /**
     * Edit page for a single line, built by an anonymous BuildModifyRecord that uses
     * TAppTranAI.download to read and TAppTranAI.modify to save, with "TFrmTranAI" as its owner
     * page. The hooks pass line values to the page script, lay out fields according to the user's
     * price-control level, and recompute the head total before posting.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("修改零售退货单单身"));
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showOutUP = report.getShowOutUP();
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // The number of price decimals configured for AI bills is handed to the page script below
        // as oriUPPoint.
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AI);
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                var ds = search.current();
                jspPage.addScriptFile("js/retail/TFrmTranAI_modifyBody.js");
                jspPage.addScriptCode((html) -> {
                    // The values are written into the script without quotes, so Rate1_, GoodUP_
                    // and Status_ must render as plain numbers for the script to parse.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.Status_=%s;", ds.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);

                // upHide removes the standard price, unit price and amount fields entirely, and
                // anything short of upReadWrite leaves the unit price read-only.
                if (showOutUP != UserPriceControlEnum.upHide) {
                    var item5 = new DoubleField(search, Lang.as("标准价"), "GoodUP_");
                    item5.setReadonly(true);
                }
                new DoubleField(search, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(search, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()").setOnclick("this.select()");

                if (showOutUP != UserPriceControlEnum.upHide) {
                    var item6 = new DoubleField(search, Lang.as("单价"), "OriUP_");
                    item6.setOninput("OriUP_oninput()").setOnclick("this.select()");
                    item6.setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                }

                // The discount field always appears but is editable only with upReadWrite. When
                // prices are visible and AllowDiscount_ is not 1, it is forced read-only and
                // marked with a note.
                int allowDiscount = record.getInt("AllowDiscount_");
                var item7 = new DoubleField(search, Lang.as("折数"), "Discount_");
                item7.setFormat("0.##");
                item7.setOninput("Discount_oninput()");
                item7.setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                if (showOutUP != UserPriceControlEnum.upHide) {
                    if (allowDiscount == 1) {
                        item7.setOnclick("this.select()");
                    } else {
                        item7.setReadonly(true);
                        item7.setMark(new UIText().setText(Lang.as("当前商品不允许打折！")));
                    }
                }

                // The discount-info column is computed from AllowDiscount_ rather than read from a
                // stored field: 0 shows "not allowed" and any other value shows "allowed".
                var item9 = new StringField(search, Lang.as("打折信息"), "DiscountInfo", 5);
                item9.createText((record2, html) -> {
                    if (record2.getInt("AllowDiscount_") == 0) {
                        html.print(Lang.as("不允许打折"));
                    } else {
                        html.print(Lang.as("允许打折"));
                    }
                });
                item9.setReadonly(true);
                if (showOutUP != UserPriceControlEnum.upHide) {
                    var item8 = new DoubleField(search, Lang.as("金额"), "OriAmount_");
                    item8.setReadonly(true);
                }
                // The line warehouse field appears only when per-line warehouses are enabled, and
                // it can be changed only through the part-stock dialog.
                if (cwctrl)
                    new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new StringField(search, Lang.as("促销包"), "SPNo_").setReadonly(true);

            }

            // The head total is recomputed from every posted line, discount lines with negative
            // amounts included, so it matches the lines being saved; for example, lines of 30 and
            // -5 give 25.
            @Override
            public void beforePost(DataSet dataIn) {
                // 更新主档的合计金额
                double TOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAI.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAI", "TAppTranAI.download", "TAppTranAI.modify");
    }

    /**
     * Same deletion as deleteBody, including the security step that can throw and abort the
     * request, but for a normal page request. The outcome goes under "msg" in the modify buffer
     * and the browser is redirected to the modify page.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAI = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAI.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            var svr = PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                    "TBNo_", tbNo,
                                    "It_", it,
                                    "TB_", TBType.AG.name()));
                            svr.isOkElseThrow();
                        }
                        dsAI.delete();
                    }
                }
            }
            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranAI.modify");
    }

    /**
     * First step of creating a return. It gets the default member card, stores its number and the
     * user's local default outbound warehouse in the "TFrmTranAI.appendHead" buffer, and redirects
     * to appendHead with the card's customer code. If the card lookup fails, the message goes to
     * the list page's buffer and the browser returns to the list.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI");) {
            var svr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAI");
            }
            DataSet dataOut = svr.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);
            // The warehouse may be blank here; appendHead then falls back to the corporation's
            // default warehouse.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("TFrmTranAI.appendHead?code=%s", cusCode));
        }
    }

    // 增加
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        // Creates the draft head from the customer code given by the request or buffer and the
        // values appendStep1 saved. An unknown customer throws CusNotFindException. The status is
        // 0, the draft value that the other editing actions check, with zero amounts, CNY at rate
        // 1 and today's date. If the append fails, the message goes to the list buffer and the
        // browser returns to the list; otherwise it moves on to the new order's modify page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI");
             TranAIRecord obj = new TranAIRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // The value is trimmed only for the test, so a whitespace-only local warehouse also
            // falls back to the default warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("TB_", TBType.AI.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("WHCode_", whCode);
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());
            // The customer is looked up through a batch entity cache, and its pay type and,
            // optionally, its sales code are carried onto the head.
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cusInfo = entity.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                // "".equals(null) is false, so the null test still applies; a null or empty
                // customer sales code leaves the current user as salesperson.
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }
            int payType = cusInfo.getPayType_();
            head.setValue("PayType_", payType);
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                buffSearch.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAI");
            }
            // The order number is read after append, so the redirect uses the number the new order
            // now carries in its head.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAI.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker for AI bills. The customer and warehouse filters are read under
     * "cusCode" and "cwCode" from the Redis record built with the same key scheme as the memory
     * buffers and keyed by the picker's owner page.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAI.selectProduct");
        // 参数
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"), "TB_", "AI");
    }

    /**
     * Shopping-cart callback that adds the chosen items to the order in the modify buffer through
     * addPart and saves it. On success it reports the order number and the new line count and
     * records that count through ShoppingImpl. An empty list returns at once without setting a
     * result or message on the handle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 点击傳送购物车商品时此事件用于处理；
        if (items.size() == 0)
            return;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify");) {
            try (TranAIRecord obj = new TranAIRecord(this)) {
                String tbNo = buff.getString("tbNo");
                DataSet dsAI = obj.open(tbNo);
                addPart(dsAI, items);
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAI.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNo, dsAI.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 从客户的零售单生成零售退货单
    public IPage searchBEToAI() throws DataValidateException {
        // Lists the current return customer's retail sale orders (BE) so lines can be brought back
        // into the return. The return number comes from the modify buffer, and a missing number
        // stops the request with DataValidateException. The search defaults to the first day of
        // this month through today with a "BE*" number filter, and each row links to
        // searchBEToAIDetail for line selection.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("从零售单添加明细"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择零售单导入到退货单中"));

        try (MemoryBuffer buffBE = new MemoryBuffer(BufferType.getUserForm, getUserCode(), //
                "TFrmTranAI.searchBEToAI");) {
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), //
                    "TFrmTranAI.modify");) {
                try (TranAIRecord obj = new TranAIRecord(this)) {
                    // 获取缓存零售退货单号
                    String tbNoAI = buffModify.getString("tbNo");
                    DataValidateException.stopRun(Lang.as("零售退货单号未找到，请确认是否存在！"), "".equals(tbNoAI));

                    DataSet dsAI = obj.open(tbNoAI);
                    DataRow headAI = dsAI.head();

                    VuiForm search = new VuiForm(jspPage.getContent());
                    DataRow dataIn = new DataRow();
                    dataIn.setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate()).setValue("TBNo_", "BE*");
                    search.action("TFrmTranAI.searchBEToAI").buffer(buffBE).dataRow(dataIn).strict(false);
                    search.templateId(this.getClass().getSimpleName() + "_searchBEToAI_search");
                    var formStyle = search.defaultStyle();
                    search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退货单号"),
                            "TBNo_").autofocus(true)));
                    search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd").required(true));
                    search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                    search.loadConfig(this);
                    search.readAll(getRequest(), "submit");

                    // 执行搜索方法
                    DataRow headIn = DataRow.of("CusCode_", headAI.getString("CusCode_")); // 客户代码
                    headIn.copyValues(search.dataRow());
                    var svr = TradeServices.TAppTranBE.SearchBEToAI.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dsBE = svr.dataOut();

                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBE);
                    ItField it = new ItField(grid);

                    // 零售单号栏位
                    var col1 = new TBLinkField(grid, Lang.as("销售单号 "), "TBNo_");
                    col1.setWidth(2);
                    col1.setAlign("center");
                    // 业务日期栏位
                    var col2 = new DateField(grid, Lang.as("销售日期 "), "TBDate_");
                    col2.setWidth(2);
                    // 制单人员栏位
                    var col3 = new UserField(grid, Lang.as("制单人员 "), "AppUser_", "AppName");
                    col3.setWidth(2);
                    col3.setAlign("center");
                    var col4 = new StringField(grid, Lang.as("制单日期 "), "AppDate_", 4);
                    col4.setWidth(4);
                    col4.setAlign("center");
                    // 管理编号栏位
                    var col6 = new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 4);
                    col6.setAlign("center");
                    // 备注栏位
                    var col5 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);
                    // 操作栏位
                    var opera = new OperaField(grid);
                    opera.setValue(Lang.as("明细"));
                    opera.setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAI.searchBEToAIDetail");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });

                    // 手机版展示效果
                    if (getClient().isPhone()) {
                        // On phones a no-data notice is shown for an empty result, and the grid
                        // columns are regrouped into stacked lines.
                        if (dsBE.eof())
                            new UINoData(jspPage.getContent());
                        grid.addLine().addItem(it, col1, opera);
                        grid.addLine().addItem(col2).setTable(true);
                        grid.addLine().addItem(col3).setTable(true);
                        grid.addLine().addItem(col4).setTable(true);
                        grid.addLine().addItem(col5).setTable(true);
                        grid.addLine().addItem(col6).setTable(true);
                    }
                }
                return jspPage;
            }
        }
    }

    // 零售单明细转退货单
    public IPage searchBEToAIDetail() throws DataValidateException {
        // Shows the lines of one retail sale order with a checkbox per line. Each checkbox value
        // joins order number, part code and line number with backticks, and copyBEToAI later
        // splits the value in that order. The footer button sends the checked values through the
        // page script's postPartCode, and the check-all control targets the same checkbox name.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/retail/TFrmTranAI_modify.js");
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.addLeftMenu("TFrmTranAI.searchBEToAI", Lang.as("请选择零售单"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // CheckBox事件 赋值给UIFooter的CheckAllTarget
        footer.setCheckAllTargetId("chkPartCode");
        // 提交数据js
        footer.addButton(Lang.as("加入单据明细"), "javascript:postPartCode()");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.searchBEToAIDetail")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 获取缓存零售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty sale order number stops the request here, before the detail service is
            // called.
            DataValidateException.stopRun(String.format(Lang.as("客户退货单号未找到，请确认单号【%s】是否存在！"), tbNo), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("零售单【%s】明细"), tbNo));
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("零售单【%s】明细。"), tbNo));

            // 执行取得零售单明细服务
            var svr = TradeServices.TAppTranBE.Download_BEDetails.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBE = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBE);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"),
                        record.getString("PartCode_"), record.getString("It_"), record.getString("TBNo_"), record.getString("PartCode_"),
                        record.getString("It_"));
            });
            // 显示序栏位
            var it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 零售单号栏位
            var col1 = new TBLinkField(grid, Lang.as("销售单号 "), "TBNo_");
            col1.setAlign("center");
            // 业务日期栏位
            var col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            col2.setShortName("");
            // 商品属性
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            // 零售数量
            var col5 = new DoubleField(grid, Lang.as("数量 "), "Num_");
            // 是否赠品
            var col6 = new BooleanField(grid, Lang.as("赠品 "), "IsFree_");
            // 赠品数量
            var col7 = new DoubleField(grid, Lang.as("赠品数量 "), "SpareNum_");
            // 定价栏位
            var col8 = new DoubleField(grid, Lang.as("标准价 "), "GoodUP_");
            // 折扣栏位
            var col9 = new DoubleField(grid, Lang.as("折数 "), "Discount_");
            // 销售价栏位
            var col10 = new DoubleField(grid, Lang.as("销售价 "), "OriUP_");
            // 金额栏位
            var col11 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_");
            // 单位栏位
            var col12 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col12.setAlign("center");
            // 备注栏位
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            var col13 = new StringField(line1, Lang.as("备注 "), "Remark_");
            // The remark cell spans all master columns but the one taken by the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机版展示效果
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col12).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
            } else {
                // On desktops the remark line is hidden for lines with an empty remark; the phone
                // layout always shows col13 as its own line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    // 零售单明细转退货单执行方法
    public void copyBEToAI() throws IOException {
        // 定义Json返回格式
        Map<String, Object> map = new HashMap<>();
        // AJAX copy of the checked sale-order lines into the return in the modify buffer, answered
        // with a JSON map. Each "products" value is split on backticks into order number, part
        // code and line number, and that line is downloaded. A part already on the return is
        // reported instead of added. Any such report cancels the whole request without saving, so
        // lines appended in memory during the loop are dropped. After a successful save, the line
        // count is recorded through ShoppingImpl and the rebuilt menu bar is returned.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), //
                "TFrmTranAI.modify")) {
            try (TranAIRecord obj = new TranAIRecord(this)) {
                // 获取缓存零售退货单号
                String tbNoAI = buffModify.getString("tbNo");
                // A blank or whitespace-only return number stops here, before any line is
                // downloaded.
                if (tbNoAI.trim().isEmpty()) {
                    // 定义Json返回格式
                    map.put("msg", Lang.as("缓存出错，找不到您的零售退货单号,无法复制客户退货单！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 根据单号下载零售退货单记录到本地
                DataSet dsAI = obj.open(tbNoAI);

                // 根据选择的rows[2] 获取rows[0]= 单号 rows[1] = 料品 rows[2]为单身序
                String[] products = this.getRequest().getParameterValues("products");
                if (products != null && products.length != 0) {
                    String[] sourceFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_", "SPNo_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "CWCode_", "AllowDiscount_"};
                    String[] targetFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_", "SPNo_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "CWCode_", "AllowDiscount_"};

                    // 本次添加至退货单明细中已经存在的商品
                    StringBuilder strBuff = new StringBuilder();
                    for (String item : products) {
                        // 下载零售单信息
                        var svr = TradeServices.TAppTranBE.Download_BEDetails.callLocal(this,
                                DataRow.of("TBNo_", item.split("`")[0], "PartCode_",
                                        item.split("`")[1], "It_", item.split("`")[2]));
                        if (svr.isFail()) {
                            map.put("msg", svr.message());
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                        DataSet dsBE = svr.dataOut();

                        // 执行修改退货单操作
                        if (dsAI.locate("PartCode_", dsBE.getString("PartCode_"))) {
                            // 如果找到相同的商品则收集起来，后面全部显示，达到给用户进行下一步决策的机会
                            String desc = dsAI.getString("Desc_");
                            String spec = dsAI.getString("Spec_");
                            if (!spec.trim().isEmpty())
                                desc = desc + "，" + spec;
                            strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加！"), desc) + "<br>");
                        } else {
                            dsAI.append();
                            // 赋值给客户退货单
                            dsAI.copyRecord(dsBE.current(), sourceFiles, targetFiles);
                            // The line number is the new row's position; with four existing lines,
                            // for example, the appended line gets It_ 5.
                            dsAI.setValue("It_", dsAI.recNo());
                            // Unlike saveData, this path treats only a zero pack rate and sets it
                            // to 1; Num1_ then divides Num_ by it, so 12 with rate 6 gives 2
                            // packs.
                            if (dsAI.getDouble("Rate1_") == 0) {
                                dsAI.setValue("Rate1_", 1);
                            }
                            dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));
                            // Free status follows the copied spare quantity, and a free line gets
                            // a zero amount; otherwise the amount is Num_ × OriUP_, not rounded
                            // here.
                            dsAI.setValue("IsFree_", dsAI.getDouble("SpareNum_") > 0);
                            dsAI.setValue("OriAmount_", dsAI.getBoolean("IsFree_") ? 0 : dsAI.getDouble("Num_") * dsAI.getDouble("OriUP_"));
                            dsAI.setValue("Final_", false);
                        }
                    }

                    // 如果有重复商品则提示重复添加的商品,如果重复商品要进行汇总，则到时候汇总数量，销售金额等都会乱
                    if (strBuff.length() > 0) {
                        map.put("msg", strBuff.toString());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    if (!obj.modify()) {
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNoAI, dsAI.size());
                    map.put("msg", Lang.as("添加成功！"));
                    map.put("num", dsAI.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                } else {
                    map.put("msg", Lang.as("请选择需要退货的商品"));
                }
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        }
    }

    // 038.零售单添加"临时优惠"项目
    public IPage tempPreferential() throws DataValidateException {
        // Adds a one-off discount line, such as rounding off small change, to the return in the
        // modify buffer. Users without the coupon-input option are sent back with a message. The
        // form shows the current total and takes an amount and a required reason. Nothing is
        // written unless opera=append. The reason is registered through TAppCoupon.append, and the
        // order then gets a line under the fixed part code "{03}" whose unit price, standard price
        // and amount are all the negated amount, at quantity 1.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("说明：此项用于整体优惠，常用于去除零头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAI.modify")) {
            try (TranAIRecord obj = new TranAIRecord(this)) {
                // 判断优惠权限
                if (!AllowCouponInput.isOn(this)) {
                    buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                    return new RedirectPage(this, "TFrmTranAI.modify");
                }

                // 预读单头信息
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataValidateException.stopRun(String.format(Lang.as("订单号【%s】未找到，请确认是否存在！"), tbNo), "".equals(tbNo));
                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setAction("TFrmTranAI.tempPreferential");
                search.setId("append");
                // The form is bound to the opened order's head, so the current-amount field shows
                // the head's TOriAmount_ when the page is built.
                DataSet dsAI = obj.open(tbNo);
                search.setRecord(dsAI.head());
                var fdTOriAmount = new StringField(search, Lang.as("当前金额"), "TOriAmount_");
                fdTOriAmount.setReadonly(true);
                var fdAmount = new StringField(search, Lang.as("优惠减扣"), "PreferentialAmount_");
                var fdSubject = new StringField(search, Lang.as("优惠原因"), "Subject_");
                fdSubject.setDialog("showTempPrefererntialDialog");
                fdSubject.setRequired(true);
                search.readAll();

                // The coupon-input service is called for the same fixed part code on every visit,
                // before the submit check, and a failure stops the page with its message.
                var svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 页面底部工具栏上的按钮
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

                // 开始入录数数据
                String subject = fdSubject.getString(); // 主题
                String submit = this.getRequest().getParameter("opera");
                if (!"append".equals(submit))
                    return jspPage;

                // 金额相关
                double amount = Utils.strToDoubleDef(fdAmount.getString(), 0);
                if (amount == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的金额！"));
                    return jspPage;
                } else if (subject == null || "".equals(subject)) {
                    jspPage.setMessage(Lang.as("请填写优惠原因"));
                    return jspPage;
                }

                // 添加主题
                svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of(
                        "Subject_", subject));
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());

                dsAI.append();
                // The discount line is numbered by its position after append, like lines added
                // elsewhere.
                dsAI.setValue("It_", dsAI.recNo());
                // 料品编号
                dsAI.setValue("PartCode_", "{03}");
                // 品名
                dsAI.setValue("Desc_", Lang.as("减：优惠金额"));
                // 规格
                dsAI.setValue("Spec_", "");
                // 单位
                dsAI.setValue("Unit_", Lang.as("元"));
                // 数量
                dsAI.setValue("Num_", 1);
                // 赠品数量
                dsAI.setValue("SpareNum_", 0);
                // The fixed quantity 1, pack rate 1 and pack count 1 keep the line's amount equal
                // to its unit price when amounts are recomputed as Num_ × OriUP_.
                dsAI.setValue("LastUP_", 0);
                // 定价栏位
                dsAI.setValue("GoodUP_", -amount);
                // 折扣栏位
                dsAI.setValue("Discount_", 1);
                // 销售价栏位
                dsAI.setValue("OriUP_", -amount);
                // 金额栏位
                dsAI.setValue("OriAmount_", -amount);
                // 单价管控
                dsAI.setValue("UPControl_", -3);
                // 备注栏位
                dsAI.setValue("Remark_", subject);
                // 仓别编号
                dsAI.setValue("CWCode_", dsAI.head().getString("WHCode_"));
                // 包装量
                dsAI.setValue("Rate1_", 1);
                // 件数
                dsAI.setValue("Num1_", 1);

                dsAI.setValue("Final_", false);

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
        }
    }

    // 067.零售退货单结账
    public IPage accounts() {
        // Settlement page. The first visit, without opera, downloads the order and the member
        // card's receivable, and shows the previous debt and the running total, each rounded to
        // two decimals. A submit copies cash, card and collection amounts onto the head, refuses
        // orders whose status is not 0, and saves through TAppTranAI.modify; success leaves a
        // message and redirects to the modify page. An exception in either branch only sets the
        // page message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("零售退货单结账"));

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmTranAI.accounts");
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmTranAI.accounts");

        // A hidden form field named localWHStock is added; it is not read anywhere here.
        var item0 = new StringField(form, "localWHStock", "localWHStock");
        item0.setHidden(true);

        var item1 = new StringField(form, Lang.as("付款方式"), "Code_");
        item1.setReadonly(true);
        var item2 = new DoubleField(form, Lang.as("本单金额"), "TOriAmount_");
        item2.setReadonly(true);
        var item3 = new DoubleField(form, Lang.as("历史欠款"), "HistAmount_");
        item3.setReadonly(true);
        var item4 = new DoubleField(form, Lang.as("应收累计"), "TotalAmount");
        item4.setReadonly(true);
        var item5 = new DoubleField(form, Lang.as("现金收款"), "CashAmount_");
        // The pattern and placeholder act only as client-side hints; on submit the value is read
        // with getDouble.
        item5.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        item5.setOnclick("this.select()");

        var item6 = new StringField(form, Lang.as("刷卡账户"), "BankName_");
        item6.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        var item7 = new DoubleField(form, Lang.as("刷卡金额"), "BankAmount_");
        item7.setPattern("^[0-9]+(.[0-9]{0,2})?$");
        item7.setOnclick("this.select()");

        var item8 = new CodeNameField(form, Lang.as("代收企业"), "FastCorpNo_");
        item8.setReadonly(true).setDialog("showFastCorpDialog", "1");
        item8.setNameField("FastName_");
        var item9 = new DoubleField(form, Lang.as("代收金额"), "FastAmount_");
        item9.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        item9.setOnclick("this.select()");

        // readAll runs before the order is loaded, so on a submit the fields hold what the browser
        // posted, and the submit branch reads them through the field objects.
        form.readAll();

        jspPage.addScriptFile("js/retail/TFrmTranAI_accounts.js");
        // The script starts the page with this form's id and selects the cash field so the cashier
        // can type over it.
        jspPage.addScriptCode(html -> {
            html.println("page_main('%s');", form.getId());
            html.println("$('#%s').select();", item5.getField());
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAI.modify");) {
            try {
                // 预读单头信息
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Without an order number in the modify buffer the page shows an error instead of
                // the form.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }
                var svr = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dsAI = svr.dataOut();
                DataRow headAI = dsAI.head(); // 主表记录
                String submit = this.getRequest().getParameter("opera");
                if (submit == null || "".equals(submit)) {
                    // 预读会员卡余额是否有款项
                    svr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headAI.getString("CardNo_")));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    // For example, a receivable of 120.456 and an order total of 30 give a
                    // previous debt of 120.46 and a running total of 150.46; a receivable of
                    // exactly 0 shows 0.
                    double arAmount = svr.dataOut().head().getDouble("ARAmount_");
                    double cashAmount = arAmount + headAI.getDouble("TOriAmount_");
                    headAI.setValue(item3.getField(), arAmount == 0 ? 0 : Utils.roundTo(arAmount, -2));
                    headAI.setValue(item4.getField(), Utils.roundTo(cashAmount, -2));
                    // The pay-method field is filled with the text "monthly settlement" for
                    // display only, and it is read-only.
                    headAI.setValue(item1.getField(), Lang.as("月结"));

                    form.setRecord(headAI);
                    return jspPage;
                } else {
                    // 付款方式
                    int payType = Utils.strToIntDef(item1.getString(), 1);
                    headAI.setValue("PayType_", payType);
                    // 现金收款
                    headAI.setValue("CashAmount_", item5.getDouble());
                    // 欠款金额
                    headAI.setValue("HistAmount_", item3.getDouble());
                    // 礼卷金额
                    headAI.setValue("GiveAmount_", 0);
                    // Pay type 0 skips the card and collection fields entirely, so those head
                    // values stay as downloaded.
                    if (payType != 0) {
                        // 刷卡金额
                        headAI.setValue("BankAmount_", item7.getDouble());
                        // 代收金额
                        headAI.setValue("FastAmount_", item9.getDouble());
                        // 刷卡银行
                        headAI.setValue("BankName_", item6.getString());
                        // 代收企业
                        if (headAI.getDouble("FastAmount_") > 0) {
                            String fastName = getRequest().getParameter(item8.getNameField());
                            if (fastName == null || "".equals(fastName)) {
                                jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                                return jspPage;
                            }
                            headAI.setValue("FastName_", fastName);
                            headAI.setValue("FastCorpNo_", item8.getString());
                        } else {
                            headAI.setValue("FastName_", "");
                            headAI.setValue("FastCorpNo_", "");
                        }
                    }

                    // The draft check comes after the head has been changed in memory; a non-draft
                    // order is reported and none of those changes is saved.
                    if (!"0".equals(headAI.getString("Status_"))) {
                        jspPage.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                        return jspPage;
                    }

                    svr = TradeServices.TAppTranAI.modify.callLocal(this, dsAI);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }

                    buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                    return new RedirectPage(this, "TFrmTranAI.modify");
                }
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        return jspPage;
    }

    // 104 零售单修改会员信息
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Shows the member card stored under "cardNo" in the modify buffer together with its
        // discount scheme, and on submit reprices the return for that card. Exactly one card must
        // match. For points cards the points-to-cash amount is capped by the available cash from
        // getDoAmount. Every line is repriced through GetVipProductPrice, and the order is saved
        // only while its status is 0, taking the card's customer as both customer and receiving
        // customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("修改会员信息"));

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作"));
        section.addLine(Lang.as("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣"));
        section.addLine(Lang.as("变更会员：若需要变更会员，请点击会员卡号后面的图标进行操作"));
        try (TranAIRecord obj = new TranAIRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
                jspPage.addScriptFile("js/retail/TFrmTranAI_selectVipCard.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }
                String cardNo = jspPage.getValue(buff, "cardNo");
                if ("".equals(cardNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到会员卡号！"));
                    return jspPage;
                }

                // 查询会员卡信息
                DataSet ds;
                double doAmount;
                DataSet dsAI = obj.open(tbNo);
                DataRow headAI = dsAI.head();
                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                ds = svr.dataOut();
                // No match and several matches are both rejected, because the fields below read
                // the card from the result's current row.
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return jspPage;
                }
                // Computed once and used three times: passed to the page script, shown as the
                // available-amount field, and used as the cap for points-to-cash.
                doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                jspPage.addScriptCode((html) -> {
                    html.print("page_main(%s);", doAmount);
                    // The script's init gets the order status in TBStatus's text form, alongside
                    // the available amount passed to page_main.
                    html.print("init(%s);", new TBStatus(headAI.getInt("Status_")));
                });
                UIFormVertical form = jspPage.createForm();
                form.setAction("TFrmTranAI.selectVipCard");
                form.setId("cardFrom");

                StringField fdCorpNo = new StringField(form, Lang.as("会员卡号"), "CorpNo_");
                form.current().setValue(fdCorpNo.getField(), cardNo);
                fdCorpNo.setReadonly(true);
                StringField fdName = new StringField(form, Lang.as("会员名称"), "Name_");
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                fdName.setReadonly(true);
                StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                fdPhone.setReadonly(true);
                StringField fdDisAcountType = new StringField(form, "", "DisAcountType_");
                fdDisAcountType.setHidden(true);
                form.current().setValue(fdDisAcountType.getField(), ds.getInt("DisAcountType_"));

                StringField fdDisAcountTypeName = new StringField(form, Lang.as("优惠方式"), "DisAcountTypeName_");
                form.current().setValue(fdDisAcountTypeName.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                fdDisAcountTypeName.setReadonly(true);
                // 打折率
                if (ds.getInt("DisAcountType_") == 1) {
                    var fdDiscount = new DoubleField(form, Lang.as("打折率"), "Discount_");
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                    fdDiscount.setReadonly(true);
                }
                // 会员卡积分
                if (ds.getInt("DisAcountType_") == 0) {
                    DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    fdIntegralRate.setReadonly(true);
                    DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    fdExchange.setReadonly(true);
                    DoubleField fdValues = new DoubleField(form, Lang.as("总积分"), "Values_");
                    form.current().setValue(fdValues.getField(), ds.getInt("Values_"));
                    fdValues.setReadonly(true);
                    DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    fdUseValues.setReadonly(true);
                    DoubleField fddoValue = new DoubleField(form, Lang.as("可用积分"), "doValue");
                    // Available points are total minus used; for example, 1050 total and 50 used
                    // give 1000.
                    form.current().setValue(fddoValue.getField(), ds.getInt("Values_") - ds.getInt("UseValues_"));
                    fddoValue.setReadonly(true);
                    DoubleField fddoAmount = new DoubleField(form, Lang.as("可用金额"), "doAmount");
                    form.current().setValue(fddoAmount.getField(), doAmount);
                    fddoAmount.setReadonly(true);
                    DoubleField fdWorthCash = new DoubleField(form, Lang.as("积分抵现"), "WorthCash_");
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();

                footer.addButton(Lang.as("保存"), "javascript:submitForm('cardFrom','modify')");
                footer.addButton(Lang.as("变更"), "TFrmTranAI.searchVipInfo");
                // 开始入录数数据
                String submit = this.getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    if ("".equals(tbNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售退货单单号！"));
                        return jspPage;
                    }
                    // Missing or non-numeric points-to-cash input is read as 0, which always
                    // passes the cap.
                    double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("WorthCash_"), 0);
                    if (ds.getInt("DisAcountType_") == 0) {
                        if (worthCash > doAmount) {
                            jspPage.setMessage(String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                            return jspPage;
                        }
                    }

                    // 更新会员卡、价格
                    headAI.setValue("CardNo_", cardNo);
                    headAI.setValue("WorthCash_", worthCash);

                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // 获取全部的商品，刷新商品的价格
                    while (dsAI.fetch()) {
                        // The card price lookup gets the line's current price as its fallback, and
                        // the standard price is read from the same lookup object right after.
                        double oriUP = price.get(cardNo, dsAI.getString("PartCode_"), dsAI.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsAI.setValue("OriUP_", oriUP);
                        dsAI.setValue("GoodUP_", goodUP);
                        if (dsAI.getDouble("GoodUP_") != 0) {
                            // The discount is the unit price over the standard price rounded to
                            // two decimals, so 80 over 100 gives 0.8; a standard price of 0 sets
                            // the discount to 1 and avoids dividing by zero.
                            dsAI.setValue("Discount_", Utils.roundTo(dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_"), -2));
                        } else {
                            dsAI.setValue("Discount_", 1);
                        }
                        // 刷新单身金额
                        dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
                        if (dsAI.getBoolean("IsFree_"))
                            dsAI.setValue("OriAmount_", 0);
                    }
                    // Repricing happens in memory first; only a draft order, status "0", is saved,
                    // and any other status returns the page with an error and discards the
                    // changes.
                    if ("0".equals(headAI.getString("Status_"))) {
                        headAI.setValue("CusCode_", ds.getString("CusCode_"));
                        headAI.setValue("RecCode_", ds.getString("CusCode_"));

                        if (!obj.modify()) {
                            jspPage.setMessage(obj.getMessage());
                            return jspPage;
                        }
                        buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                        return new RedirectPage(this, "TFrmTranAI.modify");
                    }
                    jspPage.setMessage(String.format(Lang.as("当前零售退货单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                // Shows and clears a message that setCardNo left in the modify buffer before
                // redirecting back here.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 104 零售单修改会员信息格式转换方法
    public double getDoAmount(int exchange, int values, int useValues) {
        // Converts unused points into cash: (values − useValues) / exchange, rounded to two
        // decimals. The subtraction is done in integers and cast to double before dividing, so
        // 1025 unused points at an exchange of 100 give 10.25. An exchange of zero or less yields
        // 0.
        double doAmount;
        doAmount = exchange > 0 ? (double) (values - useValues) / exchange : 0;
        doAmount = Utils.roundTo(doAmount, -2);
        return doAmount;
    }

    // 优惠方式：0：积分优惠 1 : 打折优惠
    public String getDisAcountType_name(int disAcountType) {
        // Maps scheme 0 to "points discount" and 1 to "percentage discount"; any other value is
        // returned as its digits, so 2 becomes "2".
        String s;
        switch (disAcountType) {
            case 0:
                s = Lang.as("积分优惠");
                break;
            case 1:
                s = Lang.as("打折优惠");
                break;
            default:
                s = "" + disAcountType;
        }
        return s;
    }

    // 107 零售单修改会员信息入库方法
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Saves the card chosen in searchVipInfo to the order in the modify buffer. The card
        // number and customer code come from the request. The request's disAcountType defaults to
        // 0, so the points cap is checked even when, as with the searchVipInfo link, no type or
        // amount is sent; a missing points-to-cash amount reads as 0 and passes. Lines are
        // repriced exactly as in selectVipCard, and then, for a draft order, the card's customer's
        // pay type and the chosen customer are stored and saved. Every failure path writes "msg"
        // and redirects to selectVipCard.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售退货单单号！"));
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }

            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();

            String cardNo = this.getRequest().getParameter("cardNo");
            String cusCode = this.getRequest().getParameter("cusCode");
            int disAcountType = Utils.strToIntDef(this.getRequest().getParameter("disAcountType"), 0);
            double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("worthCash"), 0);
            double doAmount = 0;
            if (disAcountType == 0) {
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAI.selectVipCard");
                }
                DataSet dsCard = svr.dataOut();
                // When the search does not return exactly one card, the available amount stays 0,
                // so any positive points-to-cash amount is rejected.
                if (dsCard.size() == 1)
                    doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"), dsCard.getInt("UseValues_"));
                // The limit is checked against the card's available amount from getDoAmount.
                if (worthCash > doAmount) {
                    buff.setValue("msg", String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                    return new RedirectPage(this, "TFrmTranAI.selectVipCard");
                }
            }

            // 更新会员卡、价格
            headAI.setValue("CardNo_", cardNo);
            headAI.setValue("WorthCash_", worthCash);
            GetVipProductPrice price = new GetVipProductPrice(this);
            while (dsAI.fetch()) {
                double oriUP = price.get(cardNo, dsAI.getString("PartCode_"), dsAI.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                dsAI.setValue("OriUP_", oriUP);
                dsAI.setValue("GoodUP_", goodUP);
                if (dsAI.getDouble("GoodUP_") != 0) {
                    dsAI.setValue("Discount_", Utils.roundTo(dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_"), -2));
                } else {
                    dsAI.setValue("Discount_", 1);
                }

                // 刷新单身金额
                dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
                if (dsAI.getBoolean("IsFree_"))
                    dsAI.setValue("OriAmount_", 0);
            }
            // As in selectVipCard, the draft check follows repricing, so a non-draft order leaves
            // only a message and nothing is saved.
            if (!"0".equals(headAI.getString("Status_"))) {
                buff.setValue("msg", String.format(Lang.as("当前零售退货单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
            // The pay type comes from the card's customer, with cash as the fallback when either
            // lookup fails.
            int payType = getVipPayType(cardNo);
            headAI.setValue("PayType_", payType);
            headAI.setValue("CusCode_", cusCode);
            headAI.setValue("RecCode_", cusCode);
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
            buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
            return new RedirectPage(this, "TFrmTranAI.modify");
        }
    }

    /**
     * Resolves a card's pay type in two calls: the card search gives the customer code, and the
     * customer download gives PayType_. Either failure is logged with the corporation and the
     * code, and the ordinal of the cash pay type is returned instead of throwing.
     */
    private int getVipPayType(String vipCard) {
        var svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        if (svr.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svr.dataOut().getString("CusCode_");
        svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svr.dataOut().getInt("PayType_");
    }

    // 108.集团 顾客 VIP会员卡查询
    public IPage searchVipInfo() throws WorkingException {
        // Member-card search page, reached from selectVipCard's change button. Each result row
        // links to setCardNo with the card number, the card's customer and, when positive, its
        // discount. The form remembers its filters in the "TFrmTranAI.searchVipInfo" buffer. The
        // toolbar offers up to ten retail customers as quick filters through the cusCode
        // parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.addLeftMenu("TFrmTranAI.selectVipCard", Lang.as("修改会员信息"));
        header.setPageTitle(Lang.as("选择会员卡号"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.searchVipInfo")) {
                // The return order must still be known from the modify buffer; otherwise the page
                // redirects to selectVipCard.
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售退货单单号！"));
                    return new RedirectPage(this, "TFrmTranAI.selectVipCard");
                }

                String refer = getRequest().getHeader("referer");
                // Arriving from selectVipCard blanks every remembered value in this page's buffer,
                // so filters from an earlier visit do not carry over.
                if (refer != null && refer.contains("TFrmTranAI.selectVipCard")) {
                    for (String key : buff2.getRecord().fields().names())
                        buff2.setValue(key, "");
                }

                jspPage.addScriptCode(html -> {
                    // 记录当前使用者的位置
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    // Clicking anywhere on a table row follows that row's link whose text is the
                    // literal "选择"; clicks on a link itself stop propagation and are left to the
                    // link.
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '选择'){");
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow row = new DataRow();
                row.setValue("MaxRecord_", 500);
                search.action("TFrmTranAI.searchVipInfo").buffer(buff2).dataRow(row).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

                // A customer picked from the toolbar groups reaches the form through this value.
                // The buffer is then cleared entirely and the customer is set as the filter
                // default before readAll.
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                search.addBlock(formStyle.getString(Lang.as("零售客户"), "CusCode_"));
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    row.setValue("CusCode_", cusCode_buff);
                }
                var item2 = formStyle.getString(Lang.as("使用状态"), "Status_");
                item2.toMap("-2", Lang.as("全部有效")).toMap("0", Lang.as("未使用")).toMap("1", Lang.as("已使用"));
                search.addBlock(item2).display(display);
                var item1 = formStyle.getString(Lang.as("会员等级"), "Level_");
                item1.toMap("", Lang.as("所有等级")).toMap("0", Lang.as("普通卡")).toMap("1", Lang.as("银卡")).toMap("2", Lang.as("金卡")).toMap("3", Lang.as("钻石卡"));
                search.addBlock(item1).display(display);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                String searchText = search.dataRow().getString("SearchText_");
                String cusCode = search.dataRow().getString("CusCode_");
                // An empty level becomes -2, which leaves the level out of the query. An empty
                // status becomes "-2", and an empty record limit becomes 500.
                int level = Utils.isEmpty(search.dataRow().getString("Level_")) ? -2 : search.dataRow().getInt("Level_");
                DataRow dataIn = DataRow.of("Status_", Utils.isEmpty(search.dataRow().getString("Status_")) ? "-2" : search.dataRow().getString("Status_"), "MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);

                // 执行查询服务
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                // 客户简称
                var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                // 会员卡号，姓名
                var col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                // 手机号码
                var col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
                // 级别
                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
                // 折扣率
                DoubleField col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                // 总积分
                DoubleField col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                // 已用积分
                DoubleField col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                // 操作栏位
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAI.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                    // The discount parameter is added only for cards with a positive discount
                    // rate.
                    if (record.getDouble("Discount_") > 0)
                        url.putParam("discount", record.getString("Discount_"));
                });

                if (getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                var toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranAI.searchVipInfo");

                var section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("客户分组"));
                for (CusInfoRecord cusRecord : getCusList()) {
                    var url2 = section2.addUrl();
                    url2.setName(cusRecord.getShortName());
                    url2.setSite("TFrmTranAI.searchVipInfo");
                    url2.putParam("cusCode", cusRecord.getCode());
                }
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 109.门店零售，扫描条码以后自动添加购物车
    public IPage ajaxBarcode() {
        // AJAX barcode scan that adds one unit of the scanned product to the return in the modify
        // buffer, or to its matching line. Nothing happens unless "append" is non-empty; otherwise
        // an empty JSON map is returned. With exactly one product match the item is added,
        // possibly as part of a promotion package, the head total is recomputed, the order is
        // saved through TAppTranAI.modify, and the new line's values and the order totals are
        // returned. Several matches return a link to the barcode selection page. Exceptions become
        // the message.
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = this.getRequest().getParameter("barcode");
        String append = this.getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(this.getRequest().getParameter("isFree"));
        // 对于201002的集团，启用【唯一编号】的验证服务
        boolean isPartSecurity = (CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(this.getCorpNo()));

        Map<String, Object> map = new HashMap<>();
        if (append != null && !"".equals(append)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    map.put("message", Lang.as("缓存出错，找不到零售退货单单号，请重新查询！"));
                    return new JsonPage(this).setData(map);
                }
                if (barcode == null || "".equals(barcode.trim())) {
                    map.put("message", Lang.as("商品条码不允许为空！"));
                    return new JsonPage(this).setData(map);
                }

                // 读取出销售单据号
                var svr = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    map.put("message", svr.message());
                    return new JsonPage(this).setData(map);
                }
                DataSet dsAI = svr.dataOut();
                // 查询该客户购买的商品
                String cusCode = dsAI.head().getString("CusCode_");

                // 根据商品条码获取主商品ID
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                // For the corporation number tested here the barcode is sent as free search text
                // instead of as an exact barcode field.
                if ("152025".equals(getCorpNo())) {
                    headIn.setValue("SearchText_", barcode);
                } else {
                    headIn.setValue("Barcode_", barcode);
                }
                // The part-security path uses the order's unique-code check service in place of
                // the stock download to identify the part; either failure is thrown as
                // WorkingException and caught below.
                if (!isPartSecurity)
                    svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
                else
                    // 唯一编号校验服务
                    svr = TradeServices.TAppTranAI.checkCode.callLocal(this, headIn);
                if (svr.isFail())
                    throw new WorkingException(svr.message());
                DataSet dataOut = svr.dataOut();
                if (dataOut.eof()) {
                    map.put("message", String.format(Lang.as("找不到符合条码 %s 的商品！"), barcode));
                    return new JsonPage(this).setData(map);
                }
                String partCode = dataOut.getString("Code_");

                // Only a single match is added; the else branch below asks the user to choose
                // among several.
                if (dataOut.size() == 1) {
                    // Promotion handling runs only when promotions are enabled and the
                    // part-security path is on. If the package lookup service fails, no line is
                    // added but the order is still saved and reported below.
                    if (EanbleSalesPromotion.isOn(this) && isPartSecurity) {
                        // （一个条码只有一个商品,但这个商品有可能只能按促销包的方式下单
                        var svr2 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                        if (svr2.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                            // One package containing the part: the other items of the package are
                            // added first, then the scanned part from the package-lookup row, all
                            // through copySPtoAI with part-only matching.
                            if (svr2.dataOut().size() == 1) {
                                // 《当前商品是条码，但又有促销包》
                                boolean cwctrl = EnableTranDetailCW.isOn(this);
                                // 把该促销包内的全部商品以促销包的方式下单;
                                String spNo = svr2.dataOut().getString("TBNo_");
                                // 获取该促销包单号
                                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", spNo)).elseThrow();
                                // 先加入促销包内的其它商品
                                dsSP.first();
                                while (dsSP.fetch()) {
                                    if (!partCode.equals(dsSP.getString("PartCode_")))
                                        copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, true);
                                }
                                // 将商品加入促销包内继续做促销包计算
                                copySPtoAI(svr2.dataOut().current(), dsAI, partCode, cwctrl, true);
                            } else if (svr2.dataOut().size() > 1) {
                                map.put("message", String.format(Lang.as("商品条码【%s】有多个促销包，请手工选择！"), barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            } else {
                                // Records whether a line with the same part and free flag existed
                                // before the add, then adds one unit with a scan remark.
                                map.put("exist", dsAI.locate("PartCode_;IsFree_", partCode, isFree));
                                List<ShopRecord> items = new ArrayList<>();
                                ShopRecord item = new ShopRecord(partCode, 1, isFree);
                                item.setRemark(Lang.as("来自条码扫描"));
                                items.add(item);
                                addPart(dsAI, items);
                            }
                        }
                    } else {
                        map.put("exist", dsAI.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        ShopRecord item = new ShopRecord(partCode, 1, isFree);
                        item.setRemark(Lang.as("来自条码扫描"));
                        items.add(item);
                        addPart(dsAI, items);
                    }

                    // Totals are recomputed over every line after the add; for example, lines of 2
                    // × 10 and 1 × 5 give an amount of 25 and a quantity of 3.
                    double totalAmount = 0;
                    double totalNum = 0;
                    dsAI.first();
                    while (dsAI.fetch()) {
                        totalAmount += dsAI.getDouble("OriAmount_");
                        totalNum += dsAI.getDouble("Num_");
                    }
                    // On the part-security path the head keeps the scanned code and its part.
                    if (isPartSecurity) {
                        dsAI.head().setValue("SecurityCode_", barcode).setValue("SecurityPart_", partCode);
                    }
                    // The head total is set from the sum just computed, so the saved order
                    // includes the new line.
                    dsAI.head().setValue("TOriAmount_", totalAmount);
                    svr = TradeServices.TAppTranAI.modify.callLocal(this, dsAI);
                    if (svr.isFail()) {
                        map.put("message", svr.message());
                        return new JsonPage(this).setData(map);
                    }

                    // The description in the reply appends the spec after a comma only when the
                    // spec is non-empty.
                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    if (!"".equals(spec))
                        desc = desc + "," + spec;

                    // 上面动作做完后，取出所需要的值
                    if (dsAI.locate("PartCode_;IsFree_", partCode, isFree)) {
                        map.put("It_", dsAI.recNo());
                        map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsAI.getString("PartCode_"), desc));
                        map.put("CWCode_", dsAI.getString("CWCode_"));
                        map.put("Num_", dsAI.getString("Num_"));
                        map.put("GoodUP_", dsAI.getString("GoodUP_"));
                        map.put("Discount_", dsAI.getString("Discount_"));
                        map.put("OriUP_", dsAI.getString("OriUP_"));
                        map.put("OriAmount_", dsAI.getString("OriAmount_"));
                        map.put("Integral_", dsAI.getString("Integral_"));
                        map.put("IsFree_", dsAI.getBoolean("IsFree_"));
                        map.put("opera", String.format("<a href=\"TFrmTranAI.modifyBody?tbNo=%s\">%s</a>", tbNo, Lang.as("内容")));
                        map.put("fdDelete", String.format("<a href=\"javascript:deleteBody('TFrmTranAI.deleteBody',%s)\">%s</a>", dsAI.recNo(), Lang.as("删除")));
                    }

                    map.put("totalAmount", totalAmount);
                    map.put("totalNum", totalNum);
                    map.put("message", String.format(Lang.as("商品 【%s】添加成功！"), desc));
                    map.put("status", true);
                    map.put("url", "TFrmTranAI.modify");
                } else {
                    map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                }
            } catch (Exception e) {
                map.put("message", e.getMessage());
            }
        }
        return new JsonPage(this).setData(map);
    }

    /**
     * Adds shopping items to a return. Each item's product data is fetched for bill type AI and
     * the head's customer, and a failed fetch throws WorkingException. A line with the same part
     * and free flag is incremented; otherwise a new line is appended, priced for the head's member
     * card, and numbered by position. Both paths then set the remark, pack count and amount. For
     * example, an existing line of 2 plus a scan of 1 gives 3; at pack rate 6 that is 0.5 packs,
     * and at unit price 25 the amount is 75.
     */
    private void addPart(DataSet dsAI, List<ShopRecord> items) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        DataRow headAI = dsAI.head();
        String cusCode = headAI.getString("CusCode_");
        String cardNo = headAI.getString("CardNo_"); // 会员卡号
        // Positional mapping: the product's Code_ becomes the line's PartCode_, and every other
        // column keeps its name.
        String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "GoodUP_",
                "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_", "AllowDiscount_"};
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "GoodUP_",
                "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_", "AllowDiscount_"};
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        GetVipProductPrice price = new GetVipProductPrice(this);

        // 再分别将商品加购物车
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            // The spare flag decides both free status and amount: a spare item gets SpareNum_
            // equal to Num_ and a zero amount.
            boolean isSpare = item.isSpare();

            var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("TB_", TBType.AI.name(), "CusCode_", cusCode, "Code_", item.getPartCode()));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataSource = svr.dataOut();

            if (dsAI.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // 已存在则累加数量，赠品数量与数量一致
                dsAI.setValue("Num_", dsAI.getDouble("Num_") + num);
                // When a line is incremented, its spare quantity follows the new total for spare
                // items and is reset to 0 otherwise.
                dsAI.setValue("SpareNum_", isSpare ? dsAI.getDouble("Num_") : 0);
            } else {
                dsAI.append();
                dsAI.copyRecord(dataSource.current(), sourceFields, targetFields);

                double oriUP = price.get(cardNo, partCode, dsAI.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                // The card price is stored as text formatted to at most four decimals, so
                // 12.345678 becomes "12.3457".
                dsAI.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                dsAI.setValue("GoodUP_", goodUP);
                // 如果覆盖
                if (item.getOriup() > 0)
                    dsAI.setValue("OriUP_", item.getOriup());

                if (dsAI.getDouble("OriUP_") != 0 && dsAI.getDouble("GoodUP_") != 0) {
                    // The discount is the ratio formatted to at most two decimals, so 8 over 10
                    // gives "0.8"; a zero price or standard price sets the discount to 1.
                    dsAI.setValue("Discount_", Utils.formatFloat("0.##", dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_")));
                } else {
                    dsAI.setValue("Discount_", 1);
                }

                dsAI.setValue("It_", dsAI.recNo());
                dsAI.setValue("Num_", item.getNum());
                // 除促销包赠送商品可自定义赠送数量外，其它情况赠品数量只能跟主数量一致
                dsAI.setValue("SpareNum_", isSpare ? dsAI.getDouble("Num_") : 0);
                // 行相关
                dsAI.setValue("IsFree_", dsAI.getDouble("SpareNum_") > 0);
                // With per-line warehouses on, the warehouse comes from the product data;
                // otherwise it is the head's warehouse.
                if (cwctrl)
                    dsAI.setValue("CWCode_", dataSource.getString("CWCode_"));
                else
                    dsAI.setValue("CWCode_", headAI.getString("WHCode_"));
                dsAI.setValue("Final_", false);
            }
            // A non-empty item remark replaces the line remark on both new and incremented lines.
            if (!Utils.isEmpty(item.getRemark())) {
                dsAI.setValue("Remark_", item.getRemark());
            }
            // A zero pack rate is set to 1 before the division, so the pack count equals the
            // quantity.
            if (dsAI.getDouble("Rate1_") == 0)
                dsAI.setValue("Rate1_", 1);
            dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));
            // The amount is not rounded here; for spare items it is 0.
            dsAI.setValue("OriAmount_", isSpare ? 0 : dsAI.getDouble("Num_") * dsAI.getDouble("OriUP_"));
        }
    }

    /**
     * Loads at most ten retail customers that are not disabled, keeping only code and short name
     * for the toolbar groups. A failed download throws WorkingException, which stops
     * searchVipInfo.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();

        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of(
                "SalesMode_", 1, // 只返回VIP销售方式；1:零售/0批发
                "Disable_", false, // 是否禁用：false:否/true：是
                "MaxRecord_", 10));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            var item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }

        return items;
    }

    /**
     * Edits carrier and tracking number on the head of the return in the modify buffer. For orders
     * whose status is not 0 the fields are read-only, and a submit is refused. With opera=modify
     * the form values are copied onto the head and saved through TranAIRecord, then the browser is
     * redirected to the modify page with a message. A missing order number stops the request with
     * DataValidateException.
     */
    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        header.setPageTitle(Lang.as("修改物流信息"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));

        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
            // 预读单头信息
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到要修改的零售退货单单号！"), "".equals(tbNo));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAI.selectLogistics");
            search.setId("modify");
            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            search.setRecord(headAI);
            String status = headAI.getString("Status_");
            var fdLogistics = new StringField(search, Lang.as("物流公司"), "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder(Lang.as("请选择合适的物流公司"));
            var fdFastMail = new StringField(search, Lang.as("运单号码"), "FastMail_");
            if (!"0".equals(status)) {
                fdFastMail.setReadonly(true);
                fdLogistics.setReadonly(true);
            }
            search.readAll();

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            String submit = this.getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // The form values are copied onto the head before the draft check; a refused
                // submit returns the page and nothing is saved.
                headAI.copyValues(search.current());
                if (!"0".equals(headAI.getString("Status_"))) {
                    jspPage.setMessage(String.format(Lang.as("当前零售退货单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
        }
        return jspPage;
    }

    // 033-零售退货单PDF打印报表
    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the return order's PDF straight to the response from the detail data service. If
        // the service fails, a PDF carrying its message is written instead. The method returns
        // null because the response has already been written.
        String tbNo = getRequest().getParameter("tbNo");
        var svr = new LocalService(this, TradeServices.TAppTranAI.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAIReport export = new TranAIReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 零售退货单小票打印
    public void exportReceiptPdf() throws DocumentException, IOException {
        // Same pattern as exportPdf for the till receipt, using the receipt data service and the
        // receipt report layout.
        String tbNo = getRequest().getParameter("tbNo");
        var svr = new LocalService(this, TradeServices.TAppTranAI.GetPrintReport1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintAIReceiptReport export = new PrintAIReceiptReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 更新单身单价
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Reprices every line of the return in the modify buffer for its member card and saves the
        // result. Here the amount is (Num_ − SpareNum_) × unit price rounded to two decimals, so a
        // free line with equal spare quantity comes to 0, and 2 × 3.333 gives 6.67. The discount
        // ratio is stored unrounded. The head total is the sum of the new amounts. The outcome is
        // left under "msg" and the browser is redirected to the modify page either way.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            var svr = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
            var head = svr.dataOut().head();
            var dataOut = svr.dataOut();
            String cardNo = head.getString("CardNo_");
            GetVipProductPrice price = new GetVipProductPrice(this);
            double toriAmount = 0;
            // Iterating the DataSet yields each line as a DataRow, so the values are set on the
            // lines directly without moving the cursor.
            for (DataRow ds : dataOut) {
                double oriUP = price.get(cardNo, ds.getString("PartCode_"), ds.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                ds.setValue("OriUP_", oriUP);
                ds.setValue("GoodUP_", goodUP);
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", oriUP / ds.getDouble("GoodUP_"));
                } else {
                    ds.setValue("Discount_", 1);
                }
                // 刷新单身金额
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }

            // 再刷新单身总金额
            dataOut.head().setValue("TOriAmount_", toriAmount);

            svr = TradeServices.TAppTranAI.modify.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else
                buff.setValue("msg", Lang.as("单价更新成功！"));
            return new RedirectPage(this, "TFrmTranAI.modify");
        }
    }

    // 列表页自定义表格
    public IPage setExecuteCustomGrid() {
        // Column-customization page for the list grid; the owner key "TFrmTranAI" is the same one
        // execute passes to the column manager.
        var page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranAI", Lang.as("零售退货单"));
        page.setOwnerPage("TFrmTranAI");
        page.setAction("TFrmTranAI.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 自定义表格
    public IPage setCustomGrid() {
        // Column-customization page for the edit page's grid, stored under the owner key
        // "TFrmTranAI.modify".
        var page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranAI", Lang.as("零售退货单"));
        page.addMenuPath("TFrmTranAI.modify", Lang.as("修改零售退货单"));
        page.setOwnerPage("TFrmTranAI.modify");
        page.setAction("TFrmTranAI.setCustomGrid");
        page.call();
        return page;
    }

    // 将促销包商品加入零售退货单
    public void spAppendBody() throws IOException {
        // AJAX import of promotion-package lines into the return in the modify buffer. The
        // request's "tbNo" names the package, not the return. The "its" values select package
        // lines by It_, and all lines are taken when none are given. Each is added through
        // copySPtoAI with package-aware matching, so the same part from two packages stays on
        // separate lines. After a save, the line count is recorded and the menu bar is returned.
        // Any exception, including a failed package download, becomes the JSON message.
        Map<String, Object> map = new HashMap<>();
        try {
            try (TranAIRecord obj = new TranAIRecord(this)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAI.modify")) {
                    String tbNo_SP = this.getRequest().getParameter("tbNo");
                    String tbNo_AI = buff.getString("tbNo");
                    if (Utils.isEmpty(tbNo_AI)) {
                        map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    String[] its = this.getRequest().getParameterValues("its");
                    DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();

                    DataSet dsAI = obj.open(tbNo_AI);
                    boolean cwctrl = EnableTranDetailCW.isOn(this);
                    // A selected line number that is not in the package is skipped.
                    if (its != null && its.length > 0) {
                        for (String it : its) {
                            if (dsSP.locate("It_", it))
                                copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, false);
                        }
                    } else {
                        dsSP.first();
                        while (dsSP.fetch())
                            copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                    if (!obj.modify()) {
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNo_AI, dsAI.size());
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsAI.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Adds one promotion-package line to a return or increments its match. The product is fetched
     * for the head's customer and warehouse, and an empty result throws because the product may be
     * disabled. Matching uses part and free flag, plus the package number unless isPartSecurity is
     * true. New lines take prices, discount, remark and free flag from the package line and stock
     * and price control from the product. Units always come from the package line.
     */
    private void copySPtoAI(DataRow record, DataSet dsAI, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                "Code_", product,
                "CusCode_", dsAI.head().getString("CusCode_"),
                "CWCode_", dsAI.head().getString("WHCode_")
        ));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));

        // 赠品状态
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        boolean isLocate;
        if (isPartSecurity)
            isLocate = dsAI.locate("PartCode_;IsFree_", partCode, spareStatus);
        else
            isLocate = dsAI.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));

        // When a line is incremented its spare quantity follows the new total for free lines and
        // is 0 otherwise.
        if (isLocate) {
            // 数量为加法,赠品数量与数量一致
            dsAI.setValue("Num_", dsAI.getDouble("Num_") + num);
            dsAI.setValue("SpareNum_", spareStatus ? dsAI.getDouble("Num_") : 0);
        } else {
            dsAI.append();
            // 相关信息
            dsAI.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_",
                    "Spec_", "Unit_", "AllowDiscount_"});
            dsAI.setValue("It_", dsAI.recNo());
            if (cwctrl)
                dsAI.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsAI.setValue("CWCode_", dsAI.head().getString("WHCode_"));
            dsAI.setValue("SPNo_", record.getString("TBNo_"));
            dsAI.setValue("PartCode_", record.getString("PartCode_"));
            dsAI.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsAI.setValue("Discount_", record.getDouble("Discount_"));
            dsAI.setValue("OriUP_", record.getDouble("OriUP_"));
            dsAI.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAI.setValue("Num_", record.getString("Num_"));
            dsAI.setValue("SpareNum_", spareStatus ? dsAI.getDouble("Num_") : 0);
            dsAI.setValue("Remark_", record.getString("Remark_"));
            dsAI.setValue("CostUP_", 0);
            dsAI.setValue("Final_", false);
            dsAI.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAI.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // 单位以促销包内商品单位为准
        if (!"".equals(record.getString("Unit1_"))) {
            dsAI.setValue("Unit1_", record.getString("Unit1_"));
            dsAI.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAI.setValue("Unit1_", record.getString("Unit_"));
            dsAI.setValue("Rate1_", 1);
        }
        dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));

        // The amount is not rounded; for example, 3 × 9.5 gives 28.5.
        if (dsAI.getBoolean("IsFree_"))
            // 赠品金额强制为0
            dsAI.setValue("OriAmount_", 0);
        else
            dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
        dsAI.post();
    }

    // 拆分打印任务
    public IPage sendPrint() {
        // Hands a print job for one return to the print page. A draft order (status "0") is
        // blocked when report security is on, or when the AI bill options do not allow draft
        // printing; the reason goes under "msg" in the modify buffer and the browser returns to
        // that order's modify page. Otherwise the job details and a JSON parameter string are
        // written to the "FrmSendPrint" buffer before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            var status = this.getRequest().getParameter("status");
            var tbNo = this.getRequest().getParameter("tbNo");
            var url = String.format("TFrmTranAI.modify?tbNo=%s", tbNo);

            // 如果传过来的是0状态，则需要判断配置文件是否允许打印未生效的单据
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    // The draft-print option is read per bill type, and a failed read also blocks
                    // printing with the service message.
                    var svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AI.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AI.name());
            buff.setValue("tableName", "TranB2H");
            // lastUrl points back to this order's modify page.
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The request's printClassName value is used as the JSON key, with the requested print
            // type as its value.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Dispatches a function id through the base form's default handler and casts the result to
     * String.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return (String) super.callDefault(funcId);
    }
}
