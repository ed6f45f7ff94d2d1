/*
 * Runs the retail cashier desk for BE sale slips: starting or reopening a draft, listing and
 * editing its lines, and adding goods by barcode, product selection, promotion packages or earlier
 * slips. It also changes the member card, adds ad-hoc deductions, takes payment, suspends slips
 * and prints. The current slip number, one-shot messages and flags travel between requests in a
 * per-user MemoryBuffer keyed by the class name; most handlers redirect to the main screen, which
 * shows and then clears msg. Slips are read with TAppTranBE.download and written either with its
 * modify call or through TFrmTranBERecord open and modify, and the CashBE shopping cart is kept at
 * the slip's line count. Suspended slips live in a per-user Redis hash. When a print machine is
 * bound to the user, unit prices, totals, display blanking and cash-box opening are published over
 * MQTT.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.ApplicationEnvironment;
import cn.cerc.db.redis.Redis;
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
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.PrintBEReceiptReport;
import com.sytenix.ord.report.TranBEReport;
import com.sytenix.stock.forms.StockCWListCache;
import com.sytenix.stock.forms.lotNo.LotNo_BE;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMqttConnect;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;




/**
 * Prototype scope gives each request its own form instance. The only instance fields are the
 * injected helpers, so state shared between requests is kept in MemoryBuffer entries and a Redis
 * hash rather than in the object.
 */
