/*
 * Serves the purchase-return ticket (type BG) pages: a filtered list, creating a ticket once a
 * supplier is picked, editing and deleting body lines, and importing lines from lot stock, from
 * purchase receipts (AB) or from an AG ticket. It also covers repricing, printing, exports and
 * per-line security codes. Per-user MemoryBuffer entries keyed by page name carry state between
 * calls; the "TFrmTranBG.modify" entry holds the current tbNo and cwCode plus a msg slot that
 * actions fill before redirecting. Edits go through TranBGRecord (open, change the DataSet, then
 * modify or append) or through the TAppTranBG services.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.forms.export.TranBGOutReport;
import com.sytenix.ord.forms.export.TranBGReport;
import com.sytenix.ord.services.TranAGRecord;
import com.sytenix.stock.forms.TFrmTranBR;
import com.sytenix.stock.forms.lotNo.LotNo_BG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.other.BatchGetPDPrice;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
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
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so instance fields such as
 * currencyRate belong to one form object. The permission key is the same one execute passes to
 * PassportRecord to decide whether export links appear.
 */
@Webform(module = "TPur", name = "进货退回单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
public class TFrmTranBG extends CustomForm implements ShoppingForm {
    /**
     * Injected by Spring. It supplies the corporation's default currency and formats amounts for a
     * ticket currency in every branch taken when the multi-currency menu (FrmCurrencyRate) is
     * enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the ticket list: a search form whose values persist in the user's "TFrmTranBG"
     * buffer, then a phone card layout or a desktop grid of the rows returned by
     * TAppTranBG.search, then a toolbar with links, export queues and totals. A msg left in that
     * buffer by another action, such as appendHead after a failed append, is shown once here and
     * then cleared.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进货退回单"));

        // The passport is read only later, for isOutput, which decides whether the two export
        // links are added to the toolbar.
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        ReportOptions report = new ReportOptions(this);
        UIFooter footer = jspPage.getFooter();
        // The add button leads to append, which starts the supplier-selection flow for a new
        // ticket.
        footer.addButton(Lang.as("增加单据"), "TFrmTranBG.append");

        // The buffer stays open for the whole page build: the search form reads and stores its
        // remembered filter values there, and the final msg check reads the same entry.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // These are the defaults until the request supplies values: today for both date
            // bounds, a TBNo_ pattern of BG*, Status_ -2 and at most 500 rows. readAll further
            // down replaces them with any submitted fields.
            var dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());   // 默认当天数据
            dataRow.setValue("TBNo_", "BG*");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmTranBG");
            // Phones get a template whose optional blocks are hidden by default. Other clients
            // switch those blocks to selectable display and use a separate _pc template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString(Lang.as("退货单号"), "TBNo_"), "MaxRecord_"));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()))
                    .display(display);
            // The creator filter is offered only when the user option to see all records is on.
            // Without it the search input has no AppUser_ block to fill.
            var showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }

            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            // readAll takes request values when the submit field is present. The resulting
            // dataRow, defaults included, is the exact input of TAppTranBG.search below.
            search.readAll(getRequest(), "submit");

            // A failed search returns the page with only the search form and the service message.
            // No list, toolbar or totals are built in that case.
            ServiceSign svr = TradeServices.TAppTranBG.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Amounts are shown unless the user's price-visibility option is upHide. Tax and print
            // count stay visible either way.
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            // The phone branch renders cards with VuiChunk and the other branch renders a
            // DataGrid. Both are bound to the same dataOut, and the totals and toolbar after the
            // branch are shared.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The URL supplier runs for each card while rendering, so dataOut's current row
                // supplies the ticket number put into the modify page's tbNo parameter.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("供应商"), "SupName")
                        .url("_blank", () -> {
                            var url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }));
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowNumber(Lang.as("税金"), "Tax_"));
                block1.slot1(chunkStyle.getRowNumber(Lang.as("印数"), "PrintTimes_"));
                var block32 = new VuiBlock2101(chunk);
                block32.slot0(chunkStyle.getRowString(Lang.as("退货日期"), "TBDate_"));
                if (showInUP)
                    block32.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "TOriAmount_"));
            } else {
                // The grid is created inside the page content and bound to dataOut. The field
                // objects constructed after it attach themselves to the grid, which is why several
                // variables are never read.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var col0 = new ItField(grid);
                var col1 = new TBNoField(grid, Lang.as("退货单号"), "TBNo_", "Status_");
                col1.setShortName("");
                // Each number links to the modify page. A ToBill_ state of 抛转中 adds a second link
                // to the same page, with a toBill parameter holding the numeric state. 异常单据
                // instead adds a link to the failed-task list, filtered by this ticket number and
                // opened in a named window.
                col1.createText((data, html) -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", data.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", url.getUrl(), data.getString("TBNo_"));
                    if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", data.getInt("ToBill_") + "");
                        html.print("<a href=\"%s\">(%s)</a>", url.getUrl(), Lang.as("抛转中"));
                    } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", data.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(%s)</a>", url.getUrl(), "FrmTaskFailedList",
                                Lang.as("抛转失败"));
                    }
                });

                var col2 = new DateField(grid, Lang.as("退货日期"), "TBDate_");
                var col3 = new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName");

                // The amount column exists only when prices are visible. Creating the field is
                // what adds it to the grid; the variable itself is not used afterwards.
                if (showInUP) {
                    var col4 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                }
                var col5 = new DoubleField(grid, Lang.as("税金"), "Tax_", 3);
                var col19 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);

                var col17 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                var col18 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                // This is the second grid line for each record: an empty spacer cell followed by
                // the remark. The before-output hook hides the line for records whose Remark_ is
                // empty, so rows without remarks take up a single line.
                var line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_");
                List<AbstractField> items = new ArrayList<>();
                items.add(col17);
                items.add(col18);
                // 获取并加载表格自定义数据
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Saved column settings for the "TFrmTranBG" grid key are applied here, and
                // setExecuteCustomGrid edits the same key. The update-time and manage-number
                // columns are the list handed to the manager, and the last argument is true only
                // when the search returned rows.
                gcm.loadFromMongo("TFrmTranBG", items, grid.dataSet().size() > 0);
                // 备注
                grid.setBeforeOutput(line1 -> {
                    if (line1.getFields().toString().contains("Remark_")) {
                        line1.setVisible(!("".equals(line1.dataSet().getString("Remark_"))));
                    }
                });
                // The remark cell spans every master column except the first. For example, a
                // master line of 9 fields gives a span of 8, so the spacer and remark together
                // line up with the row above.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // The totals add up every row the service returned, even when the amount column is
            // hidden. They are displayed only when showInUP is true.
            double sumTOriAmount = 0;
            double sumTax = 0;
            for (dataOut.first(); dataOut.fetch(); ) {
                sumTOriAmount += dataOut.getDouble("TOriAmount_");
                sumTax += dataOut.getDouble("Tax_");
            }

            // The toolbar carries page help, a link to the goods-receipt list and, on non-phone
            // clients, the grid-settings page for this list.
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBG");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("进货单")).setSite("TFrmTranAB");
            if (!this.getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBG.setExecuteCustomGrid");
            }
            // Export links appear only with output permission. Each carries the search service id
            // and its export key, so the export actions can refer back to this search.
            if (ps.isOutput()) {
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                var url1 = section.addUrl();
                url1.setName(Lang.as("导出所有进货退回单清单")).setSite("TFrmTranBG.exportList");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                var url = section.addUrl();
                url.setName(Lang.as("导出所有进货退回单明细")).setSite("TFrmTranBG.batchExportDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            if (showInUP) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("总金额")).setValue(sumTOriAmount);
                new StrongItem(section2).setName(Lang.as("总税金")).setValue(sumTax);
            }

            // 有消息时才显示
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once. Clearing it in the buffer stops it from appearing again
            // on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出所有退货单清单
    public IPage exportList() throws WorkingException {
        // Hands the list export to ExportExcelQueue, keyed on the list page and this action's
        // name.
        return new ExportExcelQueue(this).export("TFrmTranBG", "TFrmTranBG.exportList");
    }

    /**
     * Uses the same queue for a single ticket's detail, keyed on the modify page.
     * batchExportDetail names this action as the detail export it queues.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBG.modify", "TFrmTranBG.exportDetail");
    }

    // 导出所有退货单明细
    public Object batchExportDetail() throws WorkingException {
        // Detail export for all listed tickets. The queue is given TAppTranBG.download as its
        // download service and exportDetail as the action, starting from the list page key.
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranBG.download)
                .export("TFrmTranBG", "TFrmTranBG.exportDetail");
    }

    /**
     * Opens a ticket for editing. With ticket=1, the tbNo ticket is first copied through
     * TicketFactory; a copy failure only sets the page message and editing still opens. The page
     * is built by the TFrmTranBG_modify_document bean, which receives this form, the page and the
     * three TAppTranBG service names for download, modify and status change.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));

        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                var tbNo = getRequest().getParameter("tbNo");
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBG.copyTicket", TBType.BG.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // The document bean is obtained per request and gets its owner and page before execute.
        // Its setters must run first, because execute uses the service names they provide.
        TFrmTranBG_modify_document modify = Application.getBean(this, TFrmTranBG_modify_document.class);
        modify.setOwner(this);
        modify.setJspPage(jspPage);
        modify.setServiceDownload("TAppTranBG.download");
        modify.setServiceModify("TAppTranBG.modify");
        modify.setServiceUpdateStatus("TAppTranBG.update_status");
        return modify.execute();
    }

    // 批号
    public IPage selectLotNo() {
        // status must be an integer string. A missing or non-numeric value makes parseInt throw
        // before LotNo_BG is reached.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BG.class).selectLotNo(this, tbNo, status);
    }

    // 选择已存在的批号商品入库
    public IPage importLotNo() {
        // Lists lot-numbered stock so it can be added to the current ticket. The ticket's tbNo and
        // warehouse come from the modify buffer. Selected rows are posted as form2 to
        // importLotNo_BG, which reads the ticket number from the opera request parameter.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        header.setPageTitle(Lang.as("增加批号商品"));
        // Two buffers are used: this page's own entry for its search values and msg, and the
        // modify page's entry, which is read only for the current ticket and warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = buffM.getString("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"), String.format("javascript:submitForm('form2','%s','TFrmTranBG.importLotNo_BG');", tbNo));

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });

                DataRow dataRow = new DataRow();
                dataRow.setValue("cwCode", cwCode);
                dataRow.setValue("tbNo", tbNo);
                // cwCode and CWCode_ both take the modify buffer's warehouse, so the lot search
                // starts from that warehouse. form2 also carries it as a hidden CWCode_ field.
                dataRow.setValue("CWCode_", cwCode);

                var search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.strict(false);
                search.dataRow(dataRow);
                search.action("TFrmTranBG.importLotNo");
                // The template id is built from TFrmTranBR's simple name followed directly by
                // importLotNo_search, not from this class's name.
                search.templateId(TFrmTranBR.class.getSimpleName() + "importLotNo_search");
                var style = search.defaultStyle();
                search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true));
                search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(style.getString(Lang.as("批号搜索"), "LotNo_"));
                search.addBlock(style.getString(Lang.as("品牌搜索"), "Brand_"));

                // The grade filter, and the grade and cause columns further down, exist only when
                // that customer plugin is enabled. Its blank option stands for all grades.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(style.getString(Lang.as("等级"), "Reject_")
                            .toMap("", Lang.as("所有等级"))
                            .toMap("1", Lang.as("合格"))
                            .toMap("2", Lang.as("让步接收"))
                            .toMap("3", Lang.as("不合格"))
                            .toMap("4", Lang.as("废品")));
                }

                search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                        .dialog("showProductClassDialog").readonly(true));
                search.addBlock(style.getBoolean(Lang.as("批号库存不等于零"), "Stock"));
                search.addBlock(style.getSubmitButton());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The same SvrLotNo.importLotNo service lists matching lots here. importLotNo_BG
                // calls it again for each selected item to fetch that lot's data.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);

                // Phones get checkbox cards and other clients get a grid with a checkbox column.
                // Both write the same tbNos values into form2.
                if (this.getClient().isPhone()) {
                    var chunk = new VuiChunk(form2);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    var block1 = new VuiBlock2101(chunk);
                    // Each selection value is partCode`lotNo`cwCode. importLotNo_BG splits it on
                    // the backtick and reads the three parts in that order.
                    block1.slot0(chunkStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s`%s",
                            dataOut.getString("PartCode_"), dataOut.getString("LotNo_"), cwCode)));
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString(Lang.as("品牌"), "Brand_"));
                    block2.slot1(chunkStyle.getString(Lang.as("商品编号"), "PartCode_"));
                    block2.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle.getString(Lang.as("批号"), "LotNo_"));
                    block3.slot1(chunkStyle.getString(Lang.as("批号库存"), "Stock"));
                    block3.ratio(1, 2);   // 宽度比1:2
                } else {
                    DataGrid grid = jspPage.createGrid(form2, dataOut);
                    CustomField col0 = new CustomField(grid, Lang.as("选择"), 1);
                    col0.setShortName("");
                    col0.setAlign("center");
                    col0.createText(((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                                record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                    }));
                    var col0_1 = new ItField(grid);
                    var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                    var col2 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                    var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    var col5 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                    var col6 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        StringField col7 = null;
                        OperaField opera = null;
                        AbstractGridLine dipFields = null;

                        col7 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                        col7.setAlign("center");
                        // Reject_ codes 1 to 4 print the same labels as the grade filter options.
                        // Any other value prints a blank.
                        col7.createText(((record, html) -> {
                            int reject = record.getInt("Reject_");
                            switch (reject) {
                                case 1:
                                    html.print(Lang.as("合格"));
                                    break;
                                case 2:
                                    html.print(Lang.as("让步接收"));
                                    break;
                                case 3:
                                    html.print(Lang.as("不合格"));
                                    break;
                                case 4:
                                    html.print(Lang.as("废品"));
                                    break;
                                default:
                                    html.print(" ");
                                    break;
                            }
                        }));

                        opera = new OperaField(grid);
                        opera.setField("opera2").setValue(Lang.as("展开"));
                        opera.setName(Lang.as("异常原因")).setShortName("");
                        opera.createUrl((record, url) -> {
                            // The link calls displaySwitchID with an id built from the record
                            // number; for example, record 3 gives tr3_1.
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });

                        dipFields = grid.getLine(1);
                        new StringField(dipFields, "", "blank");
                        new StringField(dipFields, Lang.as("异常原因"), "Cause_");

                        grid.setBeforeOutput(line -> {
                            if (line.getFields().toString().contains("Cause_")) {
                                line.setVisible(!"".equals(line.dataSet().getString("Cause_")));
                            }
                        });

                        // The cause cell spans all master columns but one, matching the remark
                        // layout in execute. Lines with an empty Cause_ are hidden by the hook
                        // above.
                        dipFields.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 执行已存在的批号商品导入
    public IPage importLotNo_BG() throws IOException, WorkingException, PartNotFindException, SupNotFindException, DataValidateException {
        // Adds the checked lots to ticket tbNo. Each lot is fetched again. A line with the same
        // part and lot gets its quantity raised by one; otherwise a new line of quantity one is
        // built from the lot data and priced from the supplier's quotes. The ticket is then saved
        // once, and every exit redirects back to the lot list with a message in its buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.importLotNo")) {
            TranBGRecord obj = new TranBGRecord(this);
            StringBuilder msg = new StringBuilder();
            String[] items = getRequest().getParameterValues("tbNos");
            // The ticket number arrives in the opera parameter that the import button submits. The
            // ticket is then opened with TranBGRecord so its head and lines can be edited in
            // memory.
            String tbNo = getRequest().getParameter("opera");
            DataSet dataBG = obj.open(tbNo);
            DataRow headBG = dataBG.head();
            DataRow dataIn = new DataRow();
            // The quote helper is created for the ticket's supplier. Each part is prepared inside
            // the loop just before its price is read.
            GetSupProductPrice price = new GetSupProductPrice(this, headBG.getString("SupCode_"));
            String currency = headBG.getString("Currency_");
            // These options are read once per request and steer all lines: per-line warehouse, box
            // pricing, and whether amounts follow the ticket currency.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // A null or empty selection skips all work and redirects with a prompt to tick items
            // first.
            if (items != null && items.length != 0) {
                for (String item : items) {
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    String cwCode = arr[2];

                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    // A failed lot lookup ends the import at once. Lines prepared for earlier
                    // items are not saved, because obj.modify has not yet run.
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo)
                                .put("cwCode", cwCode);
                    }
                    DataSet dataSet = svr.dataOut();

                    price.prepare(partCode);
                    // Matching on both part and lot lets the same part appear on several lines,
                    // each with a different lot.
                    if (!dataBG.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        dataBG.append();
                        // Fields are copied by position between the two arrays. For example, the
                        // lot row's Code_ becomes PartCode_ and its InUP_ becomes OriUP_, which is
                        // the last price fallback below. The copied Remark_ is then cleared.
                        dataBG.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Remark_", "Rate1_", "InUP_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "Remark_", "Rate1_", "OriUP_"});
                        dataBG.setValue("Remark_", "");
                        dataBG.setValue("Num_", 1);
                        dataBG.setValue("LotNo_", lotNo);

                        // When the currency differs from the default one, only the supplier's
                        // quote in that currency is used. A zero quote reports the part and removes
                        // the appended line.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                            if (oriUP == 0.0) {
                                msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                        dataBG.getString("Desc_") + "," + dataBG.getString("Spec_"), partCode, currency) + "<br/>");
                                dataBG.delete();
                                continue;
                            }
                            dataBG.setValue("GoodUP_", oriUP);
                            dataBG.setValue("OriUP_", oriUP);
                            dataBG.setValue("Discount_", 1);
                            // The box price falls back to unit price times package size; for
                            // example, 2.5 per unit with Rate1_ 12 gives 30.
                            dataBG.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, dataBG.getDouble("Num_"), dataBG.getString("Unit1_"))
                                    .orElse(oriUP * dataBG.getDouble("Rate1_")));
                        } else {
                            // In the default currency, the price comes from a quantity quote, then
                            // the base price, and finally the OriUP_ copied from the lot data.
                            dataBG.setValue("OriUP_", price.of(partCode).orGetCDPrice(dataBG.getDouble("Num_"))
                                    .orGetBasePrice().orElse(dataBG.getDouble("OriUP_")));
                            dataBG.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(dataBG.getDouble("Num_"), dataBG.getString("Unit1_"))
                                    .orElse(dataBG.getDouble("OriUP_") * dataBG.getDouble("Rate1_")));
                        }
                        // It_ takes the record number of the new line after append, so on a ticket
                        // of 4 lines the new one gets 5.
                        dataBG.setValue("It_", dataBG.recNo());
                        dataBG.setValue("SpareNum_", 0);

                        // With per-line warehouses on, the line keeps the warehouse from the
                        // selection value. Otherwise it uses the ticket head's warehouse.
                        if (cwctrl) {
                            dataBG.setValue("CWCode_", cwCode);
                        } else {
                            dataBG.setValue("CWCode_", headBG.getString("WHCode_"));
                        }
                        // Discount is OriUP_ divided by GoodUP_, rounded to two decimals; for
                        // example, 8 / 10 gives 0.8. If either value is zero, the discount is set
                        // to 1, which also avoids dividing by zero.
                        if (dataBG.getDouble("OriUP_") == 0 || dataBG.getDouble("GoodUP_") == 0) {
                            dataBG.setValue("Discount_", 1);
                        } else {
                            //折数=价格/标准价
                            dataBG.setValue("Discount_", Utils.roundTo(dataBG.getDouble("OriUP_") / dataBG.getDouble("GoodUP_"), -2));
                        }
                    } else {
                        // A repeated lot only adds one to the quantity. Price and discount stay as
                        // they were, while Num1_ and the amounts are recalculated below in both
                        // cases.
                        dataBG.setValue("Num_", dataBG.getDouble("Num_") + 1);
                    }
                    // Package count is quantity divided by package size; for example, 24 / 12 = 2.
                    // With Rate1_ zero, the quantity itself is used.
                    dataBG.setValue("Num1_", dataBG.getDouble("Rate1_") != 0 ? dataBG.getDouble("Num_")
                            / dataBG.getDouble("Rate1_") : dataBG.getDouble("Num_"));

                    // With multi-currency on, amounts are formatted for the ticket currency.
                    // Otherwise OriAmount_ is the raw product and only the box amount is rounded
                    // to two decimals. Box amounts are written only when multi-unit quoting is on.
                    if (isOrderMenu) {
                        dataBG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataBG.getDouble("OriUP_") * dataBG.getDouble("Num_")));
                        if (multiQuote)
                            dataBG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataBG.getDouble("BoxOriUP_") * dataBG.getDouble("Num1_")));
                    } else {
                        dataBG.setValue("OriAmount_", dataBG.getDouble("OriUP_") * dataBG.getDouble("Num_"));
                        if (multiQuote)
                            dataBG.setValue("BoxOriAmount_", Utils.roundTo(dataBG.getDouble("BoxOriUP_") * dataBG.getDouble("Num1_"), -2));
                    }
                }

                // All lines are saved in one call. On failure the save message replaces any other
                // message, and the head warehouse is passed back as cwCode.
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", headBG.getString("WHCode_"));
                }
                // Lines skipped for a missing currency quote are reported. The other lines were
                // already saved by modify above.
                if (msg.length() > 0) {
                    buff.setValue("msg", msg.toString());
                } else {
                    buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                }
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // Updates the shopping record for this ticket with its current line count.
                shop.write(TBType.BG, tbNo, dataBG.size());
                return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headBG.getString("WHCode_"));
            } else {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headBG.getString("WHCode_"));
            }
        }
    }

    /**
     * Writes the ticket PDF to the response from getDetailData1 data. When that service fails,
     * ExportPdf writes the service message instead.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport export = new TranBGReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Follows the same pattern for the stock-out report, using TAppStockCW.GetReportData3 and
     * TranBGOutReport.
     */
    public void exportOutPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData3.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGOutReport export = new TranBGOutReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Saves edits posted as JSON in the data parameter. The stored ticket is downloaded and the
     * posted head values are copied over its head. Each posted line is matched by It_ and receives
     * only the whitelisted fields, then prices are rounded and amounts recomputed. The result is
     * written to the response body as a ResultMessage.
     */
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty ticket number returns a message before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return;
            }

            // The stored ticket is the base of the save, so lines that are not posted keep their
            // saved values and are sent back unchanged.
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Currency is read before the posted head is copied in, so amounts use the stored
            // ticket currency even if the post carries a different one.
            String currency = dataOut.head().getString("Currency_");

            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            var oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BG);

            // Only these line fields are taken from the post; anything else on a posted line, such
            // as GoodUP_ or PartCode_, is ignored. CWCode_ is added below, and only when per-line
            // warehouses are on.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Remark_", "IsFree_", "BoxOriUP_", "LotNo_", "RDCode_"))
                defs.add(code);
            for (dataSet.first(); dataSet.fetch(); ) {
                // Validation stops the whole save at the first bad line. Nothing changes on the
                // server, because modify has not been called.
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }
                // A posted It_ with no matching stored line stops the save with its number in the
                // message.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // Unit and box prices are rounded to the BG price precision; for example, with 4
                // decimals 1.234567 becomes 1.2346.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
                if (dataOut.getBoolean("IsFree_")) {
                    // 赠品数量=数量
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    //赠品为 0
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    // When that customer plugin is enabled, OriAmount_ is left as copied from the
                    // post instead of being recomputed. The box amount is still recomputed when
                    // multi-unit quoting is on.
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        if (multiQuote)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                    } else {
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            // Without multi-currency the amount is rounded to two decimals; for
                            // example, 3 × 1.2346 = 3.7038 becomes 3.70.
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote)
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }
            // The whole ticket, including lines that were not posted, is sent to
            // TAppTranBG.modify.
            ServiceSign svr = TradeServices.TAppTranBG.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            // 把仓别传递到 buffer 中
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));

            this.getResponse().getWriter().print(rm);
        }
    }

    /**
     * Deletes the lines whose It_ values are posted as it, saves the ticket and answers with a
     * ResultMessage. It returns null because the response has already been written.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord obj = new TranBGRecord(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            // The ticket number comes from the modify buffer, not the request, so this acts on
            // whichever ticket that page last stored.
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dsBG = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Numbers that match no line are skipped without a message.
                    if (dsBG.locate("It_", it)) {
                        // 启用防伪码时，同步变更该明细的防伪码记录
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            // With security codes enabled, each line's codes go through
                            // changeSecurityIt before the line is removed. A failure throws, and
                            // the ticket is left unsaved.
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BG.name()))
                                    .isOkElseThrow();
                        }
                        dsBG.delete();
                    }
                }
            }

            // Only the final save decides the reply. Success sets the result flag; a failure
            // returns TranBGRecord's message.
            ResultMessage rm = new ResultMessage();
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * A single-line editor built on BuildModifyRecord with the download and modify services. Which
     * price fields exist, and whether they can be edited, follows the price-visibility option:
     * upHide leaves them out, upReadWrite makes them editable, and any other value shows them
     * read-only.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));
        header.addLeftMenu("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        header.setPageTitle(Lang.as("修改进货退回单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // The BG price precision is read once and passed to the page script, as saveData uses it
        // when rounding.
        var oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BG);

        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranBG_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Package size, standard price and price precision are handed to the page
                    // script for the oninput handlers named on the fields below. page_main
                    // receives the line's status.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                if (isOrderMenu) {
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);

                    // Point1_ holds the ticket currency's decimal places from CurrencyHeadEntity,
                    // or 0 when the currency is not found.
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }
                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);

                if (showInUP != UserPriceControlEnum.upHide)
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                new DoubleField(search, Lang.as("数量"), "Num_").setAutofocus(true)
                        .setOninput("Num_oninput()").setOnclick("this.select()");

                // Package count can be typed only when package-number input is enabled.
                new DoubleField(search, Lang.as("件数"), "Num1_")
                        .setOninput("Num1_oninput()").setOnclick("this.select()")
                        .setReadonly(!showNum1);
                if (showInUP != UserPriceControlEnum.upHide)
                    new DoubleField(search, Lang.as("单价"), "OriUP_")
                            .setOninput("OriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);

                if (showInUP != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()").setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }

                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }

                if (multiQuote) {
                    StringField fdUnit1 = new StringField(search, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(search, Lang.as("包装单价"), "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, Lang.as("包装金额"), "BoxOriAmount_").setReadonly(true);
                    // Box fields are created even when prices are hidden and are then hidden,
                    // whereas the other price fields are not created at all under upHide.
                    if (showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                // The warehouse can be changed only through the part-stock dialog, because the
                // field itself is read-only.
                new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                // 采购线关联的字段
                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("采购单序"), "PurIt_").setReadonly(true);

                new StringField(search, Lang.as("供应商出货单号"), "SupBCNo_").setReadonly(true);
                new StringField(search, Lang.as("供应商出货单序"), "SupBCIt_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before posting, the head Amount_ becomes the sum of every line's OriAmount_; for
                // example, lines of 10, 20.5 and -0.5 give 30.
                double TOriAmount = 0.0;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranBG.modifyBody");
            }

        }.build(jspPage, this, //
                "TFrmTranBG" //
                , "TAppTranBG.download" //
                , "TAppTranBG.modify" //
        );
    }

    /**
     * Performs the same line deletion as deleteBody, but writes the result into the modify
     * buffer's msg and redirects to the modify page.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord obj = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dsBG = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBG.locate("It_", it)) {
                        // 启用防伪码时，同步变更该明细的防伪码记录
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BG.name()))
                                    .isOkElseThrow();
                        }
                        dsBG.delete();
                    }
                }
            }

            if (obj.modify())
                buff.setValue("msg", Lang.as("删除成功！"));
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBG.modify");
    }

    /**
     * 增加进货退回入口
     */
    public IPage append() {
        // Starts a new ticket. The user's default inbound warehouse is stored in the appendHead
        // buffer, and the supplier picker is set to return to appendHead, which reads the chosen
        // supplier from that buffer's code value.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmTranBG.appendHead");
            buff.setValue("proirPage", "TFrmTranBG");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates the ticket head for the picked supplier and redirects to its modify page. The
     * warehouse is the user's stored default or, when that is blank, the corporation default. Tax
     * rate and short name come from the supplier record, which must exist.
     */
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG")) {
            String supCode = jspPage.getValue(buff, "code");
            // 选择当前登录用户的默认仓别，不然就取库存档默认仓别
            String localWH = jspPage.getValue(buff, "localWH");
            // 成本所属编号
            String corpCode = jspPage.getValue(buff, "corpCode");
            // Whitespace-only warehouse values count as blank here.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 查询供应商资料
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            String supName = supInfo.getShortName_();
            DataRow head = new DataRow();
            head.setValue("SupName_", supName);
            head.setValue("WHCode_", whCode);
            head.setValue("RecCode_", supCode);
            head.setValue("PayType_", 1);
            head.setValue("TaxRate_", supInfo.getTaxRate_());
            // With multi-currency on, the supplier's currency is used; otherwise the default
            // currency is. The exchange rate is that currency's newest rate, or 1.0 when no
            // currency record exists.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 启用多币别时取供应商币别
                head.setValue("Currency_", supInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("CostCorpNo_", corpCode);
            head.setValue("Tax_", 0);
            head.setValue("RecName_", supName);
            head.setValue("SupCode_", supCode);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CashAmount_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("Final_", false);
            head.setValue("IsReturn_", false);
            ServiceSign svr = TradeServices.TAppTranBG.append.callLocal(this, head);
            // A failed append puts the message in the list page's buffer, where execute shows it
            // once.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBG");
            }
            DataSet dsTBPO = svr.dataOut();
            String tbNo = dsTBPO.head().getString("TBNo_");
            // The new ticket number from the service output becomes the tbNo of the modify page
            // URL.
            return new RedirectPage(this, "TFrmTranBG.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Product picker for the ticket, filtered by the supplier and warehouse found in the picker's
     * owner-page buffer. Prices are hidden under upHide.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBG.selectProduct");
        ReportOptions report = new ReportOptions(this);
        if (report.getShowInUP() == UserPriceControlEnum.upHide)
            gather.setShowPrice(false);
        // The buffer key is built the same way MemoryBuffer builds it, so this RedisRecord reads
        // the supCode and cwCode values stored for the owner page.
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Shopping callback that adds cart items to the ticket in the modify buffer. Each item is
        // looked up with SelectProduct and either merged into a line of the same part or appended
        // and priced. If a lookup fails or any item lacks a quote in the ticket currency, nothing
        // is saved. Exceptions are caught and reported through sh.
        TranBGRecord obj = new TranBGRecord(this);
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG.modify")) {
                String tbNo = buff.getString("tbNo");

                DataSet ds = obj.open(tbNo);
                // 主单仓别
                String cwCode = ds.head().getString("WHCode_");
                String supCode = ds.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String currency = ds.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                StringBuilder msg = new StringBuilder();
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // Quotes for every cart part are prepared before the loop reads any of them.
                items.forEach(item -> price.prepare(item.getPartCode()));

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataOut = svr.dataOut();
                    // Matching here is by part only, so a part already on the ticket gets its
                    // quantity increased while its price and discount stay unchanged.
                    if (ds.locate("PartCode_", item.getPartCode())) {
                        ds.setValue("Num_", ds.getDouble("Num_") + item.getNum());
                    } else {
                        ds.append();
                        ds.copyRecord(dataOut.current(), new String[0]);

                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                            if (oriUP == 0.0) {
                                msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                        ds.getString("Desc_") + "," + ds.getString("Spec_"), partCode, currency) + "<br/>");
                                // The appended line stays in ds, but the non-empty msg makes the
                                // method return before append, so it is never saved.
                                continue;
                            }
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                            ds.setValue("Discount_", 1);
                            ds.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, item.getNum(), ds.getString("Unit1_"))
                                    .orElse(oriUP * ds.getDouble("Rate1_")));
                        } else {
                            ds.setValue("OriUP_", price.of(partCode).orGetCDPrice(item.getNum()).orGetBasePrice()
                                    .orElse(ds.getDouble("OriUP_")));
                            ds.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(item.getNum(), ds.getString("Unit1_"))
                                    .orElse(ds.getDouble("OriUP_") * ds.getDouble("Rate1_")));
                        }

                        // A positive price from the cart replaces the looked-up one, and the
                        // discount below is computed from it.
                        if (item.getOriup() > 0) {
                            ds.setValue("OriUP_", item.getOriup());
                        }
                        if (ds.getDouble("OriUP_") == 0 || ds.getDouble("GoodUP_") == 0) {
                            ds.setValue("Discount_", 1);
                        } else {
                            //折数=价格/标准价
                            ds.setValue("Discount_", Utils.roundTo(ds.getDouble("OriUP_") / ds.getDouble("GoodUP_"), -2));
                        }
                        ds.setValue("It_", ds.recNo());

                        if (cwctrl) {
                            ds.setValue("CWCode_", dataOut.getString("CWCode_"));
                        } else {
                            // 主单仓别
                            ds.setValue("CWCode_", ds.head().getString("WHCode_"));
                        }
                        // The quantity is set after pricing, so the quote lookups above use
                        // item.getNum() directly.
                        ds.setValue("Num_", item.getNum());
                        ds.setValue("TBNo_", tbNo);
                        ds.setValue("Final_", false);
                        ds.setValue("SpareNum_", 0);
                        ds.setValue("PartCode_", svr.dataOut().getString("Code_"));
                    }
                    // A non-empty cart remark overwrites the line remark, on new and merged lines
                    // alike.
                    if (!Utils.isEmpty(item.getRemark())) {
                        ds.setValue("Remark_", item.getRemark());
                    }
                    // Package count and amounts are recomputed for merged lines too, from the new
                    // total quantity; for example, 10 + 14 = 24 units at Rate1_ 12 gives 2
                    // packages.
                    ds.setValue("Num1_", ds.getDouble("Rate1_") != 0 ? ds.getDouble("Num_") / ds.getDouble("Rate1_")
                            : ds.getDouble("Num_"));
                    if (isOrderMenu) {
                        ds.setValue("OriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("OriUP_") * ds.getDouble("Num_")));
                        if (multiQuote)
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("OriAmount_", ds.getDouble("OriUP_") * ds.getDouble("Num_"));
                        if (multiQuote)
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
                // 无价格时自动返回
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg.toString());
                    return;
                }
                // obj.append saves the ticket. The shopping record then receives the new line
                // count.
                if (!obj.append()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(Lang.as("添加成功！"));
                sh.setNum(ds.size());
                sh.setResult(true);

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BG, tbNo, ds.size());
            }
        } catch (Exception e) {
            // Any exception, including those from TranBGRecord or the services, becomes a message,
            // and sh's result is not set.
            sh.addMessage(e.getMessage());
        }
    }

    //额外用于明细退回界面的添加按钮
    public void ABDetailAppendBody() throws IOException {
        // Adds chosen purchase-receipt (AB) lines to the ticket in the modify buffer and answers
        // with JSON: msg, and on success also num and a rebuilt menu. Each product value is
        // tbNo`It`partCode, as written by selectABToBG. Same-order violations, duplicates and
        // currency mismatches are all reported, and any of them stops the save.
        TranBGRecord obj = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            Map<String, Object> map = new HashMap<>();
            String tbNo_BG = buff.getString("tbNo");
            DataSet dsBG = obj.open(tbNo_BG);

            DataRow headBG = dsBG.head();
            // The head is marked with appendAB before the lines are added and the ticket is saved
            // with obj.append.
            headBG.setValue("appendAB", true);
            String supCode = dsBG.head().getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBG.head().getString("Currency_");
            StringBuilder msg = new StringBuilder();

            String[] products = getRequest().getParameterValues("products");
            // An empty selection answers at once with a message.
            if (Utils.isEmpty(products)) {
                map.put("msg", Lang.as("没有选择明细记录！"));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            String oldTbNoDA = "";
            for (String item : products) {
                String tbNoAB = item.split("`")[0];
                String tbNoAB_It = item.split("`")[1];
                String partCode = item.split("`")[2];
                // Each product is looked up for the ticket's supplier. A failed lookup answers at
                // once, and lines appended for earlier products are not saved.
                ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this,
                        DataRow.of("SupCode_", supCode, "TBNo_", tbNoAB, "It_", tbNoAB_It, "PartCode_", partCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet ds2 = svr.dataOut();

                // For the two listed corporation numbers, all products must come from one purchase
                // order. A product is refused when its PurNo_ differs from the previous product's,
                // or when dsBG is not at eof and its non-empty PurNo_ is not found among the
                // ticket lines. The refusal returns before anything is saved.
                if (("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) && (!"".equals(oldTbNoDA) && !oldTbNoDA.equals(ds2.getString("PurNo_")) || (!dsBG.eof()
                        && !"".equals(ds2.getString("PurNo_")) && !dsBG.locate("PurNo_", ds2.getString("PurNo_"))))) {
                    map.put("msg", Lang.as("只允许添加同一进货单内容！"));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                while (ds2.fetch()) {
                    // A line with the same part, purchase order and order line is already on the
                    // ticket. Its message is added to map msg, and the remaining lines continue.
                    if (dsBG.locate("PartCode_;PurNo_;PurIt_", ds2.getString("PartCode_"), ds2.getString("PurNo_"), ds2.getString("PurIt_"))) {
                        if (map.get("msg") == null) {
                            map.put("msg", String.format(Lang.as("料号 %s 已经存在，不允许重复。"), ds2.getString("PartCode_")) + "<br/>");
                        } else {
                            map.put("msg", String.format(map.get("msg") + Lang.as("料号 %s 已经存在，不允许重复。"), ds2.getString("PartCode_")) + "<br/>");
                        }
                        continue;
                    }

                    // 进货单币别与当前单币别不同不允许导入
                    if (isOrderMenu && !currency.equals(ds2.getString("Currency_"))) {
                        msg.append(String.format(Lang.as("进货单 %s 序 %s 对应币别与当前退回单币别不一致，不允许导入！"), tbNoAB, tbNoAB_It) + "<br/>");
                        continue;
                    }

                    dsBG.append();
                    // All fields of the receipt line are copied. LotNoABNo_ then records the
                    // receipt number the line came from.
                    dsBG.copyRecord(ds2.current(), new String[]{});

                    // For those two corporations, the receipt's manage number goes to both the
                    // line remark and the head. For the third listed number, the head RecCode_
                    // comes from the receipt.
                    if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) {
                        dsBG.setValue("Remark_", ds2.getString("ManageNo_"));
                        dsBG.head().setValue("ManageNo_", ds2.getString("ManageNo_"));
                    }

                    if ("184022".equals(this.getCorpNo())) {
                        dsBG.head().setValue("RecCode_", ds2.getString("RecCode_")); //发货单位
                    }

                    dsBG.setValue("LotNoABNo_", tbNoAB); //进货单单号
                }

                // oldTbNoDA keeps the last product's PurNo_ for the same-order rule on the next
                // product.
                oldTbNoDA = ds2.getString("PurNo_");
            }

            // Currency mismatches are answered before duplicates, and either kind stops the save.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            if (map.get("msg") != null) {
                map.put("msg", map.get("msg"));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            if (!obj.append()) {
                map.put("msg", obj.getMessage());
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BG, tbNo_BG, dsBG.size());

            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsBG.size());
            // The rebuilt menu bar is returned in the JSON alongside the new line count.
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            this.getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    //此界面用于进货退回单导入明细
    public IPage selectABToBG() {
        // Search page for purchase-receipt lines of the ticket's supplier, by default within the
        // current month. Ticked rows are sent through shop_addTBNo with types AB and BG. Their
        // values use the tbNo`It`partCode form that ABDetailAppendBody splits.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));
        header.addLeftMenu("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        header.setPageTitle(Lang.as("从进货单添加明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.AB.name(), TBType.BG.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进货退回单从进货单导入"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.selectABToBG")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranBG.selectABToBG").buffer(buff1).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectABToBG_search");
                var formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                        .getString(Lang.as("商品搜索"), "searchText").autofocus(true)));

                //取得供应商编号
                String supCode = jspPage.getValue(buff2, "supCode");
                //取得供应商名称
                var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // The supplier's short name is looked up from a batch of supplier records, with
                // the code itself as the default. It is also written to this page's buffer.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("出货供应商"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff1.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // Month defaults are set after the blocks are added and before readAll, so posted
                // dates replace them.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());    //当月的第一天
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());   //当月的最后一天
                search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_AB"));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                String tbNo_AB = search.dataRow().getString("tbNo_AB");
                String dateFrom = search.dataRow().getString("TBDate_From");
                String dateTo = search.dataRow().getString("TBDate_To");
                jspPage.put("supCode", supCode);
                // Exactly one empty date bound gives differing lengths, such as 10 and 0, and
                // stops the search with a prompt. Both given, or both empty, passes.
                if (dateFrom.length() != dateTo.length()) {
                    jspPage.setMessage(Lang.as("请输入起始日期或截止日期！"));
                    return jspPage;
                }
                // Only non-empty filters go into the service input; supplier and search text are
                // always sent.
                DataRow head = new DataRow();
                if (!"".equals(dateFrom)) {
                    head.setValue("TBDate_From", dateFrom);
                }
                if (!"".equals(dateTo)) {
                    head.setValue("TBDate_To", dateTo);
                }
                if (!"".equals(tbNo_AB)) {
                    head.setValue("TBNo_", tbNo_AB);
                }
                head.setValue("SupCode_", supCode);
                head.setValue("SearchText_", search.dataRow().getString("searchText"));
                ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                ReportOptions report = new ReportOptions(this);

                if (getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s`%s`%s",
                            dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"))));
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle2.getCustomString(Lang.as("进货单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    block2.slot1(chunkStyle.getString(Lang.as("单序"), "It_"));
                    block2.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    var block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                    if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                        block3.slot1(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                        block3.slot2(chunkStyle.getNumber(Lang.as("折数"), "Discount_"));
                        var block4 = new VuiBlock2201(chunk);
                        block4.slot0(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                        block4.slot1(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                        block4.ratio(1, 2); // 宽度比1:2

                        // For the listed corporation number, the shipping unit name is shown.
                        // Without prices it takes the second slot of the quantity block.
                        if ("184022".equals(this.getCorpNo())) {
                            var block9 = new VuiBlock1101(chunk);
                            block9.slot0(chunkStyle.getRowString(Lang.as("发货单位"), "RecName_"));
                        }
                    } else if ("184022".equals(this.getCorpNo())) {
                        block3.slot1(chunkStyle.getRowString(Lang.as("发货单位"), "RecName_"));
                        block3.ratio(1, 2, 0); // 宽度比1:2
                    }

                    var block5 = new VuiBlock3201(chunk);
                    block5.slot0(chunkStyle2.getCustomString(Lang.as("采购单号"), "PurNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_")));
                    block5.slot1(chunkStyle.getString(Lang.as("采购单管理编号"), "BManageNo"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // The checkbox column writes the same backtick-joined value as the phone
                    // cards. The footer's check-all targets this chkPartCode name.
                    var checkbox = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                    checkbox.setField("selectField");
                    checkbox.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                                record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                    });

                    var col1 = new ItField(grid);
                    var col0 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_");
                    var col0_1 = new TBLinkField(grid, Lang.as("采购单号"), "PurNo_");
                    var col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    col2.setAlign("center");

                    var col1_2 = new StringField(grid, Lang.as("采购单管理编号"), "BManageNo", 5);

                    if ("184022".equals(this.getCorpNo())) {
                        var col_181022 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                    }

                    var col5 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                    var col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col6.setShortName("");
                    var col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    var col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                    if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                        var col9 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                        var col10 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
                        var col11 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                        var col12 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                    }
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col5);
                    // 获取并加载表格自定义数据
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The product-code column is passed to the column manager, which applies the
                    // settings saved under the selectABToBG key that setCustomGridByAB edits.
                    gcm.loadFromMongo("TFrmTranBG.selectABToBG", items, true);
                }
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBG.setCustomGridByAB");
                }
            }

            return jspPage;
        }
    }

    /**
     * 临时优惠
     */
    public IPage tempPreferential() throws DataValidateException {
        // Adds a one-off discount line to the ticket in the modify buffer. It needs the
        // coupon-input user option and a successful InputCoupon check for product {03}, and the
        // form is only displayed until opera is posted. On submit, the amount and reason are
        // checked, the coupon is recorded, a negative line is appended and the ticket is saved
        // with modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));
        header.addLeftMenu("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            //检查是否启用了临时优惠权限
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());

            search.setAction("TFrmTranBG.tempPreferential");
            search.setId("append");
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws DataValidateException with the message when no ticket number is
            // buffered.
            DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBG = svr.dataOut();
            DataRow record = svr.dataOut().head();
            search.setRecord(record);

            svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            new DoubleField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, Lang.as("优惠减扣"), "preferentialAmount");
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();
            // Unparseable input falls back to 0.0 and is then rejected in the same way as zero.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0.0);
            String submit = getRequest().getParameter("opera");
            // Without opera the request is only a display, so the page returns before any
            // validation.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if (amount == 0.0) {
                jspPage.setMessage(Lang.as("请输入正确的金额！"));
                return jspPage;
            }

            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填写优惠原因！"));
                return jspPage;
            }

            //临时优惠登记
            svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            // The coupon is recorded with the reason before the ticket is changed. If the later
            // modify fails, the coupon record has already been made.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // The new line has quantity 1 and every price field set to minus the amount; for
            // example, 0.5 gives -0.5 for GoodUP_, OriUP_ and OriAmount_.
            dsBG.append();
            dsBG.setValue("It_", dsBG.recNo());
            dsBG.setValue("PartCode_", "{03}");
            dsBG.setValue("Desc_", Lang.as("减：优惠金额"));
            dsBG.setValue("Spec_", "");
            dsBG.setValue("Unit_", Lang.as("元"));
            dsBG.setValue("Num_", 1);
            dsBG.setValue("SpareNum_", 0);
            dsBG.setValue("LastUP_", 0);
            dsBG.setValue("GoodUP_", -amount);
            dsBG.setValue("Discount_", 1);
            dsBG.setValue("OriUP_", -amount);
            dsBG.setValue("OriAmount_", -amount);
            dsBG.setValue("UPControl_", -3);
            dsBG.setValue("Remark_", subject);
            dsBG.setValue("CWCode_", dsBG.head().getString("WHCode_"));
            dsBG.setValue("Rate1_", 1);
            dsBG.setValue("Num1_", 1);
            dsBG.setValue("Final_", false);

            // The head OriAmount_ becomes the sum over all lines including the new one; for
            // example, lines of 100 and 20 with a 0.5 discount give 119.5.
            SumRecord sum = new SumRecord(dsBG);
            sum.addField("OriAmount_").run();

            // 重新汇总上层
            dsBG.head().copyValues(record);
            dsBG.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));

            svr = TradeServices.TAppTranBG.modify.callLocal(this, dsBG);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            return new RedirectPage(this, "TFrmTranBG.modify");
        }
    }

    // 复制 AG 单据明细到进货退回单
    public IPage pasteAGDetailToBody() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // Copies the lines of AG ticket copyTBNo into the current return ticket. Parts already on
        // the ticket are listed in msg, and in a foreign currency, parts without a supplier quote
        // are listed in msg2. Any message means nothing is saved and the user returns to the
        // modify page with it, msg2 taking precedence. TranAGRecord is closed by the try block.
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord objBG = new TranBGRecord(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify");
             TranAGRecord objAG = new TranAGRecord(this)) {
            String copyTBNo = getRequest().getParameter("copyTBNo");
            String tbNo_BG = jspPage.getValue(buff, "tbNo");
            DataSet dsCopy = objAG.open(copyTBNo);
            DataSet dsBG = objBG.open(tbNo_BG);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBG.head().getString("Currency_");
            String supCode = dsBG.head().getString("SupCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Quotes for every AG part are prepared before the loop reads any of them.
            dsCopy.forEach(row -> price.prepare(row.getString("PartCode_")));

            StringBuilder msg = new StringBuilder();
            StringBuilder msg2 = new StringBuilder();
            for (dsCopy.first(); dsCopy.fetch(); ) {
                // Matching is by part only, so a part on the ticket under another lot or order
                // still counts as already present.
                if (dsBG.locate("PartCode_", dsCopy.getString("PartCode_"))) {
                    String descSpec = dsCopy.getString("Desc_");
                    if (!"".equals(dsCopy.getString("Spec_"))) {
                        descSpec = descSpec + "," + dsCopy.getString("Spec_");
                    }
                    msg.append(String.format(Lang.as("品名规格【%s】已经存在于本单据中"), descSpec) + "<br/>");
                } else {
                    dsBG.append();
                    // All fields of the AG line are copied. In the default currency its prices
                    // stay exactly as on the AG ticket; in a foreign currency its Num_ is used for
                    // the quote lookup.
                    dsBG.copyRecord(dsCopy.current(), new String[]{});

                    // 非本位币时取对应币别的报价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(dsBG.getString("PartCode_"))
                                .orGetCDPrice(currency, dsBG.getDouble("Num_")).get();
                        if (oriUP == 0.0) {
                            msg2.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                    dsBG.getString("Desc_") + "," + dsBG.getString("Spec_"),
                                    dsBG.getString("PartCode_"), currency) + "<br/>");
                            continue;
                        }
                        dsBG.setValue("GoodUP_", oriUP);
                        dsBG.setValue("OriUP_", oriUP);
                        dsBG.setValue("Discount_", 1);
                    }
                }
            }

            // 无价格时自动返回
            if (!"".equals(msg2.toString())) {
                buff.setValue("msg", msg2.toString());
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            if (!"".equals(msg.toString())) {
                buff.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            // The save runs only when both message lists are empty.
            if (!objBG.modify()) {
                buff.setValue("msg", objBG.getMessage());
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            buff.setValue("msg", Lang.as("添加成功！"));
            // On success, the CopyAGToBG_Record value in the modify buffer is set to null.
            buff.setValue("CopyAGToBG_Record", null);
        }
        return new RedirectPage(this, "TFrmTranBG.modify");
    }

    /**
     * Reprices the ticket in the modify buffer from current supplier quotes, saves it with modify
     * and reports the result through the buffer msg. Lines with a PurNo_ keep their prices, but
     * every line has its discount and amount recomputed.
     */
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            ServiceSign svr = TradeServices.TAppTranBG.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBG.modify");
            }
            DataRow head = svr.dataOut().head();
            DataSet dataOut = svr.dataOut();

            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            var price = new GetSupProductPrice(this, supCode);
            // Both price helpers are prepared with every part before any lookup.
            var batcGetPDPrice = new BatchGetPDPrice(this, supCode);
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
                batcGetPDPrice.prepare(row.getString("PartCode_"));
            });

            for (dataOut.first(); dataOut.fetch(); ) {
                String partCode = dataOut.getString("PartCode_");
                double oriUP = dataOut.getDouble("OriUP_");

                // 采购单导入的料品单价不在这里修改
                if ("".equals(dataOut.getString("PurNo_"))) {
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = price.of(partCode).orGetCDPrice(currency, dataOut.getDouble("Num_")).get();
                        // In a foreign currency, a missing quote (0) leaves the old price, and the
                        // discount and amount below use that old price.
                        if (oriUP != 0.0) {
                            dataOut.setValue("OriUP_", oriUP);
                            dataOut.setValue("GoodUP_", oriUP);
                        } else {
                            oriUP = dataOut.getDouble("OriUP_");
                        }
                        // In a foreign currency the box price is taken from the quote with get()
                        // and no fallback, unlike the default-currency branch.
                        if (multiQuote)
                            dataOut.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, dataOut.getDouble("Num_"), dataOut.getString("Unit1_")).get());
                    } else {
                        // In the default currency, the price comes from a quantity quote, then the
                        // base price, otherwise the line's own OriUP_. GoodUP_ is replaced by the
                        // supplier's good price.
                        oriUP = price.of(partCode).orGetCDPrice(dataOut.getDouble("Num_")).orGetBasePrice()
                                .orElse(dataOut.getDouble("OriUP_"));
                        dataOut.setValue("OriUP_", oriUP);
                        dataOut.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        if (multiQuote)
                            dataOut.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(dataOut.getDouble("Num_"), dataOut.getString("Unit1_"))
                                    .orGetBasePrice().orElse(dataOut.getDouble("BoxOriUP_")));
                    }
                }
                // For lines that were not repriced, oriUP is still the stored OriUP_ read at the
                // top of the loop.
                if (oriUP == 0 || dataOut.getDouble("GoodUP_") == 0) {
                    dataOut.setValue("Discount_", 1);
                } else {
                    //折数=价格/标准价
                    dataOut.setValue("Discount_", Utils.roundTo(oriUP / dataOut.getDouble("GoodUP_"), -2));
                }

                // Free units are left out of the amount: Num_ 10, SpareNum_ 2 and price 3.456 give
                // 8 × 3.456 = 27.648, rounded to 27.65 without multi-currency.
                double num = dataOut.getDouble("Num_");
                double spareNum = dataOut.getDouble("SpareNum_");
                // 金额
                double oriAmount;
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                dataOut.setValue("OriAmount_", oriAmount);
            }

            // The whole ticket is saved in one call, so a failure leaves every stored price
            // unchanged.
            svr = TradeServices.TAppTranBG.modify.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranBG.modify");
        }
    }

    /**
     * Column settings page for the list grid. Its owner page, TFrmTranBG, is the key that execute
     * loads through GridColumnsManager.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranBG", Lang.as("进货退回单"));
        page.setOwnerPage("TFrmTranBG");
        page.setAction("TFrmTranBG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * The same settings page, for the grid owned by TFrmTranBG.modify.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranBG", Lang.as("进货退回单"));
        page.addMenuPath("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        page.setOwnerPage("TFrmTranBG.modify");
        page.setAction("TFrmTranBG.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Settings for the receipt-line picker grid, owned by TFrmTranBG.selectABToBG, which that page
     * loads.
     */
    public IPage setCustomGridByAB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranBG", Lang.as("进货退回单"));
        page.addMenuPath("TFrmTranBG.modify", Lang.as("修改进货退回单"));
        page.addMenuPath("TFrmTranBG.selectABToBG", Lang.as("从进货单添加"));
        page.setOwnerPage("TFrmTranBG.selectABToBG");
        page.setAction("TFrmTranBG.setCustomGridByAB");
        page.call();
        return page;
    }

    /**
     * Prepares the FrmSendPrint buffer and redirects there. A draft (status 0) may be printed only
     * when report security is off and TAppTBOptions allows draft printing for BG; otherwise the
     * modify page gets a message. The request's service, key, printClassName, type and class
     * values go into a JSON params string.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBG.modify?tbNo=%s", tbNo);
            // 未生效时不允许输出
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        this.getUserCode(), "TFrmTranBG.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.BG.name());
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
            }
            // 设置返回页面
            buff.setValue("command", "printFile");
            // The print page receives the ticket, the print class, the BG type, the table name and
            // a return URL to this ticket's modify page.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));

            buff.setValue("tb", TBType.BG.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("进货退回单内容"));

            // 设置传递参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The key of this entry is the printClassName value itself, mapped to the requested
            // type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 进货退回单防伪码扫描
     */
    public IPage securityCode() {
        // Scan page for one ticket line. Ticket, line, part and warehouse come from the
        // securityCode buffer and are resubmitted as hidden fields to securityGoods. The page
        // lists codes already bound to the line and offers a delete link per code and a button to
        // pick codes. It plays a warning or success sound once when securityGoods or
        // deleteSecurityBG has left the matching flag.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        // 操作按钮
        var footer = jspPage.getFooter();
        // 使用帮助
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.securityCode")) {
            // 引用防伪码脚本
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            // num selects the mode passed to page_init: 1 scans and -1 removes.
            String num = jspPage.getValue(buff, "num"); // 1: 扫描 -1: 退回
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", num);

                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranBG.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            // 获取传递过来的退回单号/单序/商品代码/仓别
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            // 以隐藏栏位提交
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // 条码防伪
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // The last scanned code is put back into the field from the buffer.
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");
            // Status 1 locks the code field and the mode radios. status must be numeric text, or
            // parseInt throws.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            // 显示出相关资料
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            // Codes are loaded for this ticket and line, sorted as requested by Sort_.
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            ButtonField btn_submit = new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search");
            btn_submit.setHidden(true);
            // The count and grid appear only when the line already has codes. The delete column is
            // left out for status 1.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                var col0 = new ItField(grid);

                var col13 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col13.setShortName("");

                var col14 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                var col2_1 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                var col16 = new StringField(grid, Lang.as("退回单号"), "TBNo_", 6);
                var col17 = new StringField(grid, Lang.as("单序"), "It_", 3);

                OperaField opera = null;
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url1) -> {
                        url1.setSite("TFrmTranBG.deleteSecurityBG");
                        url1.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }
                if (getClient().isPhone()) {
                    // On phones the columns are arranged on three explicit lines.
                    grid.addLine().addItem(col0, col13, opera);
                    grid.addLine().addItem(col14, col2_1).setTable(true);
                    grid.addLine().addItem(col16, col17).setTable(true);
                }
            }

            // Picking codes from stock is offered only for status 0, with the line's ticket, line,
            // part and warehouse in the URL.
            if ("0".equals(status)) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBG.selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton(Lang.as("选择"), url.getUrl());
            }

            // 有消息时才显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 警告音提示
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            // 成功音提示
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }

            return jspPage;
        }
    }

    /**
     * Lists in-stock codes (Status_ 1) for the line's part and warehouse, taken from the
     * selectSecurityCode buffer. Ticked codes post to addSecurityCode as code`tbNo`it values.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.selectSecurityCode")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBG.selectSecurityCode").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("防伪码"), "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 根据条件取出当前商品、仓别的防伪码
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status, part and warehouse are set after the form values are copied, so they
            // override anything the search row holds under those names.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 添加表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBG.addSecurityCode");
            //操作按钮
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranBG.securityCode");
            }
            //显示明细
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("SecurityCode_"), tbNo, it);
            }).setAlign("center");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                // On phones the description column appears on both the first and second lines.
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            // 有消息时才显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Binds each ticked code to its ticket line through securityBG. The first failure stops the
     * loop with a message on the selection page, and codes bound before it stay bound because each
     * call is separate. On success the scan page shows the message.
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.securityCode")) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, "TFrmTranBG.selectSecurityCode");
            }

            // 启用防伪码
            for (String code : codes) {
                String[] arr = code.split("`");
                // The value parts are read by position: code, then return ticket number, then
                // line, matching the checkbox value written by selectSecurityCode.
                var svr = TradeServices.TAppTranBG.securityBG.callLocal(this, DataRow.of(
                        "SecurityCode_", arr[0],
                        "BGNo_", arr[1],
                        "BGIt_", arr[2]
                ));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBG.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, "TFrmTranBG.securityCode");
    }

    /**
     * Handles one scan from the securityCode form: num above zero binds the code to the ticket
     * line, otherwise the code is released. A failure sets msg and warn; success sets msg and
     * success and returns to the scan page with the ticket and line.
     */
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            //进货退回单号
            String bGNo = jspPage.getValue(buff, "tbNo");
            //进货退回单项次
            String bGIt = jspPage.getValue(buff, "it");
            // 大于 0 为扫描，否则为退回
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));

            // A scanned URL is reduced to its c query parameter, which is then used as the code.
            if (securityCode.startsWith("http")) {
                var json = TotalSecurityEntity.getQueryParams(securityCode);
                securityCode = (String) json.get("c");
            }

            ServiceSign svr;
            DataRow headIn = DataRow.of("SecurityCode_", securityCode);
            if (num > 0) {
                // 启用防伪码 在服务中进行唯一性判断
                headIn.setValue("BGNo_", bGNo);
                headIn.setValue("BGIt_", bGIt);
                svr = TradeServices.TAppTranBG.securityBG.callLocal(this, headIn);
            } else {
                //撤退防伪码
                svr = TradeServices.TAppTranBG.deleteSecurityBG.callLocal(this, headIn);
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBG.securityCode");
            }

            if (num > 0) {
                // For a bind, the line number returned by the service replaces the posted it in
                // the redirect.
                bGIt = svr.dataOut().head().getString("BGIt_");
            }
            buff.setValue("msg", Lang.as("扫描成功！"));
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranBG.securityCode")
                    .put("tbNo", bGNo)
                    .put("it", bGIt);
        }
    }

    // 将退货部份的防伪码撤销
    public IPage deleteSecurityBG() {
        // Releases the code posted as securityCode. A failure also sets the warn flag, and either
        // way the scan page shows the result.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBG.deleteSecurityBG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranBG.securityCode");
        }
    }

    /**
     * Passes the function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