@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * Turns a salesperson code into a display name when appendHead or appendHead2 takes the
     * salesperson from the customer record instead of the logged-in user.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies verifyScanBE. saveData, deleteBody and deleteAllBody use it to refuse manual
     * quantity changes or deletion of lines that were added by scanning a barcode.
     */
    @Autowired
    private TradeTools tradeTools;

    /**
     * Main cashier screen. It finds the current slip number, downloads the slip, and builds the
     * read-only header, the line grid, the totals box, the footer buttons and the list of
     * suspended slips. It then handles a status-button submit, shows any one-shot message and
     * turns a pending auto-print flag into a redirect. Any exception is only logged, and the page
     * built so far is returned.
     */
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");

        // 执行键盘按下事件
        page.addScriptCode(html -> html.println("initExecuteKeyDownEvent();"));

        // 调整工具栏的按钮大小
        page.addScriptCode(html -> html.println("setButtonSize();"));
        // The buffer is keyed by user and the simple class name, which is the same key the other
        // handlers open with the literal "FrmTranCheckoutBE". Values such as tbNo, msg, autoPrint,
        // cusCode, cwCode and cardNo that are written anywhere in this class are therefore read
        // back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                // appendStep1 could not start one (its reason is in msg): show it instead of looping
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    buff.setValue("msg", "");
                    page.setMessage(msg);
                    return page;
                }
                // With no slip and no pending message, appendStep1 either reopens the default
                // member's unfinished draft or creates a new one, and comes back here with a tbNo
                // query parameter.
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
            }
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("零售单"));
            page.setSearchWaitingId(search.getId());
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showOutUP = report.getShowOutUP();

            // The download result carries the head (status, totals, member fields) and one record
            // per sale line. It is the only source for the grid, the totals box and the export key
            // that is passed on to initBottom.
            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            } else {
                DataSet dataOut = downloadSvr.dataOut();

                // 当单据状态为0时，单据可以编辑，否则单据不可编辑
                int status = dataOut.head().getInt("Status_");
                // Only a draft (Status_ 0) is editable. Status 1 additionally runs setEffectStatus
                // in the browser, while any other non-zero status just leaves the screen
                // read-only.
                boolean readonly = status != 0;
                if (status == 1) {
                    page.addScriptCode(html -> html.println("setEffectStatus();"));
                }

                new StringField(search, Lang.as("零售单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setReadonly(true).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(readonly);
                new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
                new CodeNameField(search, Lang.as("会员分组"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new StringField(search, Lang.as(" 会员名称"), "VipName_").setReadonly(true);
                new StringField(search, Lang.as(" 手机号码"), "VipPhone_").setReadonly(true);
                new StringField(search, Lang.as("发货仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("商家备注"), "Remark_").setReadonly(readonly);
                // The save button posts the header and grid through the browser-side saveTran
                // function to saveData. It is taken off the button bar whenever the slip is not a
                // draft, so no save can start from a read-only slip.
                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmTranCheckoutBE.saveData',this)");
                search.setRecord(dataOut.head());
                page.addScriptFile("js/modifyDocument-7.js");
                if (status != 0) {
                    search.getButtons().remove(bt0);
                    bt0.setCSSClass_phone("revoke");
                }
                UIForm form = new UIForm(page.getContent());
                form.setId("deleteBody");
                form.setAction("FrmTranCheckoutBE.deleteBody");
                DataGrid grid = page.createGrid(form, dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps the lines of the slip on one grid page, so the
                // in-place edits and the It_-based delete links work on the whole slip rather than
                // on one page of it.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setWidth(30);
                col1.setShortName("");
                // editList names the columns that initGridEdit makes editable in place. Quantity
                // is editable only in a draft; discount and unit price are editable in a draft or
                // when the user's price right is upReadWrite. Example: status 1 with upReadWrite
                // gives "Discount_,OriUP_"; status 1 with any other right leaves the list empty,
                // and no edit script is added.
                List<String> editList = new ArrayList<>();
                new DoubleField(grid, Lang.as("*数量"), "Num_", 3);
                if (status == 0) {
                    editList.add("Num_");
                }

                DoubleField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);

                DoubleField col5 = new DoubleField(grid, Lang.as("*折数"), "Discount_", 3);
                col5.setFormat("0.##");
                DoubleField col6 = new DoubleField(grid, Lang.as("*单价"), "OriUP_", 3);
                DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                // clickList names the columns whose cell clicks initTdClick wires up. The
                // free-gift flag is always in it, and the delete column joins only for drafts.
                List<String> clickList = new ArrayList<>();
                BooleanField col8 = new BooleanField(grid, Lang.as("*赠品"), "IsFree_", 3);
                clickList.add("IsFree_");

                if (status == 0 || showOutUP == UserPriceControlEnum.upReadWrite) {
                    editList.add("Discount_");
                    editList.add("OriUP_");
                }

                if (!editList.isEmpty())
                    page.addScriptCode(html -> html.println("initGridEdit('%s', '%s');", String.join(",", editList), tbNo));
                col8.setReadonly(status != 0);

                // With upHide, the four price columns stay in the grid but are given zero width,
                // so they are hidden rather than removed.
                if (showOutUP == UserPriceControlEnum.upHide) {
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                page.addCssFile("css/TFrmTranBE.css");
                if(!page.isPhone()) {
                    page.addCssFile("css/TFrmTranBE-pc.css");
                }

                // 统计合计金额
                if (dataOut.size() > 0) {
                    UIDiv totalSum = new UIDiv(form).setCssClass("totalSum");
                    double totalAmount = dataOut.head().getDouble("totalAmount");
                    double oriAmount = dataOut.head().getDouble("TOriAmount_");
                    double disAmount = totalAmount - oriAmount;
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("原价金额")).setValue(totalAmount).setId("totalAmount");
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("本单应收")).setValue(oriAmount).setId("oriAmount");
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("优惠金额")).setValue(disAmount).setId("disAmount");
                }


                OperaField fdDelete = null;
                // Delete links exist only for drafts. Each calls deleteBodyAlter with the row's
                // It_, which deleteBody then receives as the it parameter.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(2);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue(Lang.as("删除"));
                    fdDelete.setShortName("");
                    fdDelete.createUrl((rs, url) -> url.setSite(String.format("javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)",
                        rs.getInt("It_"))));
                    clickList.add("fdDelete");
                }


                page.addScriptCode(html -> html.println("initTdClick('%s', '%s');", String.join(",", clickList), tbNo));

                UIToolbar toolbar = page.getToolBar();

                // The footer's print URL reuses the service id and export key of this download, so
                // sendPrint can fetch the same export.
                initBottom(page, dataOut, new ExportFile(downloadSvr.id(), downloadSvr.getExportKey()));
                // Refreshes the shopping-cart entry and caches the customer, warehouse and card
                // for later pages; selectVipCard, for example, reads cardNo from this buffer.
                updateBuffer(buff, dataOut);

                // 显示挂单
                DataSet pendingOrderDs = this.getPendingOrder();
                // If any suspended slip fails to download, the page returns here with that
                // message. The status-button handling, the one-shot message and the auto-print
                // redirect below are then skipped for this request.
                if (pendingOrderDs.state() != 1) {
                    return page.setMessage(pendingOrderDs.message());
                }
                pendingOrderDs.first();
                // One toolbar line per suspended slip, numbered by its position after sorting,
                // with a link to delPendingOrder that takes that slip back and opens it.
                while (pendingOrderDs.fetch()) {
                    String tempTbNo = pendingOrderDs.getString("TBNo_");
                    UISheetLine sectionTemp = new UISheetLine(toolbar);
                    sectionTemp.setCaption(String.format("%s: %s<a href='FrmTranCheckoutBE.delPendingOrder?tbNo=%s'>取单</a>", pendingOrderDs.recNo(), tempTbNo, tempTbNo));
                    new UIText(sectionTemp).setText(String.format(Lang.as("会员：%s"), pendingOrderDs.getString("VipName_")));
                    new UIText(sectionTemp).setText(String.format(Lang.as("数量：%s"), pendingOrderDs.getString("body_size")));
                    new UIText(sectionTemp).setText(String.format(Lang.as("金额：%s"), pendingOrderDs.getString("TOriAmount_")));

                    String suspendTime = pendingOrderDs.getDatetime("suspend_time").format("yy-MM-dd HH:mm:ss");
                    new UIText(sectionTemp).setText(String.format(Lang.as("时间：%s"), suspendTime));

                }

                // A non-null result means a status button in the search form was submitted. Its
                // data is parsed as the target Status_ and sent to update_status. On success a
                // message is stored and the page reloads, so the new status drives the layout; on
                // failure the reason is shown on this page.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());

                    DataRow headIn = new DataRow();
                    headIn.setValue("Status_", updateStatus);
                    headIn.setValue("TBNo_", tbNo);
                    ServiceSign updateStatusSvr = TradeServices.TAppTranBE.update_status.callLocal(this, headIn);

                    if (updateStatusSvr.isFail()) {
                        return page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), updateStatusSvr.message()));
                    } else {
                        // 提交成功，刷新当前页
                        buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                        return new RedirectPage(this).setUrl(this.getClass().getSimpleName());
                    }
                }

                // 检查打印设备设置（防呆作用）
                if (this.getMachineCode().isEmpty()) {
                    page.setMessage(Lang.as("打印机设备未设置，客户显示器【单价，总金额，收款，找零】【打开钱箱】，无法正常工作!"));
                }

                // msg is a one-shot value: it is shown once and cleared, so a reload does not
                // repeat it.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // accounts sets autoPrint after a successful checkout submitted as print. The flag
                // is cleared first so the redirect happens only once, and lastUrl points to
                // appendStep1, so that after printing the cashier lands on a fresh slip.
                if (buff.getBoolean("autoPrint")) {
                    buff.setValue("autoPrint", false);
                    UrlRecord printUrl = new UrlRecord();
                    printUrl.setSite("FrmTranCheckoutBE.sendPrint");
                    printUrl.putParam("service", downloadSvr.id());
                    printUrl.putParam("key", downloadSvr.getExportKey());
                    printUrl.putParam("tbNo", tbNo);
                    printUrl.putParam("status", "" + status);
                    printUrl.putParam("class", "TExportTranBE");
                    printUrl.putParam("printClassName", "TRptTranBE");
                    printUrl.putParam("type", "TranBE");
                    printUrl.putParam("lastUrl", "FrmTranCheckoutBE.appendStep1");
                    return new RedirectPage(this, printUrl.getUrl());
                }
                return page;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return page;
    }

    /**
     * Lists the merchant-remark history of the slip named by the tbNo request parameter. Unlike
     * the main screen, it does not read the slip number from the buffer.
     */
    public IPage historyRemark() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("商家备注历史查询"));

        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("零售单商家备注历史查询"));
        section.addLine(Lang.as("零售单单号：%s"), tbNo);
        ServiceSign svr = TradeServices.TAppTranBE.getHistoryRemark.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataSet = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, Lang.as("商家备注"), "Remark_", 8);
        col1.setShortName("");

        UserField col2 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");


        DateTimeField col3 = new DateTimeField(grid, Lang.as("建档时间"), "AppDate_");
        // On phones the grid is regrouped into two lines per record; other clients keep the
        // default column layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);

        }
        return jspPage;
    }

    /**
     * Saves the merchant remark through saveRemark and answers the browser with a ResultMessage
     * whose result flag and message reflect the service outcome.
     */
    public void updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String payRemark = getRequest().getParameter("remark");
        DataRow headIn = DataRow.of("Remark_", payRemark, "TBNo_", tbNo);

        ServiceSign svr = TradeServices.TAppTranBE.saveRemark.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        getResponse().getWriter().print(rm);
    }


    /**
     * Summarises card payments for the search conditions stored as JSON under searchField in the
     * user's buffer. Rows with a zero BankAmount_ are skipped, and the rest are summed per
     * BankName_: (A, 50), (B, 0), (A, 30) give a single row A = 80.
     */
    public IPage bankDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("刷卡明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询刷卡账户明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String searchField = buff.getString("searchField");
            DataRow record = new DataRow();
            record.setJson(searchField);
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataSet dataSet = new DataSet();
            while (dataOut.fetch()) {
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
                    // locate moves the cursor onto the existing account row, so the following
                    // setValue adds to that row instead of starting a new one.
                    if (dataSet.locate("BankName_", bankName)) {
                        dataSet.setValue("BankAmount_", dataSet.getDouble("BankAmount_") + dataOut.getDouble("BankAmount_"));
                    } else {
                        dataSet.append();
                        dataSet.setValue("BankName_", bankName);
                        dataSet.setValue("BankAmount_", dataOut.getDouble("BankAmount_"));
                    }
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            new ItField(grid);

            new StringField(grid, Lang.as("刷卡账户"), "BankName_", 5);

            new DoubleField(grid, Lang.as("刷卡金额"), "BankAmount_");
            return jspPage;
        }
    }


    /**
     * 更新购物车记录，并缓存客户、仓别、卡号
     * @param buff 缓存数据对象
     * @param dataOut 数据集对象
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        // 草稿单写入购物车，其他状态从购物车删除
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // A draft is written to the CashBE shopping cart with its line count so the cart shows it;
        // once the slip leaves draft, its cart entry is removed.
        if (status == 0)
            shop.write(TBType.CashBE, tbNo, dataOut.size());
        else
            shop.delete(TBType.CashBE, tbNo);

        // 缓存数据
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }


    /**
     * Builds the footer shortcut buttons and the barcode input. F2, F3, F4, F8 and F9 are
     * read-only unless the slip is a draft, while add, refresh, print and full screen stay active.
     */
    private void initBottom(UICustomPage page, DataSet dataOut, ExportFile export) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UIFooter footer = page.getFooter();

        // 确认按钮的状态
        boolean readonly = (status != 0);

        UrlRecord printer = new UrlRecord();
		printer.setSite("FrmTranCheckoutBE.sendPrint");
		printer.putParam("service", export.getService());
		printer.putParam("key", export.getKey());
		printer.putParam("tbNo", tbNo);
		printer.putParam("class", "TExportTranBE");
		printer.putParam("printClassName", "TRptTranBE");
		printer.putParam("type", "TranBE");
        printer.setId("print");

        String forcePrint = UrlRecord.builder("FrmTranCheckoutBE.forcePrint")
                .put("tbNo", tbNo)
                .build().getUrl();

        // A draft prints through forcePrint, which first makes the slip effective; an effective
        // slip goes straight to sendPrint. The status is also passed to the browser-side print
        // function.
        String printSite = status == 0 ? forcePrint : printer.getUrl();

        footer.addButton(Lang.as("F1 增加"), "FrmTranCheckoutBE.appendStep1");
        footer.addButton(Lang.as("F2 结账"), "FrmTranCheckoutBE.checkout").setReadonly(readonly);
        footer.addButton(Lang.as("F3 会员"), "FrmTranCheckoutBE.searchVipInfo").setReadonly(readonly);
        footer.addButton(Lang.as("F4 收款"), "FrmTranCheckoutBE.accounts").setReadonly(readonly);
        footer.addButton(Lang.as("F5 刷新"), "javascript:location.reload()");
        footer.addButton(Lang.as("F6 打印"), String.format("javascript:print('%s', %s);", printSite, status));
        // Clearing the cart asks for confirmation in the browser before deleteAllBody is called
        // with the slip number.
        UrlRecord cleaner = new UrlRecord();
        cleaner.setSite("FrmTranCheckoutBE.deleteAllBody").putParam("tbNo", tbNo);
        String delBodyUrl = String.format("javascript:showHrefConfirm('%s','%s','%s')",
                Lang.as("再次确认"), Lang.as("您确定清空购物车吗？"), cleaner.getUrl());
        footer.addButton(Lang.as("F8 清空"), delBodyUrl).setReadonly(readonly);

        try (Redis redis = new Redis()) {
            // The number of suspended slips decides F9. On an empty slip with, say, 3 suspended
            // slips, it becomes "take slip (3)" and opens the list; in every other case it
            // suspends the current slip through setPendingOrder.
            int size = redis.hkeys(buildPendingOrderKey()).size();
            // 仅在单据为空时显示"取单"按钮
            if (dataOut.size() == 0 && size > 0) {
                footer.addButton(String.format("%s(<span style='color:red'>%s</span>)", Lang.as("F9 取单"), size),
                        "javascript:$('.stretch').click()").setReadonly(readonly);
            } else {
                UrlRecord pendingOrderUrl = new UrlRecord();
                pendingOrderUrl.setSite("FrmTranCheckoutBE.setPendingOrder").putParam("tbNo", tbNo);
                footer.addButton(Lang.as("F9 挂单"), pendingOrderUrl.getUrl()).setReadonly(readonly);
            }
        }
        footer.addButton(Lang.as("F11 全屏"), "javascript:setFullScreenTips();");
        // The barcode box is added only for drafts. Its content is selected on load and on click,
        // so the next scan replaces the previous code instead of appending to it.
        if (!readonly) {
            BarcodeScan bs = new BarcodeScan();
            bs.setWidth(6.5);
            bs.setOwner(footer);
            bs.setAction("FrmTranCheckoutBE.inputFromBarcode");
            page.addScriptCode((html -> {
                html.print("$('#%s').select();", bs.getId());
                html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
            }));
        }
    }
    
    /**
     * Lists customers with disable 0 and fnl 1 for adding a member. The choose link opens
     * TFrmVipCard.append for that customer, with sourcePage set back to searchVipInfo.
     */
    public IPage selectCus() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_selectCus.js");
        page.addScriptCode(html -> html.print("initTrEvent();"));
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE.searchVipInfo", Lang.as("选择会员卡号"));
        header.setPageTitle(Lang.as("选择客户"));

        DataRow headIn = new DataRow();

        headIn.setValue("disable", 0);
        headIn.setValue("fnl", 1);

        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }

        DataSet dataOut = svr.dataOut();

        UIForm form2 = new UIForm(page.getContent());
        form2.setId("form2");
        form2.addHidden("newStatus", "0");

        form2.addHidden("categoryTag", "cus1");
        var grid = page.createGrid(form2, dataOut);
        var it = new ItField(grid);

        LinkBothField col1 = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
        col1.setShortName("");
        col1.createUrl((record, url) -> {
            url.setSite("CusInfo");
            url.putParam("code", record.getString("Code_"));
            url.putParam("url", this.getClass().getSimpleName());
        });

        RadioField col3 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 6);
        col3.setAlign("center");
        col3.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
        
        new StringField(grid, Lang.as("主责业务"), "SalesName_", 6);
        new DoubleField(grid, Lang.as("折扣率"), "Discount_", 4);
        DoubleField col6 = new DoubleField(grid, Lang.as("应收账款"), "ARAmount", 4);

        StringField col7 = new StringField(grid, Lang.as("状态"), "Final_", 3);
        col7.createText((record, html) -> {
            if (record.getBoolean("Final_"))
                html.print(Lang.as("已生效"));
            else
                html.print(Lang.as("未生效"));

        });

        DoubleField col8 = new DoubleField(grid, Lang.as("会员数量"), "CardNum_");

        OperaField opera2 = new OperaField(grid, Lang.as("选择"), 4);
        opera2.setShortName("");
        opera2.setValue(Lang.as("选择"));
        opera2.createUrl((rs, url) -> {
            url.setSite("TFrmVipCard.append");
            url.putParam("cusCode", rs.getString("Code_"));
            url.putParam("sourcePage", "FrmTranCheckoutBE.searchVipInfo");
        });

        // On phones the grid is regrouped into three lines per customer.
        if (getClient().isPhone()) {
            var line = grid.addLine();
            line.addItem(it, col1, opera2);
            var line2 = grid.addLine();
            line2.addItem(col3, col6).setTable(true);
            var line3 = grid.addLine();
            line3.addItem(col7, col8).setTable(true);
        }

        return page;
    }

    /**
     * Delegates lot-number selection to LotNo_BE. status must be a numeric request parameter,
     * because Integer.parseInt throws NumberFormatException otherwise.
     */
    public IPage selectLotNo() {
        var status = Integer.parseInt(getRequest().getParameter("status"));
        var tbNo = getRequest().getParameter("tbNo");
        var page = Application.getBean(this, LotNo_BE.class);
        return page.selectLotNo(this, tbNo, status);
    }

    // 挂单
    public IPage setPendingOrder() {
        // Suspends the current slip. The slip must download successfully; its number is then
        // stored in the user's Redis hash with the suspension time, and the cashier is sent to
        // appendStep1 to start another slip. Errors go to msg and back to the main screen.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号为空，挂单失败！"));
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            var downloadSvr = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                String key = buildPendingOrderKey();
                // 最多缓存 10 单
                if (redis.hkeys(key).size() >= 10) {
                    // With 10 slips already held, the eleventh is refused and nothing is written
                    // to Redis.
                    buff.setValue("msg", Lang.as("挂起的单据不能超过10单"));
                    return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
                }
                // Suspending the same number again only overwrites its time. The expiry applies to
                // the whole hash and is reset on each suspension, so all held slips vanish
                // together 24 hours after the latest one.
                redis.hset(key, tbNo, new Datetime().toString());
                redis.expire(key, TimeUnit.HOURS.toSeconds(24));
            }
            buff.setValue("msg", String.format(Lang.as("%s 零售单已挂起，若需要继续操作，请点击取单！"), tbNo));
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
        }
    }

    // 挂单在 redis 中的键名
    public String buildPendingOrderKey() {
        // Per-user key, e.g. FrmTranCheckoutBE.U01.pendingOrder for user code U01, so each
        // cashier's suspended slips are kept apart.
        return String.join(".", FrmTranCheckoutBE.class.getSimpleName(), getUserCode(), "pendingOrder");
    }

    public IPage delPendingOrder() {
        // Takes a suspended slip back: removes its number from the Redis hash and opens it on the
        // main screen through the tbNo parameter, which the list link supplies.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号为空，取单失败！ "));
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }
            try (Redis redis = new Redis()) {
                redis.hdel(buildPendingOrderKey(), tbNo);
            }
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE").put("tbNo", tbNo);
        }
    }

    // 获取 redis 中挂单
    public DataSet getPendingOrder() {
        // Builds one row per suspended slip by downloading the slip, copying its head and adding
        // suspend_time and body_size (the line count). The first failed download returns the rows
        // gathered so far with that message and without setOk, which execute treats as failure.
        DataSet dataSet = new DataSet();
        try (Redis redis = new Redis()) {
            Map<String, String> map = redis.hgetAll(buildPendingOrderKey());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                dataSet.append();
                var downloadSvr = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", entry.getKey()));
                if (downloadSvr.isFail()) {
                    return dataSet.setMessage(downloadSvr.message());
                }
                DataSet dataOut = downloadSvr.dataOut();
                dataSet.current().copyValues(dataOut.head());
                dataSet.setValue("suspend_time", entry.getValue());
                dataSet.setValue("body_size", dataOut.size());
            }
        }
        // Rows are ordered by the stored suspend_time text.
        dataSet.setSort("suspend_time");
        return dataSet.setOk();
    }
    
    public String saveData() throws IOException {
        // Handles the AJAX save of the main screen. The posted JSON dataset holds the edited head
        // and lines; they are merged into a fresh download of the slip, derived values are
        // recomputed per line, and the whole slip is written with modify. Every path prints a
        // ResultMessage to the response, so the method returns null.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if (("").equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            
            // When status is 1, the buffer's source is easyEnrollBE and a message is pending in
            // the buffer, that message is returned instead of saving.
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))
                    && ("easyEnrollBE").equals(buff.getString("source")) && !("").equals(buff.getString("msg"))) {
				rm.setMessage(buff.getString("msg"));
				getResponse().getWriter().print(rm);
				return null;
			}
            var svr1 = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Whatever head fields the browser posts overwrite the downloaded head before the
            // lines are merged.
            dataOut.head().copyValues(dataSet.head());
            // Only these six fields are copied from each posted line into the slip; every other
            // line field keeps its downloaded value.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Quantity, discount and unit price must be numeric. The first bad value aborts
                // the whole save before anything is written.
                String[] row = new String[]{"Num_", "Discount_", "OriUP_"};
                for (String field : row) {
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                
                // Checks are made against the stored line with the same It_. A changed unit price
                // is refused when AllowDiscount_ is 0, and a changed quantity is refused when
                // verifyScanBE reports that the line came from scanning.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // 不允许修改价格
                    if (dataOut.getInt("AllowDiscount_") == 0 && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                        rm.setMessage(
                                String.format(Lang.as("商品【%s,%s】不允许修改单价！"), dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                    // 不允许修改数量: 该项是通过扫描添加的
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_") 
                        && tradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                        rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！"));
                        rm.setResult(false);
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                dataOut.copyRecord(dataSet.current(), defs);
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0)
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    else
                        dataOut.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in the second unit: Num_ 12 with Rate1_ 6 gives 2.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // 赠品时金额改为零
                if (dataOut.getBoolean("IsFree_")) {
                    // A free line keeps its whole quantity in SpareNum_ and no amount. A paid
                    // line's amount is Num_ × OriUP_ passed through roundTo with -2, e.g. 3 × 9.5
                    // = 28.5.
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }
            var svr = site.diteng.common.sign.TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // cwCode is refreshed from the merged head, so a later product selection uses the
            // warehouse now on the slip.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除单身record
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Deletes the lines whose It_ values arrive as repeated it parameters and answers with a
        // ResultMessage. A scanned line stops the request with a refusal at once, and this method
        // then makes no modify call. After a completed save the customer display is blanked.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
                TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            // Unknown It_ values are skipped silently, and with no it parameter at all, modify
            // still runs with nothing removed.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        if (tradeTools.verifyScanBE(this, tbNo, it)) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        // 用于安全产品联动
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            // With the part-security menu ordered, the linked security record of
                            // this line is changed first. A failure throws and aborts the request
                            // before the line is removed.
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(
                                    this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name())
                            ).isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            getResponse().getWriter().print(rm);
        }
        
        // 灭灯
        { 
            // Runs after the response has been written, whether or not modify succeeded, and only
            // when a print machine is bound to the user.
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
                MqttReportTopic.publish(topic, MqttReportTopic.Display.灭灯.payload(0.0));
            });
        }
        return null;
    }

    public IPage deleteAllBody() throws ServiceExecuteException {
        // Clears every line of the current slip and reports through msg on the main screen. Lines
        // are visited in order, and for each one the security linkage runs before the scan check.
        // The first scanned line stops the loop and redirects without calling modify.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             var obj = new TFrmTranBERecord(this)) {
            String tbNo = page.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            dsBE.first();
            while (dsBE.fetch()) {
                var it = dsBE.getString("It_");
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                            .isOkElseThrow();
                }
                // 通过扫描条码添加的项次，不允许删除！
                if (tradeTools.verifyScanBE(this, tbNo, it)) {
                    buff.setValue("msg", Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                } else {
                    dsBE.delete();
                }
            }
            // The message depends on whether modify saved the emptied slip.
            buff.setValue("msg", obj.modify() ? Lang.as("清空成功") : obj.getMessage());
        }
        // The display is blanked only after a completed clear; the early return for a scanned line
        // skips it.
        this.getMachineCode().ifPresent(machineCode -> {
            String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(), machineCode);
            MqttReportTopic.publish(topic, MqttReportTopic.Display.灭灯.payload(0.0));
        });
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Deletes the lines given by the it parameters like deleteBody does, but without the
        // scanned-line check, and reports through msg and a redirect instead of a JSON answer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name())).isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }
            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    public IPage appendStep1() {
        // Entry point for a new sale. The appendHead buffer carries VipCard_ and localWH on to
        // appendHead and appendHead2, and the main buffer carries error messages back to the
        // cashier screen.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             Redis redis = new Redis();) {
            // 调用服务端取默认会员卡
            var svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            var dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);

            // 若该会员还存在未完成的零售草稿单，则自动切换到该单据！
            MysqlQuery query = new MysqlQuery(this);
            // Looks for today's draft BE slips of this corporation on the default card, newest
            // UID_ first; only that first row is considered.
            query.add("select TBNo_ from %s", "TranB2H");
            query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", TBType.BE.name()).eq("TBDate_", new FastDate())
                    .eq("CardNo_", vipCard).eq("Status_", 0).build();
            query.add("order by UID_ desc");
            query.openReadonly();
            if (!query.eof()) {
                String tbNo = query.getString("TBNo_");
                // A suspended draft is left alone. When the newest draft is suspended, a new slip
                // is created instead of reopening it.
                if (Utils.isEmpty(redis.hget(this.buildPendingOrderKey(), tbNo))) {
                    buffSearch.setValue("msg", String.format(Lang.as("默认会员还有零售草稿单未完成，已自动切换到 %s"), tbNo));
                    return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
                }
            }
            // 默认出库仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            // The customer code of the default card becomes the new slip's customer in appendHead.
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE.appendHead?code=%s", cusCode));
        }
    }

    /**
     * Creates the draft head in memory, saves it with append and opens it on the main screen. The
     * customer comes from the code parameter or the buffer and the card from VipCard_; an unknown
     * customer throws CusNotFindException. If append fails, the reason goes to msg.
     */
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank local warehouse falls back to the corporation default: "  " trims to empty,
            // so DefaultCWCode is used.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());// 全局唯一码
            head.setValue("TB_", TBType.BE.name());// 单别
            head.setValue("CusCode_", cusCode);// 指派客户
            head.setValue("RecCode_", cusCode);// 客户代码
            // The salesperson defaults to the logged-in user and is replaced below only when
            // SalesValueByCusInfo is on and the customer record has a sales code.
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());

            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));

            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!("".equals(code) || code == null)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            // The payment type is taken from the customer record here, whereas appendHead2 uses
            // cash.
            int payType = cusInfo.getPayType_();
            head.setValue("WHCode_", whCode);// 仓别
            head.setValue("PayType_", payType);// 付款方式
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);// 税率
            head.setValue("ExRate_", 1);// 汇率
            head.setValue("CashAmount_", 0);// 已收金额
            head.setValue("Status_", 0);// 状态
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                String msg = Lang.as("失败原因：") + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            // TBNo_ is read after append, so the number is the one the head carries once it has
            // been saved.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
        }
    }

    /**
     * Builds the same head as appendHead but for appendBody. It returns the new number, stores it
     * as tbNo in the main buffer so the cashier screen opens it, and throws WorkingException when
     * append fails. The customer record is loaded only when SalesValueByCusInfo is on, so an
     * unknown customer fails only in that case.
     */
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());// 全局唯一码
            head.setValue("TB_", TBType.BE.name());// 单别
            head.setValue("CusCode_", cusCode);// 指派客户
            head.setValue("RecCode_", cusCode);// 客户代码
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());

            // Unlike appendHead, the payment type here is cash whatever the customer's own setting
            // is.
            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            head.setValue("WHCode_", whCode);// 仓别
            head.setValue("PayType_", payType);// 付款方式
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);// 税率
            head.setValue("ExRate_", 1);// 汇率
            head.setValue("CashAmount_", 0);// 已收金额
            head.setValue("Status_", 0);// 状态
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                throw new WorkingException(obj.getMessage());
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            buffModify.setValue("tbNo", tbNo);
            return tbNo;
        }
    }

    // 商品追加步骤1
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the product selection page. The owner page's buffer is read through a RedisRecord
        // built with the same key that MemoryBuffer uses, and its cusCode and cwCode scope the
        // search to the slip's customer and warehouse.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranCheckoutBE.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"),
                "TB_", TBType.BE.name());
    }

    // 商品追加步骤2
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Second step of product selection: adds the chosen items to the cart's slip and reports
        // through the ShoppingHandle. An empty list returns at once without a message, and any
        // exception becomes a handle message instead of propagating.
        if (items.size() == 0)
            return;
        try (var obj = new TFrmTranBERecord(this)) {
            for (var item : items) {
                // For one fixed user code only, a spare item requires AllowCouponInput. Without it
                // the whole batch is refused before anything is written.
                if (item.isSpare() && "15202510".equals(this.getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read(TBType.CashBE).getTbNo();
            // BE0000 in the cart means there is no draft yet, so a head is created with
            // appendHead2 and the cart is pointed at it with zero lines.
            if ("BE0000".equals(tbNo)) {
                tbNo = appendHead2(jspPage);
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                }
                shop.write(TBType.CashBE, tbNo, 0);
            }
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
            // The slip's warehouse must exist in the stock warehouse cache before any line is
            // added.
            if (!stockList.hasCWCode(this, headBE.getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            addPart(dsBE, items);
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // For a single item, the resulting quantity of its line is returned to the page, e.g.
            // 3 after adding 1 to a line that held 2.
            if (items.size() == 1) {
                if
                (dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                    jspPage.put("Num", dsBE.getInt("Num_"));
                }
            }

            // The handle and the cart both get the new line count.
            sh.setNum(dsBE.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.CashBE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    public IPage ajaxBarcode() {
        // Scanner endpoint that answers with JSON. It loads the slip named in the buffer, finds
        // the product for the code, and adds it either directly or through a promotion package. It
        // then saves the slip with a recomputed total and returns the affected line for the
        // browser to insert or update. Failures set message and leave status unset.
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = getRequest().getParameter("barcode");
        String append = getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        // Part-security mode needs the security menu and one fixed corporation number. In this
        // mode the code is validated with checkCode instead of being looked up in stock.
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();

        // Without the append parameter the request returns an empty map.
        if (append == null || "".equals(append)) {
            return new JsonPage(this).setData(map);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCheckoutBE")
        ) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                map.put("message", Lang.as("缓存出错，找不到零售单号，请重新查询！"));
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", Lang.as("商品条码不允许为空！"));
                return new JsonPage(this).setData(map);
            }

            // 读取零售单
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");

            //搜索商品
            ServiceSign svr2;
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // For one fixed corporation number, the code is sent as free search text rather than
            // as a barcode.
            if ("152025".equals(getCorpNo())) {
                headIn.setValue("SearchText_", barcode);
            } else {
                headIn.setValue("Barcode_", barcode);
            }
            // 非防串货时按库存查找商品，否则校验防串货码
            if (!isPartSecurity) {
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            } else {
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            }
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                map.put("message", String.format(Lang.as("找不到符合条码 %s 的商品！"), barcode));
                return new JsonPage(this).setData(map);
            }

            // 查找商品的促销包
            String partCode = dataOut.getString("Code_");
            // With promotions enabled, exactly one package is applied (outside security mode only
            // when its SPType_ is 0). Several packages, or a package of another type, send the
            // cashier to choose by hand, and no package falls back to plain product adding.
            if (EanbleSalesPromotion.isOn(this)) {
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    if (svr3.dataOut().size() == 1) {
                        if (!isPartSecurity) {
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format(Lang.as("商品条码【%s】的促销包不是单项打折，请手工选择！"), barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            // exist records whether the line was already on the slip before this
                            // scan, so the browser can update a row instead of adding one.
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, false);
                        } else {
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            // In security mode every other line of the package is copied first,
                            // skipping the scanned part, and then the scanned part itself;
                            // isUseMulWh true merges lines by part and free flag only.
                            String spNo = svr3.dataOut().getString("TBNo_");
                            DataSet dsSP = PdmServices.TAppTranSP.Download //
                                    .callLocal(this, DataRow.of("TBNo_", spNo)).elseThrow();
                            dsSP.first();
                            while (dsSP.fetch()) {
                                if (partCode.equals(dsSP.getString("PartCode_")))
                                    continue;
                                copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, true);
                            }
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, true);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format(Lang.as("商品条码【%s】有多个促销包，请手工选择！"), barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else {
                        // With no package, a unique product is added as one unit, and a code that
                        // matches several products sends the cashier to TWebScanBarcode. An empty
                        // result never gets this far, because eof was checked above.
                        if (dataOut.size() == 1) {
                            map.put("exist",
                                    dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            List<ShopRecord> items = new ArrayList<>();
                            ShopRecord item = new ShopRecord(partCode, 1, isFree);
                            items.add(item);
                            addPart(dsBE, items);
                        } else if (dataOut.size() > 1) {
                            map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                            map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                            return new JsonPage(this).setData(map);
                        }
                    }
                }
            } else {
                // Without promotions, anything but exactly one match is sent to the manual
                // chooser.
                if (dataOut.size() != 1) {
                    map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
                map.put("exist", dsBE.locate("PartCode_;IsFree_",
                        partCode, isFree));
                List<ShopRecord> items = new ArrayList<>();
                ShopRecord item = new ShopRecord(partCode, 1, isFree);
                items.add(item);
                addPart(dsBE, items);
            }

            // 计算零售单总金额
            double totalAmount = 0;
            double totalNum = 0;
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount = totalAmount + dsBE.getDouble("OriAmount_");
                totalNum = totalNum + dsBE.getDouble("Num_");
            }
            // In security mode the scanned code and its part are written to the head for the save.
            if (isPartSecurity) {
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
            	map.put("message", svr3.message());
            	return new JsonPage(this).setData(map);
            }
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec))
                desc = desc + "," + spec;

            // The line matching the scanned part and free flag is located again to return its
            // values. It is marked as promotional when sales_ is positive or SPNo_ is set, and It_
            // is reported as the line's position.
            if (dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree)) {
                if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_"))) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>促</span>"
                            + desc;
                }

                map.put("It_", dsBE.recNo());
                map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                map.put("CWCode_", dsBE.getString("CWCode_"));
                map.put("Num_", dsBE.getInt("Num_"));
                map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                map.put("Integral_", dsBE.getString("Integral_"));
                map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                map.put("opera", String.format(
                        "<a href=\"FrmTranCheckoutBE.modifyBody?tbNo=%s\">%s</a>", tbNo, Lang.as("内容")));
                map.put("fdDelete",
                        String.format("<a href=\"javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)\">%s</a>",
                                dsBE.recNo(), Lang.as("删除")));

            }
            map.put("totalAmount", totalAmount);
            map.put("totalNum", totalNum);
            map.put("setTBSortAgain", SetTBSortAgain.isOn(this));
            map.put("message", String.format(Lang.as("商品 【%s】添加成功！"), desc));
            map.put("status", true);
            return new JsonPage(this).setData(map);
        } catch (Exception e) {
            map.put("message", e.getMessage());
            log.info(e.getMessage(), e);
        }

        return new JsonPage(this).setData(map);
    }

    private void addPart(DataSet dsBE, List<ShopRecord> items)
            throws DataValidateException, PartNotFindException, CusNotFindException, WorkingException {
        // Merges each ShopRecord into the slip in memory; nothing is saved here. Each item is
        // priced through SelectProduct for the slip's customer and warehouse. An existing line
        // with the same part and free flag gets its quantity replaced or increased; otherwise a
        // new line is built. The amount, the second-unit quantity and the display price are then
        // updated, and stock control may stop the whole call.
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");

        // Source and target names pair by position. Only the last pair differs, so the product's
        // Stock_ lands in the line's CurStock_.
        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};

        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct virtual = new TVirtualProduct();
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        Optional<String> machineCode = getMachineCode();

        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                    "Code_", partCode,
                    "CusCode_", cusCode,
                    "CWCode_", headBE.getString("WHCode_"),
                    "TB_", "BE"));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // 判断是否修改商品数量，而非追加
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0.0);
            } else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // 读取会员卡的折扣率
                dsBE.setValue("OriUP_",
                        Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));

                if (item.getOriup() > 0) {
                    dsBE.setValue("OriUP_", item.getOriup());
                }
                // The discount is the price over the list price in 0.## form: 8 over 10 gives 0.8.
                // When either price is zero, the discount is 1.
                if (dsBE.getDouble("OriUP_") != 0 && dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_",
                            Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0.0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // It_ is the line's position after append; the delete links, saveData and
                // modifyBody use it to find the line.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                // With per-line warehouse control the product's warehouse is used; otherwise the
                // line takes the slip's warehouse.
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                // IsFree_ follows SpareNum_, so a spare item added with quantity 0 ends up not
                // free.
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            if (!Utils.isEmpty(item.getRemark())) {
                dsBE.setValue("Remark_", item.getRemark());
            }
            // Free lines carry no amount; paid lines get OriUP_ × Num_ without rounding.
            if (dsBE.getBoolean("IsFree_")) {
                dsBE.setValue("OriAmount_", 0);
            } else {
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }
            // 更新换单位后数量
            if (dsBE.getDouble("Rate1_") == 0.0)
                dsBE.setValue("Rate1_", 1);
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

            // 发送单价显示MQTT消息
            machineCode.ifPresent(mCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), mCode);
                String payload = MqttReportTopic.Display.单价.payload(dsBE.getDouble("OriUP_"));
                MqttReportTopic.publish(topic, payload);
            });

            // 加入时数量大于库存不允许加入
            if (enableStockLessControl && (dsBE.getDouble("Num_") > dataOut.getDouble("Stock_"))) {
                if (!virtual.IsVirtual(partCode)) {
                    String msg = String.format(
                            Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！"), dataOut.getString("Desc_"), dataOut.getString("Spec_"),
                            dsBE.getDouble("Num_"), dataOut.getDouble("Stock_"));
                    DataValidateException.stopRun(msg, true);
                }
            }
        }
    }

    // 导入历史单据
    public IPage selectHistoryBE() {
        // Search page for earlier slips to copy from. The form defaults to the first of this month
        // up to today with at most 500 rows and keeps its values in the main buffer. Those values,
        // together with cusOrdNo from the same buffer, go to Search_CusBE, and each result links
        // to selectBEDetail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("从历史零售单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对历史零售单进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 数据查询部份
            VuiForm vuiForm = new VuiForm(jspPage.getContent());
            DataRow param = new DataRow();
            param.setValue("MaxRecord_", 500);
            param.setValue("TBDate_From", new FastDate().toMonthBof());
            param.setValue("TBDate_To", new FastDate());

            vuiForm.action("FrmTranCheckoutBE.selectHistoryBE").buffer(buff).dataRow(param).strict(false);
            // 手机端折叠
            int display = ViewDisplay.默认隐藏.ordinal();
            vuiForm.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            // PC展开显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                vuiForm.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            SsrFormStyleDefault formStyle = vuiForm.defaultStyle();
            vuiForm.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("出库单号"), "TBNo_").autofocus(true), "MaxRecord_"));
            vuiForm.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));

            vuiForm.addBlock(formStyle.getCodeName(Lang.as("打单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})
            ).display(display);

            vuiForm.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
            ).display(display);

            // 查询数据
            vuiForm.loadConfig(this);
            vuiForm.readAll(this.getRequest(), "submit");
            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(vuiForm.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                // 提示信息，跳转到原页面
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据展示部份
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("出库日期 "), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("出库单号 "), "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, Lang.as("业务人员 "), "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, Lang.as("原币金额 "), "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((record, html) -> {
                String open = "";
                // The detail link is always shown; the expand link that toggles the hidden row is
                // added only when the client is not a phone.
                String detail = String.format("<a href=\"FrmTranCheckoutBE.selectBEDetail?tbNo=%s\">%s</a>", record.getString("TBNo_"), Lang.as("明细"));
                if (!this.getClient().isPhone()) {
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">%s</a>", record.dataSet().recNo(), Lang.as("展开"));
                }
                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), Lang.as("客户代码 "), "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("币别 "), "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("汇率 "), "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            col10.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("UpdateUser_"), record.getString("UpdateName"), record.getString("UpdateDate_")));
            });
            StringField col11 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col11.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("AppUser_"), record.getString("AppName"), record.getString("AppDate_")));
            });
            StringField col12 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");
            // The phone layout ties the expander fields to lines controlled by the expend toggle.
            if (this.getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(new AbstractField[]{it, col2, opera});
                grid.addLine().addItem(new AbstractField[]{col1, expend});
                grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col10}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col11}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col12}).setTable(true).setExpender(expend);
            }
        }
        return jspPage;
    }

    public void BEDetailAppendBody() throws IOException {
        // Copies every line of an earlier slip into the slip held in the buffer and answers with
        // JSON. If any copied part is already on the slip, the messages for all such parts are
        // returned and nothing is saved.
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                String tbNo_CusBE = getRequest().getParameter("tbNo");
                DataSet dsBE = obj.open(buff.getString("tbNo"));

                // 是否启用明细仓位控制
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE
                        .callLocal(this, DataRow.of(
                                "TBNo_", tbNo_CusBE,
                                "CusCode_", dsBE.head().getString("CusCode_"),
                                "CWCode_", dsBE.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusBE = svr.dataOut();

                while (dsCusBE.fetch()) {
                    if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                        String descSpec = dsCusBE.getString("Desc_");
                        if (!"".equals(dsCusBE.getString("Spec_"))) {
                            descSpec += "," + dsCusBE.getString("Spec_");
                        }
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                    } else {
                        dsBE.append();
                        dsBE.copyRecord(dsCusBE.current());
                        dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                        dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                        dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                        dsBE.setValue("CostUP_", 0);
                        dsBE.setValue("It_", dsBE.recNo());
                        dsBE.setValue("TBNo_", buff.getString("tbNo"));
                        if (cwctrl) {
                            dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                        } else {
                            dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                        }
                        dsBE.setValue("Final_", false);
                        dsBE.setValue("IsFree_", false);
                        dsBE.setValue("Status_", 0);
                        // Copied lines are repriced from their list price times the source
                        // discount: GoodUP_ 20 and Discount_ 0.9 give OriUP_ 18, and Num_ 2 then
                        // gives an amount of 36. A source line with spare quantity gets no amount.
                        dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                        if (dsCusBE.getDouble("SpareNum_") == 0) {
                            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                        } else {
                            dsBE.setValue("OriAmount_", 0);
                        }
                    }
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // After a successful save the cart count is updated, and the refreshed menu bar is
                // returned for the page to redraw.
                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                impl.write(TBType.CashBE, buff.getString("tbNo"), dsBE.size());
                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsBE.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    public IPage tempPreferentialAppendBody() throws DataValidateException {
        // Ad-hoc discount page. It shows the current amount, a deduction field and the reason
        // list. On submit a non-zero deduction is added through save; then "modify" returns to the
        // cashier screen and the other button continues to accounts.
        UICustomPage form = new UICustomPage(this);
        form.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        form.addScriptCode(html -> html.println("setButtonSize();"));
        form.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        UIHeader header = form.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIFooter footer = form.getFooter();
        footer.addButton(Lang.as("保存(F1)"), "javascript:submitForm('form1','modify')");
        footer.addButton(Lang.as("保存&结账(F2)"), "javascript:submitForm('form1','accounts')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
            // 当前临时零售单编号
            String tbNo = form.getValue(buff, "tbNo");
            // An empty slip number stops the page with a DataValidateException.
            DataValidateException.stopRun(Lang.as("缓存出错，零售单号不允许为空！"), "".equals(tbNo));
            // 获取数据
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                form.setMessage(svr.message());
                return form;
            }
            DataSet dataOut = svr.dataOut();
            // 数据提交form
            UIFormVertical vForm = new UIFormVertical(form.getContent());
            vForm.setId("form1");
            // 当前金额显示
            DoubleField fdToriAmount = new DoubleField(vForm, Lang.as("当前金额"), "TOriAmount_");
            fdToriAmount.setReadonly(true);
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            vForm.current().setValue(fdToriAmount.getField(), toriAmount);
            // 优惠扣减输入
            DoubleField fdAmount = new DoubleField(vForm, Lang.as("优惠扣减"), "Amount_");
            fdAmount.setAutofocus(true);
            form.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            // 优惠原因选择
            OptionField fdSubject = new OptionField(vForm, Lang.as("优惠原因"), "Subject_");
            List<String> items = getReasonList();
            for (String item : items) {
                fdSubject.put(item, item);
            }
            if (!items.isEmpty()) {
                vForm.current().setValue(fdSubject.getField(), items.get(0));
            }
            // 工具栏帮助与链接
            UIToolbar toolbar = form.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.tempPreferentialAppendBody");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("临时优惠维护"));
            url.setSite("TFrmDiscReason");

            // readAll gives null when the form was not submitted, so the first visit only shows
            // the form.
            String submit = vForm.readAll();
            if (submit == null) {
                return form;
            }

            // 获取优惠原因
            String subject = fdSubject.getString();
            double amount = fdAmount.getDouble();
            // Zero is refused; any other value, including a negative one, is saved as given.
            if (amount == 0) {
                form.setMessage(Lang.as("请输入正确的扣减金额！"));
                return form;
            }
            try {
                this.save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                form.setMessage(e.getMessage());
                return form;
            }

            if ("modify".equals(submit)) {
                return new RedirectPage(this, "FrmTranCheckoutBE");
            } else {
                return new RedirectPage(this, "FrmTranCheckoutBE.accounts");
            }
        }
    }

    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        // Adds the deduction as one extra line with PartCode_ {03}, quantity 1 and price -amount,
        // then recomputes the head total from all lines and saves. Example: lines totalling 100
        // with an amount of 5 give a -5 line and TOriAmount_ 95. A failed save throws
        // DataValidateException; success updates the cart count.
        dataSet.append();
        dataSet.setValue("Desc_", Lang.as("减：优惠金额"));
        dataSet.setValue("Spec_", "");
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", Lang.as("元"));
        dataSet.setValue("SpareNum_", 0);
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);
        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        if (!"".equals(dataSet.getString("CardNo_")) && dataSet.getInt("DisAcountType_") == 1 && dataSet.getInt("AllowDiscount_") == 1) {
            dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));
        }

        // 重新计算原币金额
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            TOriAmount += dataSet.getDouble("OriAmount_");
        }
        dataSet.head().setValue("TOriAmount_", TOriAmount);
        ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.CashBE, tbNo, dataSet.size());
    }

    public List<String> getReasonList() {
        // Collects the Subject_ of each coupon record, in service order, as the selectable
        // reasons; the caller makes the first one the form default.
        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        DataSet dataOut = svr.dataOut();
        List<String> items = new ArrayList<>();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Subject_"));
        }
        return items;
    }

    public IPage checkout() {
        // Read-only settlement summary. It loads the slip from the buffer, adds the member's
        // outstanding balance to the amount due, and shows member details when the card resolves
        // to exactly one record. It also sends the total to the customer display, and its form
        // posts to accounts.
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("结账"));

        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("setButtonSize();");
        });
        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("F1 确定"), "FrmTranCheckoutBE");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCheckoutBE")) {
            /*
             * 缓存字段：
             * tbNo：零售单号
             */

            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return page;
            }

            // 获取零售单数据
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dsBE = svr.dataOut();
            DataRow headBE = dsBE.head();

            UIFormVertical form = page.createForm();
            form.setAction("FrmTranCheckoutBE.accounts");

            String vipCard = headBE.getString("CardNo_");
            boolean isNotDefVip = headBE.getBoolean("isNotDefVip");

            // 获取会员是否有欠款
            svr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", vipCard));
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            // The service balance is negated before use: with ARAmount_ -30 and TOriAmount_ 100,
            // ARAmount is 30 and CashAmount_ is 130.
            double ARAmount = -svr.dataOut().head().getDouble("ARAmount_");

            double totalAmount = headBE.getDouble("TOriAmount_");
            double cashAmount = ARAmount + totalAmount;

            headBE.setValue("CashAmount_", Utils.roundTo(cashAmount, -2));
            headBE.setValue("disAmount", headBE.getDouble("totalAmount") - totalAmount);
            form.setRecord(headBE);

            // 收款信息
            form.addGroup(Lang.as("收款信息"));

            new StringField(form, Lang.as("零售单号"), "TBNo_").setReadonly(true);
            new OptionField(form, Lang.as("付款方式"), "PayType_")
                    .copyValues(Tranb2h.PayTypeEnum.values())
                    .setReadonly(true);

            // The item count sums each line's Num_ read as an int.
            int total_num = dsBE.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();

            new DoubleField(form, Lang.as("商品数量"), "total_num_").setValue(String.valueOf(total_num)).setReadonly(true);

            new DoubleField(form, Lang.as("原价金额"), "totalAmount").setReadonly(true);
            new DoubleField(form, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("优惠金额"), "disAmount").setReadonly(true);

            // The balance, the discount mode and the points are shown only when isNotDefVip is set
            // on the head.
            if (isNotDefVip) {
                new DoubleField(form, Lang.as("历史欠款"), "ARAmount_").setValue(String.valueOf(ARAmount))
                        .setReadonly(true);
            }

            new DoubleField(form, Lang.as("合计应收"), "CashAmount_").setReadonly(true);

            // 获取会员资料
            svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataVIP = svr.dataOut();

            if (dataVIP.size() == 1) {
                form.addGroup(Lang.as("会员信息"));

                new StringField(form, Lang.as("会员分组"), "CusName_").setReadonly(true).setValue(dataVIP.getString("CusName_"));
                new StringField(form, Lang.as("会员卡号"), "cardNo_").setReadonly(true).setValue(vipCard);
                new StringField(form, Lang.as("会员姓名"), "Name_").setReadonly(true).setValue(dataVIP.getString("Name_"));
                new StringField(form, Lang.as("手机号码"), "Phone_").setReadonly(true).setValue(dataVIP.getString("Phone_"));

                if (isNotDefVip) {
                    new StringField(form, Lang.as("优惠方式"), "DisAcountType_")
                            .setReadonly(true)
                            .setValue(getDisAcountType_name(dataVIP.getInt("DisAcountType_")));
                    // 打折方式则显示折率
                    if (dataVIP.getDouble("Discount_") > 0) {
                        new DoubleField(form, Lang.as("打折率"), "Discount_")
                                .setReadonly(true)
                                .setValue(dataVIP.getString("Discount_"));
                    }

                    new DoubleField(form, Lang.as("积分率"), "IntegralRate_").setReadonly(true).setValue(dataVIP.getString("IntegralRate_"));
                    new DoubleField(form, Lang.as("兑换率"), "Exchange_").setReadonly(true).setValue(dataVIP.getString("Exchange_"));
                    new DoubleField(form, Lang.as("已用积分"), "UseValues_").setReadonly(true).setValue(dataVIP.getString("UseValues_"));
                    // Available points are total minus used: 1500 and 500 give 1000, and with
                    // Exchange_ 100, getDoAmount turns them into 10.00.
                    double doValue = dataVIP.getInt("Values_") - dataVIP.getInt("UseValues_");
                    new DoubleField(form, Lang.as("可用积分"), "doValue").setReadonly(true).setValue(String.valueOf(doValue));

                    double doAmount = getDoAmount(dataVIP.getInt("Exchange_"), dataVIP.getInt("Values_"), dataVIP.getInt("UseValues_"));
                    new DoubleField(form, Lang.as("可用金额"), "doAmount").setReadonly(true).setValue(String.valueOf(doAmount));
                }
            } else {
                page.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), vipCard));
                return page;
            }

            // 根据机台号推送结账事件
            getMachineCode().ifPresent(machineCode -> {
                // 发送MQTT消息
                var topic = MqttReportTopic.display(getCorpNo(), this.getUserCode(), machineCode);
                var payload = MqttReportTopic.Display.总计.payload(totalAmount);
                MqttReportTopic.publish(topic, payload);
            });
        } catch (Exception e) {
            // Any exception is shown as the page message and logged as a warning.
            page.setMessage(e.getMessage());
            log.warn(e.getMessage(), e);
        }
        return page;
    }

    public IPage accounts() {
        // Payment page and handler. Without opera it fills the form and shows the amount due on
        // the customer display. With opera on a draft, it records payment and change, saves, makes
        // the slip effective and returns to the cashier screen. A slip that is not a draft is
        // refused.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        page.addScriptCode(html -> html.println("initAccountEvent();"));
        page.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("结账"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return page;
            }

            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail(page::setMessage))
                return page;
            DataSet dsBE = svr1.dataOut();
            DataRow headBE = dsBE.head();

            //获取储值卡余额数据
            ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headBE.getString("CardNo_")));
            if (svr2.isFail(page::setMessage))
                return page;
            // histAmount is the value getARAmount returns for the card; it is stored on the head
            // as HistAmount_ when payment is taken.
            double histAmount = svr2.dataOut().head().getDouble("ARAmount_");
            //计算可用积分
            headBE.setValue("DoValues_", headBE.getDouble("Values_") - headBE.getDouble("UseValues_"));
            //如果支付方式为现金，更新PayAmount_为原金额
            if (headBE.getInt("PayType_") == Tranb2h.PayTypeEnum.现金.ordinal()) {
                headBE.setValue("PayAmount_", headBE.getDouble("TOriAmount_"));
            }
            //查询当前零售单优惠的金额
            headBE.setValue("disAmount", headBE.getDouble("totalAmount") - headBE.getDouble("TOriAmount_"));
            //查询当前零售单所在机器编号
            headBE.setValue("machineCode", this.getMachineCode().orElse(""));


            Tranb2h.PayTypeEnum payType = headBE.getEnum("PayType_", Tranb2h.PayTypeEnum.class);
            boolean isNotDefVip = headBE.getBoolean("isNotDefVip");
            if (payType == Tranb2h.PayTypeEnum.现金) {
                headBE.setValue("CashType_", Tranb2h.CashTypeEnum.现钞支付);
            }

            UIFormVertical form = page.createForm();
            form.setRecord(headBE);
            form.setAction("FrmTranCheckoutBE.accounts");
            page.addScriptFile("js/retail/FrmTranCheckoutBE_accounts.js");
            page.addScriptCode(html -> {
                html.println("page_main('%s');", form.getId());
                html.println("$('#%s').select();", "PayAmount_");
            });

            new StringField(form, "", "machineCode").setHidden(true);

            //建立当前用户的MQTT连接
            String clientId = String.join("_", this.getCorpNo(), this.getUserCode(),
                    ApplicationEnvironment.hostname(), ApplicationEnvironment.hostIP());
            new UIMqttConnect(page.getContent())
                    .setClientId(clientId)
                    .setCorpNo(this.getCorpNo())
                    .setUserCode(this.getUserCode());

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("F1 现钞支付"), String.format("javascript:updatePayType('%d')", Tranb2h.CashTypeEnum.现钞支付.ordinal()));
            footer.addButton(Lang.as("F2 扫码支付"), String.format("javascript:updatePayType('%s')", Tranb2h.CashTypeEnum.扫码支付.ordinal()));
            footer.addButton(Lang.as("F3 确定"), "javascript:submitForm('search','finish')");
            footer.addButton(Lang.as("ESC 返回"), "FrmTranCheckoutBE");

            form.addGroup(Lang.as("会员信息"));
            UIToolbar toolbar = page.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.accounts");
            new StringField(form, Lang.as("会员姓名"), "VipName_").setReadonly(true);
            new StringField(form, Lang.as("会员手机号"), "VipPhone_").setReadonly(true);
            if (isNotDefVip) {
                new DoubleField(form, Lang.as("总积分"), "Values_").setReadonly(true);
                new DoubleField(form, Lang.as("可用积分"), "DoValues_").setReadonly(true);
            }
            new DoubleField(form, Lang.as("折扣率"), "Discount_").setReadonly(true);

            form.addGroup(Lang.as("收款信息"));
            new StringField(form, "localWHStock", "localWHStock").setHidden(true);
            new OptionField(form, Lang.as("付款方式"), "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);

            new OptionField(form, Lang.as("支付类型"), "CashType_").copyValues(Tranb2h.CashTypeEnum.values());

            new DoubleField(form, Lang.as("应收累计"), "CashAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("原价金额"), "totalAmount").setReadonly(true);
            new DoubleField(form, Lang.as("本单应收"), "TOriAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("优惠金额"), "disAmount").setReadonly(true);

            AbstractField col_pay = new DoubleField(form, Lang.as("现金收款"), "PayAmount_")
                    .setPattern("^[0-9]+(.[0-9]{0,2})?$")
                    .setPlaceholder(Lang.as("请输入正确的数字")).setOnclick("this.select()");
            new DoubleField(form, Lang.as("找零金额"), "GiveAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");

            // readAll binds the posted values, and the amount paid is read back from the form row
            // below.
            form.readAll();

            headBE.setValue("machineCode", this.getMachineCode().orElse(""));

            // 找到默认的银行名称
            if (!headBE.hasValue("BankName_")) {
                String bankName = PdmServices.TAppBankInfo.getDefBank.callLocal(this).dataOut().head().getString("Name_");
                headBE.setValue("BankName_", bankName);
            }

            Optional<String> machineCode = this.getMachineCode();
            String submit = getRequest().getParameter("opera");
            // 没有opera参数时，只向客显发送本单应收金额
            if (submit == null || submit.isEmpty()) {
                machineCode.ifPresent(code -> {
                    String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(),code);
                    String payload = MqttReportTopic.Display.总计.payload(headBE.getDouble("TOriAmount_"));
                    MqttReportTopic.publish(topic, payload);
                });
            } else {
                // 尚未生效的单据，写入收款信息后保存
                if ("0".equals(headBE.getString("Status_"))) {
                    // Change is the amount paid minus the amount due, never below zero, and the
                    // collected cash is paid minus change. Due 86 and paid 100 give change 14 and
                    // cash 86; paid 50 gives change 0 and cash 50. A negative payment is refused.
                    double payAmount = form.current().getDouble(col_pay.getField());
                    double oriAmount = headBE.getDouble("TOriAmount_");
                    double giveAmount = payAmount - oriAmount;
                    if (payAmount < 0) {
                        page.setMessage(Lang.as("付款金额不能是负数"));
                        return page;
                    }
                    if (giveAmount <= 0) {
                        giveAmount = 0;
                    }
                    headBE.setValue("PayAmount_", payAmount);
                    headBE.setValue("GiveAmount_", giveAmount);
                    headBE.setValue("CashAmount_", payAmount - giveAmount);
                    headBE.setValue("HistAmount_", histAmount);
                    headBE.setValue("BankAmount_", 0);
                    headBE.setValue("FastAmount_", 0);

                    // 保存零售单
                    ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                    if (svr3.isFail()) {
                        page.setMessage(svr3.message());
                        return page;
                    }

                    // 生效零售单
                    ServiceSign svr4 = TradeServices.TAppTranBE.update_status_1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                    if (svr4.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), svr4.message()));
                    } else {
                        buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                        // autoPrint is set only when opera was print; the main screen turns it
                        // into a sendPrint redirect.
                        buff.setValue("autoPrint", "print".equals(submit));
                        // The cash box is opened only when change is due.
                        if (headBE.getDouble("GiveAmount_") > 0) {
                            machineCode.ifPresent(code -> {
                                String topic = MqttReportTopic.cash_box(this.getCorpNo(), this.getUserCode(),code);
                                MqttReportTopic.publish(topic, Lang.as("打开钱箱 ") + new Datetime());
                            });
                        }
                        // 点结账后灭灯
                        machineCode.ifPresent(code -> {
                            String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(),code);
                            String payload = MqttReportTopic.Display.灭灯.payload(0);
                            MqttReportTopic.publish(topic, payload);
                        });

                    }
                    return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName());
                } else {
                    // 如果单据已生效，并尝试修改单据时，予与提示，该单据不允许做任何修改；
                    page.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                    return page;
                }
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
        }
        return page;
    }

    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Member discount page for the card cached under cardNo. It shows the card details and,
        // when both rates are positive, the points available as money. On submit it checks the
        // points-for-cash amount, reprices every line for that card, and saves only a draft,
        // moving the slip to the card's customer.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("修改会员信息"));

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作"));
        section.addLine(Lang.as("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣"));
        section.addLine(Lang.as("变更会员：若需要变更会员，请点击下方变更按钮进行操作"));

        //服务引用
        try (TFrmTranBERecord record = new TFrmTranBERecord(this)){
            //缓存获取单据号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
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
                DataSet dsBE = record.open(tbNo);
                DataRow headBE = dsBE.head();
                //查询会员卡信息
                ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrVip.isFail()) {
                    jspPage.setMessage(svrVip.message());
                    return jspPage;
                }
                DataSet ds = svrVip.dataOut();
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return jspPage;
                }
                // 计算可用金额
                jspPage.addScriptCode(html -> {
                    html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                });
                // 填插表单
                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmTranCheckoutBE.selectVipCard");
                form.setId("cardFrom");
                // 卡号
                StringField fdcardNo = new StringField(form, Lang.as("会员卡号"), "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder(Lang.as("请输入正确的会员卡号"));
                form.current().setValue(fdcardNo.getField(), cardNo);
                // 姓名
                StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                // 号码
                StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                // 优惠类型  disAcountType.0积分优惠;1打折优惠
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));
                StringField fdDisAcountType = new StringField(form, Lang.as("优惠方式"), "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                // 打折率
                if (ds.getDouble("Discount_") > 0) {
                    DoubleField fdDiscount = new DoubleField(form, Lang.as("打折率"), "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                }
                // The point fields appear only when both the integral rate and the exchange rate
                // are positive.
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    // 积分率
                    DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    // 积分兑换率
                    DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    // 已用积分
                    DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    // 可用积分
                    DoubleField fddoValue = new DoubleField(form, Lang.as("可用积分"), "doValue");
                    fddoValue.setReadonly(true);
                    form.current().setValue(fddoValue.getField(), ds.getInt("Values_")-ds.getInt("UseValues_"));
                    // 可用金额
                    DoubleField fddoAmount = new DoubleField(form, Lang.as("可用金额"), "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    // 积分抵现
                    DoubleField fdWorthCash = new DoubleField(form, Lang.as("积分抵现"), "WorthCash_");
                    form.current().setValue(fdWorthCash.getField(), fddoAmount.getDouble());
                    fdWorthCash.setPlaceholder(Lang.as("积分抵现不能大于可用金额"));
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                // 底部按钮
                footer.addButton(Lang.as("保存(F1)"), "javascript:submitForm('cardFrom','modify')");
                footer.addButton(Lang.as("变更(F2)"), "FrmTranCheckoutBE.searchVipInfo");

                // 提交表单
                String submit = getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    if ("".equals(tbNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                        return jspPage;
                    }
                    // 积分抵现
                    double worthCash = Utils.strToDoubleDef(getRequest().getParameter("WorthCash_"), 0.0);
                    // 最大可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // With Exchange_ 100, Values_ 1500 and UseValues_ 500 the limit is 10.00, so a
                    // WorthCash_ of 12 is refused. A missing or non-numeric value counts as 0.
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                        return jspPage;
                    }
                    // 会员卡号
                    headBE.setValue("CardNo_", cardNo);
                    // 积分抵现
                    headBE.setValue("WorthCash_", worthCash);
                    // 根据会员折扣价重新计算价格
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Each line is repriced: price.get gives the member price, with the old price
                    // as fallback, and getGoodUP gives the list price. The discount is their ratio
                    // rounded, or 1 when the list price is 0, and free lines keep no amount.
                    while (dsBE.fetch()) {
                        double oriPrice = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriPrice);
                        dsBE.setValue("GoodUP_", goodUP);
                        // 折扣
                        if (dsBE.getDouble("GoodUP_") != 0) {
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        }else {
                            dsBE.setValue("Discount_", 1);
                        }
                        // 优惠后金额
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        // 赠品，优惠后金额为0
                        if (dsBE.getBoolean("IsFree_")) {
                            dsBE.setValue("OriAmount_", 0);
                        }

                    }
                    // Only a draft is saved; the recalculated prices of any other slip are
                    // discarded and an error message is shown.
                    if ("0".equals(headBE.getString("Status_"))) {
                        // 设置会员对应的客户
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        if (record.modify()) {
                            buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                            return new RedirectPage(this, "FrmTranCheckoutBE");
                        }
                        jspPage.setMessage(record.getMessage());
                        return jspPage;
                    }
                    jspPage.setMessage(String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                // 提示信息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // disAcountType.0积分优惠;1打折优惠
    public String getDisAcountType_name(int disAcountType) {
        // Maps the discount mode code to its label: 0 means points and 1 means discount. Any other
        // value is returned as its number, so 2 gives "2".
        String s = "";
        switch (disAcountType) {
            case 0:
                s = Lang.as("积分优惠");
                break;
            case 1:
                s = Lang.as("打折优惠");
                break;
            default:
                s = disAcountType + "";
        }
        return s;
    }

    // 计算可用金额
    public double getDoAmount(int exchange, int values, int useValues) {
        // 积分兑换率，值越大：积分越难抵现
        double doAmount = (exchange > 0) ? (double) (values - useValues) / exchange : 0;
        // Unused points are divided by the exchange rate and rounded: (1234 - 200) / 100 = 10.34.
        // A zero or negative rate gives 0 instead of a division.
        doAmount = Utils.roundTo(doAmount, -2);
        return doAmount;
    }

    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Switches the slip to the card chosen in searchVipInfo. It validates the card and the
        // points-for-cash amount, takes the payment type from the card's customer, reprices every
        // line as selectVipCard does, and saves only a draft. Failures store msg and go back to
        // selectVipCard; success returns to the cashier screen.
        JspPageDialog jspPage = new JspPageDialog(this);
        //服务引用
        try (TFrmTranBERecord record = new TFrmTranBERecord(this)){
            // 获取缓存单据号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsBE = record.open(tbNo);
                DataRow headBE = dsBE.head();
                // 卡号
                String cardNo = getRequest().getParameter("cardNo");
                // 查询会员卡信息
                ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrVip.isFail()) {
                    buff.setValue("msg", svrVip.message());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsVip = svrVip.dataOut();
                if (dsVip.size() != 1) {
                    buff.setValue("msg", String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 客户编号
                String cusCode = dsVip.getString("CusCode_");
                // 积分抵现
                double worthCash = Utils.strToDoubleDef(getRequest().getParameter("worthCash"), 0.0);
                // 最大可用金额
                double doAmount = getDoAmount(dsVip.getInt("Exchange_"), dsVip.getInt("Values_"),
                        dsVip.getInt("UseValues_"));
                if (worthCash > doAmount) {
                    buff.setValue("msg", String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // The payment type comes from the card's customer, falling back to cash when
                // either lookup fails.
                int payType = getVipPayType(cardNo);
                // 设置付款方式
                headBE.setValue("PayType_", payType);
                // 会员卡号
                headBE.setValue("CardNo_", cardNo);
                // 积分抵现
                headBE.setValue("WorthCash_", worthCash);
                // 根据会员折扣价重新计算价格
                GetVipProductPrice price = new GetVipProductPrice(this);
                while (dsBE.fetch()) {
                    double oriPrice = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                    double goodUP = price.getGoodUP();
                    dsBE.setValue("OriUP_", oriPrice);
                    dsBE.setValue("GoodUP_", goodUP);
                    // 折扣
                    if (dsBE.getDouble("GoodUP_") != 0) {
                        dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                    }else {
                        dsBE.setValue("Discount_", 1);
                    }
                    // 优惠后金额
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    // 赠品，优惠后金额为0
                    if (dsBE.getBoolean("IsFree_")) {
                        dsBE.setValue("OriAmount_", 0);
                    }
                }
                // The status check comes after repricing, so for a slip that is not a draft the
                // recalculation is discarded unsaved.
                if (!"0".equals(headBE.getString("Status_"))) {
                    buff.setValue("msg", String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改"), tbNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 设置客户信息
                headBE.setValue("CusCode_", cusCode);
                headBE.setValue("RecCode_", cusCode);
                if (!record.modify()) {
                    buff.setValue("msg", record.getMessage());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 是否是微信绑定用户
                String isWxUser = getRequest().getParameter("isWxUser");
                // isWxUser only changes the success message.
                if ("true".equals(isWxUser)) {
                    buff.setValue("msg", Lang.as("已自动变更到微信绑定会员"));
                } else {
                    buff.setValue("msg", Lang.as("会员信息修改成功，结账时请注意核对"));
                }
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
        }

    }

    //查询会员对应的客户付款方式
    private int getVipPayType(String vipCard) {
        // Looks up the card, then its customer, and returns the customer's PayType_. A failure at
        // either step is logged and falls back to cash.
        ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        if (svrVip.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svrVip.dataOut().getString("CusCode_");
        ServiceSign svrCus = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svrCus.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svrCus.dataOut().getInt("PayType_");
    }

    public IPage searchVipInfo() throws WorkingException {
        // Member search page. It needs a slip in the buffer, searches cards by free text and an
        // optional customer, and links each card to setCardNo. Up to ten customer groups are
        // listed as shortcuts that rerun the search for that customer.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_searchVipInfo.js");
        jspPage.addScriptCode((html) -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("选择会员卡号"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理(F1)"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员(F2)"), "FrmTranCheckoutBE.selectCus");

        // 校验是否有父句柄单号传入，若无则不进行查询
        try (MemoryBuffer bufferForm = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCheckoutBE"); MemoryBuffer bufferSearch = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCheckoutBE.searchVipInfo");) {
            String tbNo = jspPage.getValue(bufferForm, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
            }
            // 清空缓存
            var refer = this.getRequest().getHeader("referer");
            // Coming from selectVipCard clears every saved search value, so each new visit starts
            // with an empty query.
            if (refer != null && refer.contains("FrmTranCheckoutBE.selectVipCard")) {
                for (var key : bufferSearch.getRecord().fields().names()) {
                    bufferSearch.setValue(key, "");
                }
            }

            var search = new VuiForm(jspPage.getContent());
            var row = new DataRow();
            row.setValue("MaxRecord_", 500);
            search.action("FrmTranCheckoutBE.searchVipInfo").buffer(bufferSearch).dataRow(row).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
            // formStyle
            var formStyle = search.defaultStyle();
            // block
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").title(Lang.as("F10 请输入查询条件")).autofocus(true).maxRecord("MaxRecord_"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String searchText = search.dataRow().getString("SearchText_");

            // An empty MaxRecord_ falls back to 500; SearchText_ and CusCode_ are sent only when
            // given.
            DataRow dataIn = DataRow.of("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
            if (!"".equals(searchText)) {
                dataIn.setValue("SearchText_", searchText);
            }
            String cusCode = getRequest().getParameter("cusCode");
            if (!Utils.isEmpty(cusCode)) {
                dataIn.setValue("CusCode_", cusCode);
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
            RadioField col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
            col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
            DoubleField col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            opera.createUrl((rs, url) -> {
                url.setSite("FrmTranCheckoutBE.setCardNo");
                url.putParam("cardNo", rs.getString("Code_"));
                url.putParam("cusCode", rs.getString("CusCode_"));
                if (rs.getDouble("Discount_") > 0)
                    url.putParam("discount", rs.getString("Discount_"));
            });
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // 提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.searchVipInfo");
            // 客户单位
            var section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("客户分组"));
            for (var cus : getCusList()) {
                var url = section.addUrl();
                url.setName(cus.getShortName());
                url.setSite("FrmTranCheckoutBE.searchVipInfo");
                url.putParam("cusCode", cus.getCode());
            }
            var msg = jspPage.getValue(bufferSearch, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                bufferSearch.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns at most ten enabled customers with SalesMode_ 1 as code and short-name pairs; a
     * failed lookup throws WorkingException.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    public IPage updateStatus0() {
        // Voids drafts in batch through update_status0 only when the retail passport allows
        // recycling, and reports the outcome through msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            if (ps.isRecycle()) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次作废草稿单据成功！"));
                }
            } else {
                buff.setValue("msg", Lang.as("您没有作废单据的权限！"));
            }
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    public IPage scanBarcode() {
        // Barcode entry page that posts to FrmTranCheckoutBE.scanGoods, with radios for 1 and -1.
        // Its own buffer holds the last code, num, and the one-shot msg, warn and success values;
        // each flag plays its sound once and is then cleared.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("条码扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加产品"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCheckoutBE.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmTranCheckoutBE.scanGoods");
            form.setId("form1");
            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public String printBarcode() throws IOException, DocumentException {
        // Exports a PDF of three fixed control barcodes with their labels. Page width and height
        // come from request parameters, keeping the template defaults for missing or non-numeric
        // values. A 50 × 40 page enlarges the font, and a 30 × 20 page shortens the bars and uses
        // margins of 3.
        var pageWidth = getRequest().getParameter("pageWidth");
        var pageHeight = getRequest().getParameter("pageHeight");

        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");

        BarcodeTemplate bt = (BarcodeTemplate) export.getTemplate();
        bt.setPageWidth(Utils.strToIntDef(pageWidth, bt.getPageWidth()));
        bt.setPageHeight(Utils.strToIntDef(pageHeight, bt.getPageHeight()));
        bt.add("2222222220013", Lang.as("赠品切换条码"));
        bt.add("2222222220020", Lang.as("会员切换条码"));
        bt.add("2222222220037", Lang.as("单据结帐条码"));
        if ((bt.getPageWidth() == 50) && (bt.getPageHeight() == 40)) {
            bt.setFontSize(16);
        } else if ((bt.getPageWidth() == 30) && (bt.getPageHeight() == 20)) {
            bt.setBarHeight(11);
            bt.setMarginTop(3);
            bt.setMarginBottom(3);
            bt.setMarginLeft(3);
            bt.setMarginRight(3);
        }
        export.export();
        return null;
    }

    /**
     * 更新单据中所有产品的单价,使用会员的零售价重新计算原价,打折率与金额
     */
    public IPage updateOriUP()
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Reprices every line for the slip's card and saves. Each amount is (Num_ - SpareNum_) ×
        // price, rounded, so 3 units with 1 spare at 9.5 give 19.00, and the head total is the sum
        // of these amounts. The outcome goes to msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            String cardNo = head.getString("CardNo_");
            GetVipProductPrice price = new GetVipProductPrice(this);

            double toriAmount = 0;
            for (DataRow row : dataOut) {
                double oriUP = price.get(cardNo, row.getString("PartCode_"), row.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                row.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));// 原价
                row.setValue("GoodUP_", goodUP);// 产品标准价
                if (oriUP == 0 || row.getDouble("GoodUP_") == 0) {
                    row.setValue("Discount_", 1);
                } else {
                    row.setValue("Discount_", Utils.formatFloat("0.##", oriUP / row.getDouble("GoodUP_")));// 折扣率
                }
                double num = row.getDouble("Num_");
                double spareNum = row.getDouble("SpareNum_");
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                row.setValue("OriAmount_", oriAmount);// 原价金额
                toriAmount += oriAmount;
            }
            // 合计订单金额
            dataOut.head().setValue("TOriAmount_", toriAmount);

            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    public IPage setExecuteCustomGrid() {
        // Opens the column-layout settings of the cashier screen's grid, posting back to
        // setExecuteCustomGrid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        // Opens the same column-layout settings, posting back to setCustomGrid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setCustomGrid");
        page.call();
        return page;
    }

    public void spAppendBody() throws IOException {
        // Copies lines of a promotion package into the slip held in the buffer: the lines named by
        // its, or all lines when none are given. The answer is JSON with a message and the new
        // line count, and any exception becomes the message.
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                // 來源
                String tbNo_SP = getRequest().getParameter("tbNo");
                // 目标
                String tbNo_BE = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_BE)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                String[] its = getRequest().getParameterValues("its");

                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP))
                        .elseThrow();
                DataSet dsBE = obj.open(tbNo_BE);
                var cwctrl = EnableTranDetailCW.isOn(this);

                // Unknown It_ values in its are skipped.
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        if (dsSP.locate("It_", it))
                            copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                } else {
                    dsSP.first();
                    while (dsSP.fetch()) {
                        copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBE.size());

                ShoppingImpl service = Application.getBean(this, ShoppingImpl.class);
                service.write(TBType.CashBE, tbNo_BE, dsBE.size());

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    private void copySPtoBE(DataRow dataRow, DataSet dsBE, String code_,
            boolean cwctrl, boolean isUseMulWh) throws WorkingException {
        // Adds or merges one package line into the slip. The product must resolve through
        // SelectProduct for the slip's customer and warehouse, otherwise WorkingException is
        // thrown. Lines merge on part and free flag, plus the package number unless isUseMulWh, so
        // the same part from two packages stays on two lines. The line is posted at the end.
        ServiceSign callLocal = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", code_, "CusCode_",
                        dsBE.head().getString("CusCode_"), "CWCode_",
                        dsBE.head().getString("WHCode_")));
        if (callLocal.isFail()) {
            throw new WorkingException(callLocal.message());
        }
        DataSet dataOut = callLocal.dataOut();
        if (dataOut.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), code_));
        }
        boolean isFree = dataRow.getBoolean("IsSpare_"); // 是否赠品
        String partCode = dataRow.getString("PartCode_");
        double num_ = dataRow.getDouble("Num_");
        boolean bool = isUseMulWh
                ? dsBE.locate("PartCode_;IsFree_", new Object[] { partCode, isFree })
                : dsBE.locate("PartCode_;IsFree_;SPNo_",
                        new Object[] { partCode, isFree, dataRow.getString("TBNo_") });
        if (bool) {
            // Merging adds the package quantity, and a free line's spare quantity follows the new
            // total.
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num_); // 数量
            dsBE.setValue("SpareNum_", // 赠品数量
                    isFree ? dsBE.getDouble("Num_") : 0);
        } else {
            dsBE.append();
            dsBE.copyRecord(dataRow, new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_" });
            dsBE.setValue("It_", dsBE.recNo());
            if (cwctrl)
                dsBE.setValue("CWCode_", dataOut.getString("CWCode_")); // 仓库
            else
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            dsBE.setValue("SPNo_", dataRow.getString("TBNo_")); // 订单号
            dsBE.setValue("PartCode_", dataRow.getString("PartCode_"));
            dsBE.setValue("GoodUP_", dataRow.getDouble("GoodUP_")); // 标准售价
            dsBE.setValue("Discount_", dataRow.getDouble("Discount_")); // 折扣
            dsBE.setValue("OriUP_", dataRow.getDouble("OriUP_")); // 售价
            dsBE.setValue("IsFree_", dataRow.getBoolean("IsSpare_")); // 赠品
            dsBE.setValue("Num_", dataRow.getDouble("Num_"));
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", dataRow.getString("Remark_")); // 备注
            dsBE.setValue("CostUP_", 0); // 成本
            dsBE.setValue("Final_", false);
            // 当前库存
            dsBE.setValue("CurStock_", dataOut.getDouble("Stock_"));
            // 关于改变售价的控制
            dsBE.setValue("UPControl_", dataOut.getString("UPControl_"));
        }
        // The package's second unit and rate are used when present; otherwise the base unit with
        // rate 1. Num1_ then follows: Num_ 24 with Rate1_ 12 gives 2.
        if (!"".equals(dataRow.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", dataRow.getString("Unit1_"));
            dsBE.setValue("Rate1_", dataRow.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", dataRow.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

        if (dsBE.getBoolean("IsFree_")) {
            // 赠品原始金额为零
            dsBE.setValue("OriAmount_", 0);
        } else {
            // 原始金额等于单价乘以数量
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        dsBE.post();
    }

    public void exportReceiptPdf() throws DocumentException, IOException {
        // Writes the receipt PDF for the tbNo parameter, or a PDF holding the service's error
        // message.
        String tbNo = this.getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", getCorpNo(), "TBNo_", tbNo)) {
            PrintBEReceiptReport export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the detailed slip PDF, or a PDF with the error message; it returns null because
        // the response is already written.
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBEReport export = new TranBEReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage forcePrint() {
        // Prints a draft without payment. It makes the slip effective, blanks the customer
        // display, downloads the slip again for an export key, and redirects to sendPrint with
        // status 1, so the draft-print checks there are skipped.
        UICustomPage page = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCheckoutBE")) {
            // 外部获取数据
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            ServiceSign update_status_1 = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (update_status_1.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据生效失败，%s"), update_status_1.message()));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            // 熄灭显示屏
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
                String paylod = MqttReportTopic.Display.灭灯.payload(0.0);
                MqttReportTopic.publish(topic, paylod);
            });

            // A fresh download supplies the service id and export key for the print request.
            ServiceSign download = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (download.isFail(page::setMessage))
                return page;

            var export = new ExportFile(download.id(), download.getExportKey());
            var printer = new UrlRecord();
            printer.setSite("FrmTranCheckoutBE.sendPrint");
            printer.putParam("service", export.getService());
            printer.putParam("key", export.getKey());
            printer.putParam("tbNo", tbNo);
            printer.putParam("status", "1");
            printer.putParam("class", "TExportTranBE");
            printer.putParam("printClassName", "TRptTranBE");
            printer.putParam("type", "TranBE");// 打印类型
            printer.setId("print");
            buff.setValue("msg", Lang.as("单据未结账直接生效，并且已发送打印数据"));
            return new RedirectPage(this, printer.getUrl());
        }
    }

    public IPage sendPrint() {
        // Hands a print job to FrmSendPrint. For a draft (status 0), printing is refused when
        // report security is on or when draft printing is not allowed for BE slips, and refusals
        // go to msg and back to the slip. Otherwise the command, the slip and the request
        // parameters are stored in the FrmSendPrint buffer, and a notice is left in the cashier
        // buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            // 外部获取数据
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCheckoutBE?tbNo=%s", tbNo);
            String lastUrl = getRequest().getParameter("lastUrl");
            // Without lastUrl, the print page returns to this slip on the cashier screen.
            if (Utils.isEmpty(lastUrl)) {
                lastUrl = url;
            }
            if ("0".equals(status)) { // 暂存单据，判断是否允许暂存时直接打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmTranCheckoutBE")) {

                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BE.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));// 打印提示信息
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", lastUrl);
            ObjectMapper mapper = new ObjectMapper();
            var params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The key of this entry is the printClassName parameter itself, and its value is the
            // type, e.g. TRptTranBE mapped to TranBE.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("logistics", this.getRequest().getParameter("logistics"));
            params.put("cardNo", this.getRequest().getParameter("cardNo"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCheckoutBE")) {
            buff.setValue("msg", Lang.as("打印数据已发送至系统打印服务"));// 打印提示信息
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printInvoice() {
        // Returns JSON for shipping-label and invoice printing: one goods entry per line with
        // code, barcode, "desc,spec" text and integer quantity, plus the head's contact and
        // address fields and the slip status.
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = this.getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            // 编号
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            // 条码
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            // 品名规格
            good.put("DS",
                    String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            // 数量
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBE = new HashMap<>();
        // 单据日期
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        // 快递单号
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        // 联系人
        tranBE.put("contact", headOut.getString("Contact_"));
        // 电话
        tranBE.put("tel", headOut.getString("Tel_"));
        // 详细地址
        tranBE.put("addressC", headOut.getString("Address_"));
        // 线上单号
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        // 商品详情
        tranBE.put("goods", goods);
        // 送货说明
        tranBE.put("remark", headOut.getString("Remark_"));
        // 户名
        tranBE.put("company", headOut.getString("Company_"));
        // 手机号
        tranBE.put("mobile", headOut.getString("Mobile_"));
        // 详细地址 省+市+区+详细地址
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        // 详细地址
        tranBE.put("addressB", address);
        // 订单号
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 修改表体数据
     */
    public IPage modifyBody() {
        // Saves one in-place cell edit. Only Num_, Discount_, OriUP_ and IsFree_ are accepted, and
        // the value must parse as a number. The line is found by It_ and its dependent values
        // recomputed; the slip is saved, the reloaded line is returned as JSON, and the new unit
        // price goes to the customer display.
        JsonPage jsonPage = new JsonPage(this);
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改零售单单身"));

        String tbNo = this.getRequest().getParameter("tbNo_");
        String field = this.getRequest().getParameter("field_");
        double value = 0;
        try {
            value = Double.parseDouble(this.getRequest().getParameter("value_"));
        } catch (NumberFormatException e) {
            return jsonPage.setResultMessage(false, Lang.as("请输入有效的数值"));
        }
        String it = this.getRequest().getParameter("it_");

        // 定义允许修改的字段
        List<String> fields = List.of("Num_", "Discount_", "OriUP_", "IsFree_");

        if (!fields.stream().anyMatch(item -> item.equals(field))) {
            return jsonPage.setResultMessage(false, Lang.as("非法修改的字段"));
        }

        ServiceSign loadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (loadSvr.isFail()) {
            return jsonPage.setResultMessage(false, loadSvr.message());
        }
        DataSet dsBE = loadSvr.dataOut();
        while (dsBE.fetch()) {
            if (dsBE.locate("It_", it)) {
                double goodUP = dsBE.getDouble("GoodUP_");
                dsBE.setValue(field, value); // 当前修改的字段
                /*
                 * 修改单价、折扣、数量、赠品 以目前修改的字段数据为基数，其他字段数据跟进计算
                 */
                if ("IsFree_".equals(field)) {
                    if (value > 0) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("SpareNum_", 0);
                        dsBE.setValue("OriAmount_",
                                Utils.roundTo(dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"), -2));
                    }
                    break;
                }
                boolean isFree = dsBE.getBoolean("IsFree_");
                // 如果修改的是数量字段
                if ("Num_".equals(field)) {
                    // A quantity edit recomputes the amount without rounding, 4 × 12.5 = 50, while
                    // a free line keeps its spare quantity and no amount.
                    if (isFree) {
                        // 如果当前是赠品，那么赠品数量也要一并更新
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        double amount = value * dsBE.getDouble("OriUP_"); // 原币金额 = 数量 * 原币单价
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
                // 如果修改的是折扣比例字段
                if ("Discount_".equals(field)) {
                    // A discount edit sets the price from the list price read before the edit:
                    // GoodUP_ 50 and 0.8 give 40, and 2 units give 80.
                    double oriUP = goodUP * value; // 原币单价 = 原始单价 * 折扣
                    double num = dsBE.getDouble("Num_"); // 数量
                    double amount = num * oriUP; // 原币金额 = 数量 * 原币单价
                    dsBE.setValue("OriUP_", oriUP);
                    if (isFree) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
                // 如果修改的是售价
                if ("OriUP_".equals(field)) {
                    // A price edit sets the discount to the price over the list price, rounded: 45
                    // over 50 gives 0.9.
                    double discount = Utils.roundTo(value / goodUP, -2); // 折扣 = 售价 / 原始单价
                    double num = dsBE.getDouble("Num_"); // 数量
                    double amount = num * value; // 原币金额 = 数量 * 原币单价
                    dsBE.setValue("Discount_", discount);
                    if (isFree) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
            }
        }

        ServiceSign modifySvr = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
        if (modifySvr.isFail()) {
            return jsonPage.setResultMessage(false, modifySvr.message());
        }

        // The slip is downloaded again so the returned line carries the values as saved; an It_
        // with no match returns an empty row.
        ServiceSign reloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            return jsonPage.setResultMessage(false, reloadSvr.message());
        }
        DataSet dataSet = reloadSvr.dataOut();
        DataRow dataBody = new DataRow();
        while (dataSet.fetch()) {
            if (dataSet.locate("It_", it)) {
                dataBody = dataSet.current();
                break;
            }
        }
        jsonPage.put("dataBody", dataBody.json());

        double oriUP = dataBody.getDouble("OriUP_");
        getMachineCode().ifPresent(machineCode -> {
            var topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttReportTopic.publish(topic, MqttReportTopic.Display.单价.payload(oriUP));
        });

        return jsonPage.setResultMessage(true, Lang.as("修改成功"));
    }

    public IPage updatePrint() {
        // Records print results from two comma lists of slip numbers: eSuccess sets IsElectronic_
        // and iSuccess sets IsInvoice_, on one row per number. With eSuccess A,B and iSuccess B,C,
        // B gets both flags. Empty entries are ignored, and two empty lists are refused.
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = this.getRequest().getParameter("eSuccess");
        String iSuccess = this.getRequest().getParameter("iSuccess");
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, Lang.as("单据为空！"));
        }

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        for (String string : eSuccess.split(",")) {
            if (!"".equals(string) && !dataIn.locate("TBNo_", string)) {
                dataIn.append();
                dataIn.setValue("TBNo_", string);
                dataIn.setValue("IsElectronic_", 1); // 1-是，0-否
            }
        }
        for (String string : iSuccess.split(",")) {
            if (!"".equals(string)) {
                if (!dataIn.locate("TBNo_", string)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", string);
                }
                dataIn.setValue("IsInvoice_", 1); // 1-是，0-否
            }
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, Lang.as("操作成功！"));
    }

    private Optional<String> getMachineCode() {
        // Finds the print machine bound to this user. No record gives an empty Optional; otherwise
        // the first record flagged IsLastPrint_ wins, and without one the first record is used.
        // Rows M1 and M2 with only M2 flagged give M2. Each call queries the print service again.
        var dataOut = ((ApiSendPrint) CspServer.target(ApiSendPrint.class)).downloadPrint(this,
                DataRow.of("CorpNo_", getCorpNo(), "UserCode_", getUserCode()));
        if (dataOut.eof()) {
            return Optional.empty();
        }

        String machineCode = dataOut.getString("MachineCode_");
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return Optional.of(machineCode);
    }

    public IPage exportDetail() throws WorkingException {
        // Queues an Excel export of the cashier detail through ExportExcelQueue rather than
        // writing the file in this request.
        return new ExportExcelQueue(this)
                .export("FrmTranCheckoutBE", "FrmTranCheckoutBE.exportDetail");
    }

    public String _call(String cmd) throws Exception {
        return super.callDefault(cmd);
    }
}
