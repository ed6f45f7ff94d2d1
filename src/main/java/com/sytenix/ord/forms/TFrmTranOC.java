/*
 * Web-order pages for TB type OC: a searchable current list, a history list with spreadsheet
 * export, a single-order editor and several batch actions, each public method being one action
 * reached by a URL such as TFrmTranOC.modify. Reads and writes go through local TradeServices,
 * CrmServices or PdmServices calls, and results come back as grids, JSON or one-shot messages.
 * State between requests lives in per-user MemoryBuffer entries. The TFrmTranOC buffer carries the
 * message shown by the list, and the TFrmTranOC.modify buffer carries the current tbNo and message
 * that the editing actions share. Multi-step flows hand off to selection pages by filling those
 * pages' buffers and redirecting.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.other.mall.entity.ShopStatus;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.TradeMallAssignCorpNo;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.api.taobao.qimen.QimenOaidTool;
import site.diteng.common.api.taobao.qimen.QimenOrderCreateImpl;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPage;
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
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a form of module TOrd, guarded by the sell.order.wholesale permission. Prototype
 * scope makes Spring build a new instance for each lookup, so request-bound state such as
 * getRequest is not shared between callers. Implementing ShoppingForm lets the product selection
 * flow call appendBody to add the chosen goods to the order whose number is kept in the
 * TFrmTranOC.modify buffer.
 */
@Description("(该功能仅对部分客户开放)")
@Webform(module = "TOrd", name = "电商订单管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOC extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOC.class);
    /**
     * Maps the TB_ code of a document created by changeTranOCToBE to that document's modify page.
     * For example, a result whose TB_ is BE turns into a link to TFrmTranBE.modify in
     * changeBEStep3. A LinkedHashMap keeps the four entries in insertion order.
     */
    private final static Map<String, String> tran = new LinkedHashMap<>();
    /**
     * Filled once in the static block with four localized area names.
     */
    private final static List<String> arrArea = new ArrayList<>();
    /**
     * Keyed by the string form of LogStatus_ ("0" to "9"). initRightSide looks the order's value
     * up here to label the latest dispatch log entry. A code outside these ten keys has no entry.
     */
    private final static Map<String, String> logStatus = new HashMap<>();
    /**
     * Injected by Spring. It supplies the icon URLs used in grid cells: the chat icon, the lock
     * icon used for decrypting, the attachment clip and the print icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    static {
        arrArea.add(Lang.as("北京"));
        arrArea.add(Lang.as("上海"));
        arrArea.add(Lang.as("天津"));
        arrArea.add(Lang.as("重庆"));
        logStatus.put("0", Lang.as("上游派单"));
        logStatus.put("1", Lang.as("上游退单"));
        logStatus.put("2", Lang.as("下游超时"));
        logStatus.put("3", Lang.as("下游接单"));
        logStatus.put("4", Lang.as("下游拒单"));
        logStatus.put("5", Lang.as("下游撤单"));
        logStatus.put("6", Lang.as("下游发货"));
        logStatus.put("7", Lang.as("总部发货"));
        logStatus.put("8", Lang.as("供应商发货"));
        logStatus.put("9", Lang.as("完成收货"));
        // Keys are TBType enum names, so they must match exactly the TB_ text returned by the
        // conversion service. Any other type gets no entry here.
        tran.put(TBType.BE.name(), "TFrmTranBE.modify");
        tran.put(TBType.BC.name(), "TFrmTranBC.modify");
        tran.put(TBType.AB.name(), "TFrmTranAB.modify");
        tran.put(TBType.RB.name(), "TFrmPaidRB.modify");

    }

    /**
     * Builds the main list. It reads the search conditions into a VuiForm, runs TAppTranOC.search
     * with them, and renders the result as a grid of orders with three optional sub-lines per
     * order. The footer buttons and the checkboxes feed the batch actions (modifySelect,
     * batchUpdateStatus, lock and unlock, conversion to retail). Any message left in the
     * TFrmTranOC buffer by those actions is shown once and then cleared.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单"));
        // Loads clipboard support before the page scripts, because many cells render copyText
        // links that copy a value with one click.
        jspPage.addScriptFile("js/clipboard.min.js");

        UIFooter footer = jspPage.getFooter();
        // The select-all box targets the name checkBoxName. This must match the name of the
        // checkboxes rendered in the 选择 column, because every batch action reads that same request
        // parameter.
        footer.setCheckAllTargetId("checkBoxName");
        UIForm acForm = new UIForm(jspPage.getContent());
        acForm.setId("form2");
        // The grid is created inside this form, so submitting form2 posts each ticked order number
        // as a checkBoxName value to modifySelect.
        acForm.setAction("TFrmTranOC.modifySelect");
        // These buttons call page JavaScript rather than server URLs. The script collects the
        // ticked checkboxes and posts them to the matching batch action, such as batchUpdateStatus
        // or batchLockOC.
        footer.addButton(Lang.as("核准派发"), "javascript:batchUpdateStatus();");
        footer.addButton(Lang.as("核准并转零售单"), "javascript:beachChangeBE();");
        // Plugin buttons for the execute action are inserted here, so they appear after the two
        // approval buttons and before 添加网单.
        Plugins.attachFooter(this, footer, "execute");
        // Adding an order goes straight to appendStep1_vip. That action creates a retail-member
        // order for the default VIP card and opens it in modify.
        footer.addButton(Lang.as("添加网单"), "TFrmTranOC.appendStep1_vip");
        footer.addButton(Lang.as("批量锁定"), "javascript:batchLockOC();");
        footer.addButton(Lang.as("批量解锁"), "javascript:batchUnLockOC();");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("网单被锁定则不允许转为零售单以及派发给下游店家"));
        // 历史网单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("历史网单")).setSite("TFrmTranOC.history").setTarget(UrlRecord.Target._blank.name());
        // Reads the TradeMallAssignCorpNo option for this session. When it is empty, the two batch
        // receipt and payment links are left out, and the script block below greys out button1 and
        // disables its link.
        String assignCorpNo = Application.getBean(TradeMallAssignCorpNo.class).getValue(this);
        if (!Utils.isEmpty(assignCorpNo)) {
            section2.addUrl().setName(Lang.as("网单批次确认收货")).setSite("FrmMonitorOC.receiptSearch");
            section2.addUrl().setName(Lang.as("网单付款")).setSite("FrmMonitorOC.tradePay");
        }
        Plugins.attachMenu(this, section2, "execute");

        // The try-with-resources block keeps the per-user TFrmTranOC buffer open while the page is
        // built. The flash message read at the end and the search form both use this same buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/ord/oc/TFrmTranOC.js");
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptFile("js/ord/oc/QimenDecrypt.js");
            // Startup calls run on the client in this order after the script files above are
            // loaded. The inline style lets long values such as addresses wrap inside grid cells
            // instead of widening the table.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
                html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');");
                if (Utils.isEmpty(assignCorpNo)) {
                    html.println("$('#button1').attr('href','javascript:void(0);').css('background','grey');");
                }
            });

            VuiForm search = new VuiForm(jspPage.getDocument().getHeader());
            // strict(false) lets the data row accept fields that have no block, such as
            // MaxRecord_. The defaults set next go into this row before readAll, so values from a
            // submitted request can replace them.
            search.buffer(buff).action("TFrmTranOC").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // Caps the result at 500 rows unless the user changes the record limit.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString(Lang.as("网单单号"), "TBNo_"));
            // Defaults the order-number filter to OC*, so only OC orders match unless the user
            // edits it.
            search.dataRow().setValue("TBNo_", "OC*");
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").required(true)
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The required date range defaults to today for both ends. A first visit with no input
            // therefore lists only today's orders.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            
            // The empty key comes first and means all shops. Shops whose status equals the 已停用
            // ordinal are left out of this list, while history and the edit forms list every shop.
            Map<String, String> items = new LinkedHashMap<>();
            items.put("", Lang.as("所有店铺"));
            EntityQuery.findMany(this, LinkShopInfoEntity.class).forEach(item -> {
                if (item.getStatus_() != ShopStatus.已停用.ordinal()) {
                    items.put(item.getShop_code_(), item.getShop_name_());
                }
            });
            search.addBlock(style.getString(Lang.as("来源店铺"), "ShopCode_").toMap(items));
            search.addBlock(style.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog(DialogConfig.showLogisticsDialog())
                    .placeholder(Lang.as("请点击选择物流公司")));
            search.addBlock(style.getString(Lang.as("物流单号"), "FastMail_")
                    .placeholder(Lang.as("请输入物流单号")));
            search.addBlock(style.getCodeName(Lang.as("建单人员"), "AppUser_", new String[] { DialogConfig.showUserDialog() })
                    .placeholder(Lang.as("请点击获取建单人员")));
            // Status filter codes: "" for all, -2 for valid documents, 0 for draft, 1 for
            // effective and -1 for void. The default of -2 is set on the next line.
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap("", Lang.as("所有单据"))
                    .toMap("-2", Lang.as("有效单据"))
                    .toMap("0", Lang.as("草稿状态"))
                    .toMap("1", Lang.as("生效状态"))
                    .toMap("-1", Lang.as("作废状态")));
            search.dataRow().setValue("Status_", "-2");
            search.addBlock(style.getString(Lang.as("收货区域"), "baseArea")
                    .dialog(DialogConfig.baseAreaDialogDialog())
                    .placeholder(Lang.as("请点击省市县")).readonly(true));

            // The 转通知单 filter, and the matching grid column further down, appear only when the
            // session's company number equals this literal.
            if ("171005".equals(this.getCorpNo())) {
                search.addBlock(style.getString(Lang.as("转通知单"), "ToNotice_")
                        .toMap("", Lang.as("所有"))
                        .toMap("0", Lang.as("未转"))
                        .toMap("1", Lang.as("已转")));
            }

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The whole search row is sent as the service input. On failure the page returns with
            // the service message and no grid, still inside the buffer block, so the flash message
            // is not consumed.
            ServiceSign svr = TradeServices.TAppTranOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // Only draft orders (Status_ 0) get a checkbox. Effective and void orders can
            // therefore never be posted to the batch actions from this list.
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                int status = record.getInt("Status_");
                if (status == 0) {
                    html.print(
                            "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
                }
            });
            new ItField(grid);
            // Falls back to AppDate_ when the order has no payment time, so the column is never
            // blank for an order that has a creation date.
            new StringField(grid, Lang.as("付款时间"), "PayTime_", 6).createText((record, html) -> {
                String payTime = record.getString("PayTime_");
                if (Utils.isEmpty(payTime)) {
                    payTime = record.getString("AppDate_");
                }
                html.print(payTime);
            }).setAlign("center");
            new TBNoField(grid, Lang.as("网单单号"), "TBNo_", "Status_", 5).createUrl((record, url) -> {
                url.setSite("TFrmTranOC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // ManageNo_ can hold several platform order numbers joined by "|". Each part becomes
            // its own copy link, and "|" is printed between parts but not after the last one. For
            // example, "A|B" gives link A, "|", link B. An empty value still yields one empty
            // link.
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 7).createText((record, html) -> {
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    // escapeJsString runs first because the text sits in a JavaScript string
                    // literal. escapeHtml then runs because that literal sits inside an HTML
                    // attribute. For a value with a double quote, " becomes \" and then \&quot;,
                    // which the browser turns back into \" before running copyText.
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", escapeHtml(escapeJsString(manageNo)),
                            escapeHtml(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });
            // 1 means 厂家 and 2 means 店家; every other value, including 0, shows as 总部.
            new StringField(grid, String.format(Lang.as("发货%s类型"), "<br/>"), "DeliverType_", 2).createText((record, html) -> {
                int deliverType = record.getInt("DeliverType_");
                String deliverName;
                switch (deliverType) {
                    case 1:
                        deliverName = Lang.as("厂家");
                        break;
                    case 2:
                        deliverName = Lang.as("店家");
                        break;
                    default:
                        deliverName = Lang.as("总部");
                        break;
                }
                boolean isTimeOut = record.getBoolean("TimeOut_");
                int receiving = record.getInt("Receiving_");
                // The label turns red only when all four conditions hold: the order has timed out,
                // a factory or shop delivers it, receiving has not reached 1, and a proxy customer
                // is set. For example, type 2 with Receiving_ 0, TimeOut_ true and a ProxyCusCode_
                // prints red 店家.
                if (isTimeOut && deliverType > 0 && receiving < 1 && !Utils.isEmpty(record.getString("ProxyCusCode_"))) {
                    html.println("<font color='red'>%s</font>", deliverName);
                } else {
                    html.println(deliverName);
                }
            }).setAlign("center");
            new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 3);
            // The buyer nick line is added above the shop name only when a nick exists. Its form
            // depends on OrderChannel_, and the shop name is always printed last.
            new StringField(grid, Lang.as("店铺"), "ShopName_", 5).createText((record, html) -> {
                String shopName = record.getString("ShopName_");
                String buyerNick = record.getString("BuyerNick_");
                if (!Utils.isEmpty(buyerNick)) {
                    String orderChannel = record.getString("OrderChannel_");
                    // For the TB and TM channels the nick becomes a chat link. The URL is built
                    // with the nick as uid, then HTML-escaped as a whole for the href, followed by
                    // the chat icon.
                    if (OrderChannel.TB.name().equals(orderChannel) || OrderChannel.TM.name().equals(orderChannel)) {
                        StringBuilder url = new StringBuilder();
                        url.append("https://amos.alicdn.com/getcid.aw?");
                        url.append("v=3&site=cntaobao&groupid=0&s=1&fromid=&");
                        url.append(String.format("uid=%s&status=1&charset=utf-8", buyerNick));
                        html.println(String.format("<a href='%s'><img src='%s' style='width: 1rem;'/>%s</a><br/>",
                                escapeHtml(url.toString()), imageConfig.oc_wangwang(), escapeHtml(buyerNick)));
                    } else if (OrderChannel.PIN_DUO_DUO.name().equals(orderChannel)) {
                        String orderSn = record.getString("ManageNo_");
                        UrlRecord url = new UrlRecord();
                        url.setSite("https://mms.pinduoduo.com/chat-merchant/");
                        url.putParam("orderSn", orderSn);
                        html.println("<a href='%s'>%s</a><br/>", escapeHtml(url.getUrl()), escapeHtml(buyerNick));
                    } else {
                        html.print("<span onclick=\"copyText('%s')\" style='color:#2884cc'>%s</span><br/>",
                                escapeHtml(escapeJsString(buyerNick)), escapeHtml(buyerNick));
                    }
                }
                html.println(escapeHtml(shopName));
            });
            new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);
            // The tracking number becomes a link that opens an external web search for that number
            // in a new tab.
            new StringField(grid, Lang.as("快递单号"), "FastMail_", 6).createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });
            // Joins contact, phone and address with full-width commas. Each empty part is replaced
            // by (无) first. For example, a missing phone gives "Name，(无)，Addr". The span id is the
            // order number, so page scripts can find this cell and replace its text.
            new StringField(grid, Lang.as("收货信息"), "Contact_", 10).createText((record, html) -> {
                String receiver_name = record.getString("Contact_");
                String receiver_phone = record.getString("Mobile_");
                String address = record.getString("Address_");
                String tbNo = record.getString("TBNo_");
                if (Utils.isEmpty(receiver_name)) {
                    receiver_name = Lang.as("(无)");
                }
                if (Utils.isEmpty(receiver_phone)) {
                    receiver_phone = Lang.as("(无)");
                }
                if (Utils.isEmpty(address)) {
                    address = Lang.as("(无)");
                }
                String value = String.format("%s，%s，%s", receiver_name, receiver_phone, address);
                html.print("<span id='%s' onclick=\"copyText('%s')\">%s</span>", escapeHtml(tbNo),
                        escapeHtml(escapeJsString(value)), escapeHtml(value));
                // An asterisk in the phone means the platform masked it. The lock icon calls the
                // page's decrypt function with the order number, which ends in the decrypt action
                // below.
                if (receiver_phone.contains("*")) {
                    html.println("<img src='%s' onclick='decrypt(this, \"%s\", \"%s\")'/>", imageConfig.image_lock(),
                            tbNo, tbNo);
                }
            });

            if ("171005".equals(this.getCorpNo())) {
                new BooleanField(grid, Lang.as("转通知单"), "ToNotice_", 4).setBooleanText(Lang.as("已转"), Lang.as("未转"));
            }

            // The lock link appears only for drafts. It shows the action opposite to the current
            // Locked_ state and passes lock=1 to lock or lock=0 to unlock; lockOC reads that
            // value.
            OperaField opera1 = new OperaField(grid);
            opera1.setName(Lang.as("锁单"));
            opera1.createText((record, html) -> {
                int status = record.getInt("Status_");
                if (status != 0) {
                    html.print("");
                } else {
                    boolean locked = record.getBoolean("Locked_");
                    String text = locked ? Lang.as("解锁") : Lang.as("锁定");
                    String url = String.format("<a href=\"TFrmTranOC.lockOC?tbNo=%s&lock=%s\">%s</a>",
                            record.getString("TBNo_"), locked ? 0 : 1, text);
                    html.println(url);
                }
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setName(Lang.as("商家备注"));
            opera2.setWidth(4);
            opera2.setField("opera2");
            opera2.createText((record, html) -> {
                // Each link toggles the sub-line whose id is built from the row's recNo plus _1,
                // meaning the first extra line (the merchant remark) of that same row.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", record.dataSet().recNo(), Lang.as("备注"));
                html.print(url);
            });

            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField colRemark = new StringField(line1, Lang.as("备注"), "Remark_");
            // The remark cell is editable. Its caption is rebuilt while each row is rendered so
            // that it links to historyRemark with that row's TBNo_.
            colRemark.setReadonly(false).createText((record, html) -> {
                colRemark.setName(String.format("<a href=\"TFrmTranOC.historyRemark?tbNo=%s\" target=\"_blank\">%s</a>", record.getString("TBNo_"), Lang.as("商家备注")));
                html.println(escapeHtml(record.getString("Remark_")));
            });
            // The save button sits on the remark line and calls the page's updateRemark function
            // with the order number. That function posts to the updateRemark action, which replies
            // with a result message.
            ButtonField col11 = new ButtonField(line1, "", "submit", "search");
            col11.createText((record, html) -> html.print(
                    "<button type=\"button\" onclick=\"updateRemark(this,'%s')\">%s</button>", record.getString("TBNo_"), Lang.as("保存")));

            // 客户备注
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            // The buyer's own message is shown read-only in red on the second extra line.
            StringField colBuyer = new StringField(line2, String.format("<font color='red'>%s</font>", Lang.as("客户备注")), "BuyerMessage_");
            colBuyer.createText((record, html) -> html.print("<font color='red'>%s</font>", escapeHtml(record.getString("BuyerMessage_"))));
            colBuyer.setReadonly(true);
            
            // 代发货店铺名称
            AbstractGridLine line3 = grid.getLine(3);
            new StringField(line3, "", "blank");
            // Links the delivering party to a new tab: supplier info for factory delivery (1) or
            // customer info for shop delivery (2). For any other type the switch sets no site.
            new StringField(line3, Lang.as("发货单位"), "ProxyName_", 5).createUrl((record, url) -> {
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1: {
                        String proxySupCode = record.getString("ProxySupCode_");
                        url.setSite("SupInfo");
                        url.putParam("code", proxySupCode);
                        url.setTarget("_blank");
                        break;
                    }
                    case 2: {
                        String proxyCusCode = record.getString("ProxyCusCode_");
                        url.setSite("CusInfo");
                        url.putParam("code", proxyCusCode);
                        url.setTarget("_blank");
                        break;
                    }
                }
            });

            // A clip icon appears first when the order has images (ImageNum_ above 0) and opens
            // the receiving listing. After it comes the text for Receiving_ 0 to 3. Other values
            // print nothing.
            new StringField(line3, Lang.as("收货状态"), "Receiving_", 5).createText((record, html) -> {
                int imageNum = record.getInt("ImageNum_");
                if (imageNum > 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMonitorOC.listing");
                    url.putParam("TBNo_", record.getString("TBNo_"));
                    url.setTarget("_blank");
                    html.println("<a href=\"%s\"><img src='%s' /></a>", url.getUrl(), imageConfig.CLIP());
                }
                int receiving = record.getInt("Receiving_");
                switch (receiving) {
                    case 0:
                        html.println(Lang.as("待备货"));
                        break;
                    case 1:
                        String site1;
                        String logistics = record.getString("Logistics_");
                        // While goods are in transit (Receiving_ 1), an order with a logistics
                        // company links to receipt, and one without links to delivery.
                        if (logistics != null && !"".equals(logistics)) {
                            site1 = String.format("javascript:receipt('%s')", record.getString("TBNo_"));
                        } else {
                            site1 = String.format("javascript:delivery('%s')", record.getString("TBNo_"));
                        }
                        html.println("<a href=\"%s\">%s</a>", site1, Lang.as("送货中"));
                        break;
                    case 2:
                        html.println(Lang.as("已收货"));
                        break;
                    case 3:
                        html.println(Lang.as("已退货"));
                        break;
                }
            });
            new StringField(line3, Lang.as("相关操作"), "Opera", 5).createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMonitorOC.exportPdf");
                url.putParam("tbNo", record.getString("TBNo_"));
                html.println("<a href='%s' target='_blank'><img src='%s' /></a>", url.getUrl(), imageConfig.PRINT());

                // The print link is always shown. 备货 appears only when nothing is prepared yet
                // (Receiving_ 0) and the order is not a retail-member order.
                boolean isBE = record.getBoolean("IsBE_");
                int receiving = record.getInt("Receiving_");
                if (receiving == 0 && !isBE) {
                    html.print(" | ");
                    String link = String.format("<a href=\"javascript:replaceDeliverGoods('%s')\">%s</a>",
                            record.getString("TBNo_"), Lang.as("备货"));
                    html.print(link);
                }
                //判断是否是零售单
                if (isBE) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("FrmMonitorOC.proxyArea");
                    url2.putParam("tbNo", record.getString("TBNo_"));
                    html.println(" | <a href='%s' target='_blank'>%s</a>", url2.getUrl(), Lang.as("下游"));
                }
                UrlRecord url3 = new UrlRecord();
                url3.setSite("FrmMonitorOC.getLogs");
                url3.putParam("tbNo", record.getString("TBNo_"));
                html.println(" | <a href='%s' target='_blank'>%s</a>", url3.getUrl(), Lang.as("日志"));
                // 撤单 is offered while Receiving_ is below 2, and 退货 while it is below 3. For
                // example, an order in transit (1) shows both, a received one (2) shows only 退货,
                // and a returned one (3) shows neither.
                if (receiving < 2) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName(Lang.as("撤单"));
                    url4.setSite("javascript:repeal('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
                if (receiving < 3) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName(Lang.as("退货"));
                    url4.setSite("javascript:returns('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
            });

            // On a PC each extra line is shown only when it has content. The remark line needs a
            // non-empty Remark_, the buyer line a non-empty BuyerMessage_, and the delivery line
            // DeliverType_ equal to 2. The callback runs per record, before that record's lines
            // are written.
            if (!this.getClient().isPhone()) {
                grid.setBeforeOutput(line -> {
                    String buyerMessage = line.dataSet().getString("BuyerMessage_");
                    String remark = line.dataSet().getString("Remark_");
                    line1.setVisible(!"".equals(remark));
                    line2.setVisible(!"".equals(buyerMessage));
                    line3.setVisible(line.dataSet().getInt("DeliverType_") == 2);
                });
                // Column spans are sized so each extra line fills exactly the master row's width.
                // With n master fields, the remark line is 1 blank + (n-2) + 1 button = n. The
                // buyer line is 1 + (n-1) = n. The delivery line is 1 + 3 + 1 + (n-5) = n, for
                // example 14 fields giving 1+3+1+9. Adding or removing a master column keeps these
                // sums right automatically, but adding a cell to a sub-line needs a matching
                // change here.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 2);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line3.getCell(1).setColSpan(3);
                line3.getCell(2).setColSpan(1);
                line3.getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 5);
            }

            // Shows a message left by a redirecting action once, then blanks it so a reload does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Approves and dispatches each ticked order on its own through updateStatus1 with Status_ 1.
     * One failure does not stop the rest. Results go to the list buffer as a message, and the
     * browser is redirected back to the list.
     */
    public IPage batchUpdateStatus() {
        String[] chk = this.getRequest().getParameterValues("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            // No ticked boxes means the parameter is missing entirely, so null is checked rather
            // than an empty array.
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需派发的网单，请选中后再派发！"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            // A LinkedHashMap keeps failures in request order, and a repeated order number keeps
            // only its last message. For example, two failures give the line 其中派发失败2笔： followed by
            // 1、OC1，reason<br/> and 2、OC2，reason<br/>.
            Map<String, String> fail = new LinkedHashMap<>();
            for (String tbNo : chk) {
                LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("Status_", 1);
                if (!svr.exec()) {
                    fail.put(tbNo, svr.message());
                }
            }
            StringBuilder message = new StringBuilder();
            message.append(Lang.as("核准派发完成！"));
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format(Lang.as("其中派发失败%s笔："), fail.size()) + "<br/>");
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
            return new RedirectPage(this, "TFrmTranOC");
        }
    }

    /**
     * Read-only view of older orders. It uses the same search service as the list, with its own
     * buffer TFrmTranOC.history and a 90-day default range. It adds an XLS export link that
     * replays the same query.
     */
    public IPage history() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("历史网单"));
        jspPage.addScriptFile("js/clipboard.min.js");
        jspPage.addScriptFile("js/layer/layer.js");

        this.setName(Lang.as("历史网单"));

        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看网单历史，默认查询时间90天"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.history")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/ord/oc/TFrmTranOC.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
                html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmTranOC.history").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // On a phone the logistics and area filters stay hidden by default and a phone
            // template is used. On a PC they can be shown on demand and a PC template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_history_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_history_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString(Lang.as("网单单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", "OC*");
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The start date defaults to 90 days before today, in line with the help text.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -90));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));

            Map<String, String> items = new LinkedHashMap<>();
            items.put("", Lang.as("所有店铺"));
            // Unlike the main list, disabled shops are also offered here, so orders from shops
            // that have since been disabled can still be found.
            EntityQuery.findMany(this, LinkShopInfoEntity.class).forEach(item -> {
                items.put(item.getShop_code_(), item.getShop_name_());
            });
            search.addBlock(style.getString(Lang.as("来源店铺"), "ShopCode_").toMap(items));
            search.addBlock(style.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog(DialogConfig.showLogisticsDialog())
                    .placeholder(Lang.as("请点击选择物流公司"))).display(display);
            search.addBlock(style.getString(Lang.as("物流单号"), "FastMail_")
                    .placeholder(Lang.as("请输入物流单号")));
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap("", Lang.as("所有单据"))
                    .toMap("-2", Lang.as("有效单据"))
                    .toMap("0", Lang.as("草稿状态"))
                    .toMap("1", Lang.as("生效状态"))
                    .toMap("-1", Lang.as("作废状态")));
            search.dataRow().setValue("Status_", "-2");
            search.addBlock(style.getString(Lang.as("收货区域"), "baseArea")
                    .dialog(DialogConfig.baseAreaDialogDialog())
                    .placeholder(Lang.as("请点击省市县")).readonly(true)).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.TAppTranOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("下单时间"), "AppDate_", 6).setAlign("center");
            new TBNoField(grid, Lang.as("网单单号"), "TBNo_", "Status_", 5)
                    .createUrl((record, url) -> url.setSite("javascript:showTbNo('%s')", record.getString("TBNo_")));
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 7).createText((record, html) -> {
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", escapeHtml(escapeJsString(manageNo)),
                            escapeHtml(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });
            new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 3);
            new StringField(grid, Lang.as("店铺"), "ShopName_", 5);
            new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);
            new StringField(grid, Lang.as("快递单号"), "FastMail_", 6).createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });
            // Unlike the main list, empty parts are not replaced with (无), and there is no span id
            // and no decrypt icon.
            new StringField(grid, Lang.as("收货信息"), "Contact_", 10).createText((record, html) -> {
                String contact = record.getString("Contact_");
                String mobile = record.getString("Mobile_");
                String address = record.getString("Address_");
                String value = String.format("%s，%s，%s", contact, mobile, address);
                html.print("<span onclick=\"copyText('%s')\">%s</span>", escapeHtml(escapeJsString(value)),
                        escapeHtml(value));
            });


            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField colRemark = new StringField(line1, Lang.as("备注"), "Remark_");
            colRemark.createText((record, html) -> {
                colRemark.setName(String.format("<a href=\"TFrmTranOC.historyRemark?tbNo=%s\" target=\"_blank\">%s</a>", record.getString("TBNo_"), Lang.as("商家备注")));
                html.println(escapeHtml(record.getString("Remark_")));
            });

            // 客户备注
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            StringField colBuyer = new StringField(line2, String.format("<font color='red'>%s</font>", Lang.as("客户备注")), "BuyerMessage_");
            colBuyer.createText((record, html) -> html.print("<font color='red'>%s</font>", escapeHtml(record.getString("BuyerMessage_"))));
            colBuyer.setReadonly(true);

            if (!this.getClient().isPhone()) {
                grid.setBeforeOutput(line -> {
                    String buyerMessage = line.dataSet().getString("BuyerMessage_");
                    String remark = line.dataSet().getString("Remark_");
                    line1.setVisible(!"".equals(remark));
                    line2.setVisible(!"".equals(buyerMessage));
                });
                // Both extra lines span n-1 columns after one blank cell, because history has no
                // save button on the remark line.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The export link carries the search service id and its export key, so the export
            // action can rerun the same query without this page's form values.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TFrmTranOC.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues the spreadsheet export. The first name is the page to return to, and the second
        // is this export action.
        return new ExportExcelQueue(this).export("TFrmTranOC.history", "TFrmTranOC.export");
    }

    //手机不支持显示此页面
    public IPage execute_phone() {
        // Returns only a message page saying the menu is not available on phones.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.setMessage(Lang.as("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！"));
        return jspPage;
    }

    /**
     * Lists every merchant-remark change for the tbNo request parameter. It shows a service
     * failure as a message and gives phones a two-line layout.
     */
    public IPage historyRemark() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("商家备注历史查询"));

        String tbNo = this.getRequest().getParameter("tbNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("网单商家备注历史查询"));
        section.addLine(Lang.as("网单单号：%s"), tbNo);

        ServiceSign svr = TradeServices.TAppTranOC.getHistoryRemark.callLocal(this, DataRow.of("TBNo_", tbNo));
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

        // On a phone, the number and remark share one line, and user and time go into a small
        // table on a second line.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
        }
        return jspPage;
    }

    /**
     * AJAX endpoint for the list's remark save button. It writes the ResultMessage straight to the
     * response and returns no page.
     */
    public void updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = this.getRequest().getParameter("tbNo");
        String payRemark = this.getRequest().getParameter("remark");
        ServiceSign svr = TradeServices.TAppTranOC.saveRemark.callLocal(this, DataRow.of("Remark_", payRemark, "TBNo_", tbNo));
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
     * Step 1 of adding a wholesale order. It first empties the TFrmTranOC.append buffer so values
     * from an earlier attempt are not reused. It then fills the SelectCusInfo buffer with the
     * return target appendHead_cus, the previous page and the title, and redirects to that
     * selection page.
     */
    public IPage appendStep1_cus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOC.appendHead_cus");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", Lang.as("第1步：选择批发客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Step 2 of adding a wholesale order. The first request renders a form pre-filled from the
     * chosen customer's area and contact. When the form posts back with an opera parameter, the
     * order is created and the user is sent to its modify page.
     */
    public IPage appendHead_cus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("登记网单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.append")) {
            String cusCode = jspPage.getValue(buff, "code");
            // Without a customer code the user is sent back to the customer selection step, with
            // the message stored in the append buffer.
            if ("".equals(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空"));
                return new RedirectPage(this, "TFrmTranOC.appendStep1_cus");
            }
            DataRow record = getCusInfo(cusCode);
            UIFormVertical form = initAppend(jspPage, record);
            String submit = this.getRequest().getParameter("opera");
            // No opera parameter means this is the first render rather than a save, so the
            // pre-filled form is returned as is.
            if (submit == null) {
                return jspPage;
            }
            // Wholesale orders are created with IsBE_ false and head-office delivery (DeliverType_
            // 0). copyValues then adds the form's fields on top, so a field of the same name from
            // the form replaces these starting values.
            DataRow headIn = DataRow.of("CusCode_", cusCode, "IsBE_", false, "DeliverType_", 0);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.TAppTranOC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Dispatches the order given by the tbNo parameter with Status_ 1. The outcome goes into the
     * modify buffer's message, and the browser is redirected to modify with the same tbNo.
     */
    public IPage updateStatus1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("网单派发完成，已向当前送货区域的零售店发送订单消息！"));
            }
            return new RedirectPage(this, "TFrmTranOC.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Switches the order to head-office delivery through SvrMonitorOC.changeToHQ. The order number
     * is sent as an appended body row, not in the head, unlike most calls here.
     */
    public IPage changeDeliverType() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            LocalService svr = new LocalService(this, TradeServices.SvrMonitorOC.changeToHQ.id());
            svr.dataIn().append().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("网单已改为总部发货！"));
            }
            return new RedirectPage(this, "TFrmTranOC.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Fetches one customer and copies only the five area levels plus contact and mobile into a new
     * row. That row pre-fills the append form. A service failure becomes a WorkingException.
     */
    private DataRow getCusInfo(String cusCode) throws WorkingException {
        DataRow record = new DataRow();
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle
                .callLocal(this, DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataRow headOut = svr.dataOut().head();
        //收货地区取客户的基本信息
        record.setValue("Area1_", headOut.getString("Area1_"));
        record.setValue("Area2_", headOut.getString("Area2_"));
        record.setValue("Area3_", headOut.getString("Area3_"));
        record.setValue("Area4_", headOut.getString("Area4_"));
        record.setValue("Area5_", headOut.getString("Area5_"));
        record.setValue("Contact_", headOut.getString("Contact_"));
        record.setValue("Mobile_", headOut.getString("Mobile_"));
        return record;
    }

    /**
     * Creates a retail-member order (IsBE_ true) for the default VIP card's customer and card. It
     * uses head-office delivery and the system's own DITENG channel. Any failure is stored in the
     * list buffer, and the browser is redirected back to the list.
     */
    public IPage appendStep1_vip() {
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOC");
            }
            DataSet dataOut = svr1.dataOut();
            String cardNo = dataOut.head().getString("CardNo_");
            String cusCode = dataOut.head().getString("CusCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("IsBE_", true);
            headIn.setValue("CardNo_", cardNo);
            headIn.setValue("DeliverType_", 0);
            headIn.setValue("OrderChannel_", OrderChannel.DITENG.name());
            ServiceSign svr = TradeServices.TAppTranOC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Starts assigning a proxy customer. It empties the modifyCus buffer, checks that a tbNo can
     * still be obtained through getValue, then points the SelectTradeZone page at modifyStep2_cus.
     */
    public IPage modifyStep1_cus() throws DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modifyCus")) {
            buff.clear();
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("单号不能为空"));
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectTradeZone")) {
            buff.setValue("selectTarget", "TFrmTranOC.modifyStep2_cus");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", Lang.as("选择代发客户"));
        }
        return new RedirectPage(this, "SelectTradeZone");
    }

    /**
     * Completes the assignment with the tbNo and the chosen code, both read through the modifyCus
     * buffer. It calls updateToCus and reopens the order. Empty values and service failures are
     * thrown as exceptions instead of being shown as messages.
     */
    public IPage modifyStep2_cus() throws DataValidateException, WorkingException {
        JspPage jspPage = new JspPage(this);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modifyCus")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("单号不能为空"));
            }

            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                throw new DataValidateException(Lang.as("客户编号不能为空"));
            }
            ServiceSign svr = TradeServices.TAppTranOC.updateToCus.callLocal(this, DataRow.of("TBNo_", tbNo, "Code_", code));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
        return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
    }

    /**
     * Builds the add form used by appendHead_cus. Its cascading area lists are filled in order:
     * province options come from the key Area1_, and each lower level is filled only once the
     * level above has a value.
     */
    private UIFormVertical initAppend(UICustomPage jspPage, DataRow record) {
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、订单来源是系统可不用填写管理编号"));
        section1.addLine(Lang.as("2、收件信息可在订单创建完成以后导入"));

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmTranOC.appendHead_cus");
        form.setRecord(record);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

        new OptionField(form, Lang.as("订单来源"), "OrderChannel_").copyValues(OrderChannel.getItems());

        Map<String, String> items = new LinkedHashMap<>();
        EntityQuery.findMany(this, LinkShopInfoEntity.class).forEach(item -> {
            items.put(item.getShop_code_(), item.getShop_name_());
        });
        new OptionField(form, Lang.as("来源店铺"), "ShopCode_").put("", Lang.as("选择店铺")).copyValues(items);

        new StringField(form, Lang.as("管理编号"), "ManageNo_").setPlaceholder(Lang.as("管理编号不允许为空")).setAutofocus(true);

        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> html.println("page_main();"));
        BaseArea base = Application.getBean(this, BaseArea.class);
        List<String> area1List = base.getBaseArea("Area1_");
        OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
        for (String area : area1List) {
            fdArea1.put(area, area);
        }
        OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
        OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
        OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
        new StringField(form, Lang.as("详细地址"), "Area5_").setPlaceholder(Lang.as("请输入收货人地址"));
        new StringField(form, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
        new StringField(form, Lang.as("手机号码"), "Mobile_").setPlaceholder(Lang.as("请输入收货人手机号码"));
        new TextAreaField(form, Lang.as("订单备注"), "Remark_").setPlaceholder(Lang.as("限200字以内")).setRows(3).setMaxlength(200);
        // readAll must run before the cascade below, because the city, district and street options
        // depend on the values just read into the form.
        form.readAll();

        // Lower levels are looked up with the selected ancestors joined by backticks. With
        // province P, city C and district D, the keys are P, then P`C, then P`C`D. An empty level
        // stops the chain, so its children keep no options.
        if (!"".equals(fdArea1.getString())) {
            List<String> area2 = base.getBaseArea(fdArea1.getString());
            for (String area : area2) {
                fdArea2.put(area, area);
            }
        }
        if (!"".equals(fdArea2.getString())) {
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                fdArea3.put(area, area);
            }
        }
        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        return form;
    }

    /**
     * Editor for one order, keyed by tbNo from the modify buffer. It shows head fields and status
     * buttons, applies a submitted status change, re-downloads the order, and then builds the body
     * grid and right-hand panels according to the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("修改网单"));

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的网单单号"));
                    return jspPage;
                }
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                this.initHeadFields(search);
                // The four buttons share the field status. Save is a plain button that posts the
                // grid by script through saveTran to saveData, and 作废 asks for confirmation in
                // script first. Only submit buttons reach readAll with their value: 1, -1 or 0.
                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('TFrmTranOC.saveData',this)");
                ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
                ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");
                ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
                bt3.setCSSClass_phone("revoke");

                ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();
                // Head-office orders revoke through the page's revocation function with the
                // ManageNo_, instead of submitting status 0 directly.
                if (dataOut.head().getInt("DeliverType_") == 0) {
                    bt3.setType("button").setOnclick(String.format("revocation(this,'%s')", dataOut.head().getString("ManageNo_")));
                }
                ButtonField submit = search.readAll();
                if (submit != null) {
                    // The pressed button's value is parsed as the target status and mapped to a
                    // service by getUpdateStatusService. For example, 生效 gives 1 and
                    // TAppTranOC.updateStatus1. ManageNo_ is taken from the copy downloaded just
                    // above.
                    int updateStatus = Integer.parseInt(submit.getData());
                    LocalService svr3 = new LocalService(this, getUpdateStatusService(updateStatus));
                    DataRow headIn3 = svr3.dataIn().head();
                    headIn3.setValue("Status_", updateStatus);
                    headIn3.setValue("TBNo_", tbNo);
                    headIn3.setValue("ManageNo_", dataOut.head().getString("ManageNo_"));
                    if (!svr3.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(),
                                svr3.message()));
                    } else {
                        // A non-empty Message_ from the service replaces the generic success text.
                        String message = svr3.dataOut().head().getString("Message_");
                        if ("".equals(message)) {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        } else {
                            jspPage.setMessage(message);
                        }
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
                // The order is downloaded again after any status change, so the status, buttons
                // and grid below reflect what the service stored and not the earlier copy.
                LocalService svr3 = new LocalService(this, TradeServices.TAppTranOC.download.id());
                svr3.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr3.exec()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());

                int status = dataOut.head().getInt("Status_");

                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modify.js");
                jspPage.addScriptFile("js/layer/layer.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("clearNearHidden();");
                    // Passes the user's auto-save interval from TranAutoSave to the page script
                    // initTran.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });

                // A draft keeps save, 生效 and 作废 and loses 撤销. Any other status keeps only 撤销, and
                // a void order (-1) loses that too, so it has no buttons.
                if (status == 0) {
                    header.setPageTitle(Lang.as("修改网单"));
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle(Lang.as("查看网单"));
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == -1) {
                        search.getButtons().remove(bt3);
                    }
                }
                String formId = "TFrmTranOC";
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction(formId + ".deleteBody");
                // The grid sits in a form whose action is deleteBody. The per-row delete links
                // call deleteAlter with that URL and the row's It_.
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");

                initBodyFields(grid, status);

                UIFooter footer = jspPage.getFooter();
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), "TFrmTranOC.selectProduct");
                }

                initRightSide(jspPage, dataOut);

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                // A draft is recorded in ShoppingImpl with its row count, so product selection can
                // add to it. Once the order leaves draft, its record is deleted.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OC, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OC, tbNo);
                }
            }
            return jspPage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Edits the logistics company, receiver and the five address parts of the order in the modify
     * buffer. A post with opera saves through TAppTranOC.modify and returns to modify with a
     * message; on failure it reloads this page with the service message.
     */
    public IPage setAddress() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("收货信息"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }
            ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow record = dataOut.head();
            UIFormVertical search = jspPage.createForm();
            search.setAction("TFrmTranOC.setAddress");
            search.setRecord(record);
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", search.getId()));

            StringField col1 = new StringField(search, Lang.as("物流公司"), "Logistics_");
            col1.setDialog("showLogisticsDialog");
            col1.setPlaceholder(Lang.as("请选择合适的物流公司"));
            new StringField(search, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
            new StringField(search, Lang.as("手机号码"), "Mobile_").setPlaceholder(Lang.as("请输入收货人手机"));

            BaseArea base = Application.getBean(this, BaseArea.class);
            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(search, Lang.as("省份"), "Area1_");
            for (String area : area1List) {
                fdArea1.put(area, area);
            }
            OptionField fdArea2 = new OptionField(search, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(search, Lang.as("县区"), "Area3_");
            OptionField fdArea4 = new OptionField(search, Lang.as("街道"), "Area4_");
            new TextAreaField(search, Lang.as("详细地址"), "Area5_").setRows(5).setCols(15).setPlaceholder(Lang.as("请输入详细地址"));

            search.readAll();
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));
            // Same province, city, district and street cascade as initAppend, using keys joined by
            // backticks, and it runs after readAll for the same reason.
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
            }
            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base
                        .getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
            }
            if (!"".equals(fdArea3.getString())) {
                List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(),
                        fdArea2.getString(), fdArea3.getString()));
                for (String area : area4) {
                    fdArea4.put(area, area);
                }
            }
            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                // Starts from the order number and adds every form field, so the modify service
                // receives only the head values edited here.
                DataRow headIn = DataRow.of("TBNo_", tbNo);
                headIn.copyValues(search.current());
                ServiceSign svr = TradeServices.TAppTranOC.modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranOC.setAddress");
                }
                buff.setValue("msg", Lang.as("收货信息修改成功"));
                return new RedirectPage(this, "TFrmTranOC.modify");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the head fields for modify. Only the date, salesman, source shop and merchant remark
     * are editable. Unlike the main list, the shop list here includes disabled shops, so an
     * order's existing shop still has an option.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, Lang.as("网单单号"), "TBNo_").setReadonly(true);
        new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new DoubleField(search, Lang.as("网单金额"), "TOriAmount_").setReadonly(true);
        new CusField(search, Lang.as("客户简称"), "CusCode_", "CusName_").setReadonly(true);

        new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                .setDialog(DialogConfig.showsalesmanDialog())
                .setPlaceholder(Lang.as("请点击选择业务人员"));

        Map<String, String> items = new LinkedHashMap<>();
        EntityQuery.findMany(this, LinkShopInfoEntity.class).forEach(item -> {
            items.put(item.getShop_code_(), item.getShop_name_());
        });
        new OptionField(search, Lang.as("来源店铺"), "ShopCode_").put("", Lang.as("选择店铺")).copyValues(items);

        new DoubleField(search, Lang.as("积分抵扣"), "IntegralAmount_").setReadonly(true);
        new StringField(search, Lang.as("商家备注"), "Remark_");

        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        new StringField(search, Lang.as("更新时间"), "UpdateDate_").setReadonly(true);
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
        new StringField(search, Lang.as("建档时间"), "AppDate_").setReadonly(true);
    }

    /**
     * Adds the body columns for modify. Quantity, free-gift flag and line remark are editable only
     * in draft; unit price is set editable for every status. onGridEdit is hooked to quantity,
     * price and gift so the page script can react to those edits.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");

        new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        col2.getEditor().setOnUpdate("onGridEdit()");

        //判断单据状态是草稿状态时商品数量才能修改
        col2.setReadonly(status != 0);

        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
        col5.getEditor().setOnUpdate("onGridEdit()");
        col5.setReadonly(false);
        DoubleField col8 = new DoubleField(grid, Lang.as("零售价"), "GoodUP_", 3);
        col8.setReadonly(true);
        BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
        col6.setAlign("center");

        col6.getEditor().setOnUpdate("onGridEdit()");
        col6.setReadonly(status != 0);

        DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
        new DoubleField(grid, Lang.as("库存"), "Stock_", 3);

        OperaField opera1 = new OperaField(grid);
        opera1.setName(Lang.as("查看"));
        opera1.setWidth(3);
        opera1.setField("opera1");
        opera1.setShortName("");
        opera1.createUrl((record, url) -> {
            url.setSite("TFrmTranOC.modifyBody");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.putParam("it", record.getString("It_"));

        });
        // The delete column exists only for drafts. The phone layout below therefore adds fdDelete
        // only in the draft branch, where it is not null.
        OperaField fdDelete = null;

        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> url
                    .setSite(String.format("javascript:deleteAlter('TFrmTranOC.deleteBody',%s)", record.getInt("It_"))));
        }

        OperaField opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue(Lang.as("备注"));
        opera2.setName(Lang.as("备注"));
        opera2.setShortName("");
        opera2.createUrl((record, url) -> {
            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
        });

        // 备注
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        //判断是否草稿状态进行修改备注
        col12.setReadonly(status != 0);
        // The remark line has one blank cell plus a cell spanning n-1 columns, so it matches the
        // master row's width of n fields.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);


        // Phones get a stacked layout with one small table per value. On a PC the remark line of
        // each row is hidden when its Remark_ is empty.
        if (this.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(it, col1, opera1, fdDelete);
            } else {
                grid.addLine().addItem(it, col1, opera1);
            }
            grid.addLine().addItem(col2).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
        } else {
            // 备注隐藏
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
    }

    /**
     * Fills the right-hand panels from the downloaded order: order info, receiver info with a copy
     * link, totals, action links that depend on status, type and delivery, and the latest dispatch
     * log.
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut)
            throws Exception {
        DataRow record = dataOut.head();
        String tbNo = record.getString("TBNo_");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 网单信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // OrderChannel.get must recognise the stored OrderChannel_ code; the platform name of that
        // channel is what gets shown.
        section1.addLine(Lang.as("渠道来源：%s"), OrderChannel.get(record.getString("OrderChannel_")).getPlatform());

        section1.addLine(Lang.as("店铺名称：%s"), record.getString("ShopName_"));
        boolean isBE = record.getBoolean("IsBE_");
        if (isBE) {
            section1.addLine(Lang.as("网单类型：零售会员"));
            section1.addLine(Lang.as("会员简称：%s"), record.getString("VipName_"));
        } else {
            section1.addLine(Lang.as("网单类型：批发客户"));
        }
        int deliverType = record.getInt("DeliverType_");

        // Only 0 shows as 总部; any other value, including factory delivery 1, shows as 店家.
        section1.addLine(Lang.as("发货类型：%s"), deliverType == 0 ? Lang.as("总部") : Lang.as("店家"));

        // 收货信息
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("收货信息"));
        section2.setId("receiving");
        String orderChannel = record.getString("OrderChannel_");

        section2.addLine(Lang.as("收货人员：%s"), record.getString("Contact_"));
        section2.addLine(Lang.as("手机号码：%s %s"), record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine(Lang.as("收货地址：%s"), record.getString("Address_"));
        section2.addLine(Lang.as("物流公司：%s"), record.getString("Logistics_"));
        section2.addLine(Lang.as("快递单号：%s"), record.getString("FastMail_"));

        // Freight is listed only for the DITENG_C_MALL channel.
        if (OrderChannel.DITENG_C_MALL.name().equals(orderChannel)) {
            section2.addLine(Lang.as("运费：%s"), record.getDouble("FreightAmount_"));
        }

        jspPage.addScriptFile("js/clipboard.min.js");
        UrlMenu operaUrl = section2.getOperaUrl();
        operaUrl.setName(Lang.as("复制"));
        // Copies the receiver panel's text by joining the text of every paragraph under #receiving
        // with spaces. This works because section2 was given that id above.
        operaUrl.setUrl("javascript:copyText($('#receiving').find('.contents p').map(function(){return $(this).text()}).get().join(' '))");


        // 合计数据
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(Lang.as("数据合计"));
        // Totals are summed over all body rows of the downloaded order. The ids totalNum and
        // totalAmount let the page script update the totals after grid edits.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_", "OriAmount_");
        sum.run();
        new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
        new StrongItem(section3).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");

        // 操作
        UISheetUrl section4 = new UISheetUrl(toolbar);
        int status = record.getInt("Status_");
        // Editing actions are offered only for drafts. Within those, retail-member orders get
        // 核准并转零售单 when delivered by head office (0), or dispatch plus an optional proxy-customer
        // link when delivered by a shop (2).
        if (status == 0) {
            if (isBE) {
                //零售店

                if (deliverType == 0) {
                    String siteBE = String.format("TFrmTranOC.changeBEStep1?tbNo=%s", tbNo);
                    section4.addUrl().setName(Lang.as("核准并转零售单")).setSite(siteBE);
                } else if (deliverType == 2) {
                    section4.addUrl().setName(Lang.as("核准派发")).setSite("TFrmTranOC.updateStatus1").putParam("tbNo", tbNo);

                    // 指定代发客户 appears only when the user can reach the FrmTradeMall menu.
                    if (CusMenus.isOrderMenu(this, "FrmTradeMall")) {
                        String site1 = String.format("TFrmTranOC.modifyStep1_cus?tbNo=%s", tbNo);
                        section4.addUrl().setName(Lang.as("指定代发客户")).setSite(site1);
                    }
                }
            }

            Plugins.attachMenu(this, section4, "modify");

            //判断用户是否有查看批发价的权限
            ReportOptions report = new ReportOptions(this);
            // 计算毛利 is hidden when the user's wholesale-price setting is upHide, so profit cannot
            // be worked out without seeing wholesale prices.
            boolean isShowWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
            if (isShowWholesaleUP) {
                section4.addUrl().setName(Lang.as("计算毛利")).setSite("TFrmTranOC.getProfit");
            }

            section4.addUrl().setName(Lang.as("导入收货地址"))
                    .setSite("javascript:loadingAddress()");
            section4.addUrl().setName(Lang.as("导入组合商品"))
                    .setSite("TFrmTranOC.appendFromBind");

            section4.addUrl().setName(Lang.as("修改收货信息"))
                    .setSite("TFrmTranOC.setAddress");
        }

        // 电商订单日志
        String manageNo = record.getString("ManageNo_");
        // The platform order log link is shown for every status and opens with this order's
        // ManageNo_.
        section4.addUrl().setName(Lang.as("电商订单日志")).setSite("FrmOrderHistory")
                .setTarget("_blank").putParam("manageNo", manageNo);

        // 网单日志
        UISheetHelp section5 = new UISheetHelp(toolbar);
        // When HasLog_ is set, the panel shows the latest dispatch log's type, time and content,
        // with a link to the full log. The type label comes from logStatus.
        if (record.getBoolean("HasLog_")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMonitorOC.getLogs");
            url.putParam("tbNo", tbNo);
            section5.setCaption(String.format("%s | <a href='%s'>%s</a>", Lang.as("网单派发日志"), url.getUrl(), Lang.as("更多")));
            section5.addLine(Lang.as("类型：%s"), logStatus.get(record.getString("LogStatus_")));
            section5.addLine(Lang.as("时间：%s"), record.getString("AppDate_"));
            section5.addLine(Lang.as("内容：%s"), record.getString("Log_"));
        } else {
            section5.setCaption(Lang.as("网单操作日志"));
            section5.addLine(Lang.as("网单暂无操作日志"));
        }

        // The receiving state line goes to the end of the first panel, after the delivery type.
        int receiving = record.getInt("Receiving_");
        section1.addLine(Lang.as("收货状态：%s"), getReceivingName(receiving));
        // 转总部发货 is offered only for shop-delivered orders (2) that are not void and not yet
        // received. For example, Receiving_ 1 qualifies but 2 does not.
        if (status != -1 && receiving < 2 && deliverType == 2) {
            section4.addUrl().setSite("TFrmTranOC.changeDeliverType").setName(Lang.as("转总部发货")).putParam("tbNo", tbNo);
        }
    }

    /**
     * Maps Receiving_ 0 to 3 to labels, and any other value to an empty string. The list grid uses
     * its own switch, where 1 reads 送货中 instead of 发货中.
     */
    private String getReceivingName(int receiving) {
        String receivingName;
        switch (receiving) {
            case 0:
                receivingName = Lang.as("待备货");
                break;
            case 1:
                receivingName = Lang.as("发货中");
                break;
            case 2:
                receivingName = Lang.as("已收货");
                break;
            case 3:
                receivingName = Lang.as("已退货");
                break;
            default:
                receivingName = "";
        }
        return receivingName;
    }

    /**
     * Replaces the five characters &, <, >, " and ' with HTML entities, so a value can be printed
     * as element text or inside a quoted attribute. Null gives an empty string. For example, a<b
     * becomes a&lt;b, and & is handled per character, so an existing entity is escaped again.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                    sb.append("\\u003c");
                    break;
                case '>':
                    sb.append("\\u003e");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 0 maps to updateStatus0 and 1 to updateStatus1. Every other value, including -1 from 作废,
     * falls through to updateStatus3.
     */
    private String getUpdateStatusService(int updateStatus) {
        if (updateStatus == 0) {
            return "TAppTranOC.updateStatus0";
        } else if (updateStatus == 1) {
            return "TAppTranOC.updateStatus1";
        } else {
            return "TAppTranOC.updateStatus3";
        }
    }

    /**
     * AJAX delete of one body row, with It_ taken from the request. The ResultMessage is written
     * directly to the response, and null is returned so no page is rendered.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // Throws DataValidateException when the buffer has no order number, before any service
            // is called.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到网单网单"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranOC.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * AJAX save of the whole modify page. The posted JSON carries head values and changed rows.
     * They are merged into a fresh download of the order, and the whole merged dataset is sent to
     * TAppTranOC.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            // Reads tbNo straight from the buffer, not through getValue, so a tbNo request
            // parameter is not used here.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr1 = new LocalService(this, TradeServices.TAppTranOC.download.id());
        DataRow headIn1 = svr1.dataIn().head();
        headIn1.setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        // 保存数据
        DataSet dataOut = svr1.dataOut();
        // Posted head values replace the downloaded head field by field, and fields not posted
        // keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        // Only It_, Num_, OriUP_, Remark_ and IsFree_ are copied from posted rows, so other row
        // fields such as OriAmount_ or PartCode_ keep the downloaded values.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Num_", "OriUP_", "Remark_", "IsFree_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            // Rows are matched by It_. One unknown line number aborts the whole save before the
            // modify service is called, so nothing is partly saved.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // 保存网单数据
        ServiceSign svr2 = TradeServices.TAppTranOC.modify.callLocal(this, dataOut);
        // Only the modify call decides the success reply; the row merge above makes no service
        // calls.
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr2.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 行编辑
    public IPage modifyBody() {
        // One-row body editor. BuildModifyRecord loads the row with TAppTranOC.download and saves
        // with TAppTranOC.modify, returning to TFrmTranOC. The anonymous subclass supplies the
        // script, the fields and the help text.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("修改网单单身"));
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modifyBody.js");
                // The page script receives the order status so it can lock the inputs of a
                // non-draft order.
                jspPage.addScriptCode(html -> html.print("page_main(%s);", headIn.getInt("Status_")));
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                // Shows Desc_, followed by a full-width comma and Spec_ when Spec_ is not empty.
                // For example, Bolt plus M6 shows Bolt，M6.
                new StringField(search, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
                // Quantity, price and the gift flag are wired to script handlers so the read-only
                // amount can be recalculated as they change.
                new DoubleField(search, Lang.as("数量"), "Num_").setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                        .setOnclick("this.select()");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 帮助
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护网单单身"));
            }
        }.build(jspPage, this, "TFrmTranOC", "TAppTranOC.download", "TAppTranOC.modify");
    }

    /**
     * Non-AJAX variant of deleteBody. The result goes into the modify buffer's message, and the
     * browser is redirected back to modify.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr = TradeServices.TAppTranOC.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOC.modify");
    }

    public IPage selectProduct() throws TBNotSupportException {
        // The selection page is chosen by SelectPageFactory for this action name. Goods picked
        // there come back through appendBody.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOC.selectProduct");
        return gather.exec();
    }

    /**
     * Adds selected goods to the draft in the modify buffer. Rows that already exist with the same
     * PartCode_ and IsFree_ get more quantity. New rows are priced from the VIP card for
     * retail-member orders or from the customer's price chain otherwise. The whole order is then
     * saved once with TAppTranOC.modify. Problems are reported through sh messages, never thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage(Lang.as("网单单号为空，请返回订单列表重新操作"));
                return;
            }
            {
                // Part codes containing BGS` are combo goods from appendFromBind and are expanded
                // into their member goods. When any combo yields members, the list used below
                // becomes only those expanded rows.
                List<ShopRecord> binds = new ArrayList<>();
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    if (partCode.contains("BGS`")) {
                        binds.addAll(getBindGoods(item));
                    }
                }
                if (!binds.isEmpty()) {
                    items = binds;
                }
            }
            ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            DataSet dataOC = svr1.dataOut();
            boolean isBE = dataOC.head().getBoolean("IsBE_");
            String cusCode = dataOC.head().getString("CusCode_");
            String cardNo = dataOC.head().getString("CardNo_");
            GetVipProductPrice priceVip = new GetVipProductPrice(this);
            GetCusProductPrice priceCus = new GetCusProductPrice(this, cusCode);
            // For wholesale orders, prices are prepared only for goods not yet on the order with
            // the same free flag, since existing rows keep their price and only gain quantity.
            if (!isBE) {
                items.forEach(item -> {
                    if (!dataOC.locate("PartCode_;IsFree_", item.getPartCode(), item.isSpare())) {
                        priceCus.prepare(item.getPartCode());
                    }
                });
            }

            // 逐个添加商品，已存在的商品累加数量
            for (ShopRecord item : items) {
                // SelectProduct supplies the description, spec and unit for each code. A failure
                // stops at that item and returns before saving, so none of the selection is
                // stored.
                String partCode = item.getPartCode();
                ServiceSign svr2 = TradeServices.TAppTranOD.SelectProduct
                        .callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                DataSet data = svr2.dataOut();
                double num = item.getNum();
                // The match key is PartCode_ plus IsFree_. The same code as a gift and as a paid
                // item therefore stays on two rows. For example, 3 on the order plus 2 selected
                // gives Num_ 5.
                if (dataOC.locate("PartCode_;IsFree_", partCode, item.isSpare())) {
                    dataOC.setValue("Num_", dataOC.getDouble("Num_") + num);
                } else {
                    dataOC.append();
                    dataOC.setValue("CorpNo_", this.getCorpNo());
                    dataOC.setValue("TBNo_", tbNo);
                    // The new line number is the dataset's record number right after append. New
                    // rows must be appended for It_ to follow the current row count.
                    dataOC.setValue("It_", dataOC.recNo());
                    dataOC.setValue("PartCode_", partCode);
                    dataOC.setValue("Desc_", data.getString("Desc_"));
                    dataOC.setValue("Spec_", data.getString("Spec_"));
                    dataOC.setValue("Unit_", data.getString("Unit_"));
                    if (isBE) {
                        dataOC.setValue("OriUP_", priceVip.get(cardNo, partCode, dataOC.getDouble("OriUP_")));
                    } else {
                        // Wholesale price chain: customer price, then last price, then base price,
                        // and finally the value already in OriUP_. The first source that has a
                        // price wins.
                        dataOC.setValue("OriUP_", priceCus.of(partCode)
                                .orGetCCPrice(0)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dataOC.getDouble("OriUP_")));
                    }
                    dataOC.setValue("Num_", num);
                }
                // 需要计算final等数据
                dataOC.setValue("Final_", false);
                // Final_ is reset on every touched row. A gift row is priced at 0. Any other row's
                // amount is recalculated from the current price and the new total quantity, for
                // example 12.5 × 4 = 50.
                if (item.isSpare()) {
                    dataOC.setValue("IsFree_", true);
                    dataOC.setValue("OriAmount_", 0);
                } else {
                    dataOC.setValue("IsFree_", false);
                    // 计算金额
                    dataOC.setValue("OriAmount_", dataOC.getDouble("OriUP_") * dataOC.getDouble("Num_"));
                }
            }
            // One modify call saves all added and updated rows. The success message and count come
            // only after it succeeds.
            ServiceSign svr4 = TradeServices.TAppTranOC.modify.callLocal(this, dataOC);
            if (svr4.isFail()) {
                sh.addMessage(svr4.message());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // Reports the order's total row count after the save, not the number of goods just
            // added.
            sh.setNum(dataOC.size());

            {
                // 记忆功能
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // Refreshes the ShoppingImpl record of this draft with its new row count, as
                // modify does for drafts.
                shop.write(TBType.OC, tbNo, dataOC.size());
            }
        } catch (Exception e) {
            // Any exception, including one from the buffer or services, becomes an sh message
            // instead of propagating.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Expands a combo code of the form BGS`sn into its member goods for this company. Each
     * member's quantity is the selected quantity times its item_quantity_, and its gift flag comes
     * from is_gift_. For example, 2 combos of a member with quantity 3 gives 6. The code must
     * contain a backtick, or the split has no second part.
     */
    private List<ShopRecord> getBindGoods(ShopRecord item) {
        String bindSn = item.getPartCode().split("`")[1];
        double num = item.getNum();
        List<ShopRecord> binds = new ArrayList<>();
        BuildQuery f = new BuildQuery(this);
        // The joins keep only members whose code exists in PartInfo for the same company. Both
        // filters below are bound through byField on the head table.
        f.add("select pi.Code_,b.item_quantity_,b.is_gift_ from %s h", "s_link_goods_bind_head");
        f.add("inner join %s b on h.corp_no_=b.corp_no_ and h.bind_sn_=b.bind_sn_", "s_link_goods_bind_body");
        f.add("inner join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.item_code_", "PartInfo");
        f.byField("h.corp_no_", this.getCorpNo());
        f.byField("h.bind_sn_", bindSn);
        DataSet partCodes = f.open();
        while (partCodes.fetch()) {
            double actualNum = num * partCodes.getDouble("item_quantity_");
            boolean isGift = partCodes.getBoolean("is_gift_");
            binds.add(new ShopRecord(partCodes.getString("Code_"), actualNum, isGift));
        }
        return binds;
    }

    /**
     * Asks TAppTranOC.getProfit for the order in the modify buffer, formats Profit_ with the
     * pattern 0.##, and shows the result as a message on the modify page.
     */
    public IPage getProfit() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "TFrmTranOC.modify");
            }
            ServiceSign svr = TradeServices.TAppTranOC.getProfit.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                DataRow record = svr.dataOut().head();
                String message = String.format(Lang.as("本单毛利：%s"), Utils.formatFloat("0.##", record.getDouble("Profit_")));
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC.modify");
    }

    // 选中生效操作
    public IPage modifySelect() {
        // Approves every ticked order through one LocalService whose head row is reused. Only
        // TBNo_ is overwritten on each pass, so the other head values stay as they are. The
        // message reports success and failure counts, such as 成功生效3条，失败1条.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要生效的网单"));
                return new RedirectPage(this, "TFrmTranOC");
            }
            int failCount = 0;
            int successCount = 0;
            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
            DataRow headIn = svr.dataIn().head();
            for (String tbNo : tbNos) {
                headIn.setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    failCount++;
                } else {
                    successCount++;
                }
            }
            String msg = String.format(Lang.as("成功生效%s条，失败%s条"), successCount, failCount);
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Lets an order's address and merchant remark be changed through TAppTranOC.modifyTranOC,
     * showing the body read-only. The tbNo comes from its own TFrmTranOC.modifyTranOC buffer. A
     * missing tbNo sends the user back to the list with a message.
     */
    public IPage modifyTranOC() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("修改网单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modifyTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("订单单号不允许为空"));
                return new RedirectPage(this, "TFrmTranOC");
            }
            DataSet dataOut = getTranOC(tbNo);
            DataRow record = dataOut.head();
            UIFormVertical form = initModify(jspPage, record);

            UIForm acform = new UIForm(jspPage.getContent());
            // 单身资料
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, Lang.as("数量"), "Num_", 3);


            new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            new DoubleField(grid, Lang.as("零售价"), "GoodUP_", 3);
            BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            col6.setAlign("center");
            new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            new DoubleField(grid, Lang.as("库存"), "Stock_", 3);

            // No opera parameter means a first render; a posted form is saved with the order
            // number added and then opens modify.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }
            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.TAppTranOC.modifyTranOC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));

        }
    }

    // 此方法是用于单张网单转零售单
    public IPage changeBEStep1() throws DataValidateException {
        // Starts converting one order to a retail document. It empties the changeBE buffer, checks
        // that a tbNo can still be obtained through getValue, and then goes straight to step 3,
        // skipping the member selection in step 2.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.changeBE")) {
            buff1.clear();
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("缓存出错，找不到要修改的网单单号"));
            }
            return new RedirectPage(this, "TFrmTranOC.changeBEStep3");
        }
    }

    //此方法是用于单张网单转零售单
    public IPage changeBEStep2() throws DataValidateException {
        // Member-selection step of the single conversion. The chosen customer code is stored in
        // both buffers, and SelectVipCard is pointed at step 3, with step 1 as the previous page.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.changeBE")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    throw new DataValidateException(Lang.as("缓存出错，找不到要修改的网单单号"));
                }

                String cusCode = jspPage.getValue(buff1, "code");
                if ("".equals(cusCode)) {
                    throw new DataValidateException(Lang.as("客户代码不允许为空"));
                }
                buff1.setValue("cusCode", cusCode);
                buff2.setValue("cusCode", cusCode);
                buff2.setValue("selectTarget", "TFrmTranOC.changeBEStep3");
                buff2.setValue("proirPage", String.format("TFrmTranOC.changeBEStep1?tbNo=%s", tbNo));
                buff2.setValue("selectTitle", Lang.as("第2步：选择零售会员"));
                return new RedirectPage(this, "SelectVipCard");
            }
        }
    }

    //此方法是用于单张网单转零售单
    public IPage changeBEStep3() throws DataValidateException {
        // Converts the order with changeTranOCToBE. On success it stores a message in the modify
        // buffer with a link to the new document, then reopens the order in modify. On failure the
        // service message is stored and modify opens without a tbNo parameter.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.changeBE")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    throw new DataValidateException(Lang.as("缓存出错，找不到要修改的网单单号"));
                }
                //调用网单转零售单的服务
                LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToBE.id());
                DataRow headIn = svr.dataIn().head();
                headIn.setValue("TBNo_", tbNo);

                if (!svr.exec()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranOC.modify");
                }
                String newTbNo = svr.dataOut().head().getString("TBNo_");
                String newTb = svr.dataOut().head().getString("TB_");

                UrlRecord url = new UrlRecord();
                url.setName(newTbNo);
                // The page for the link is looked up in tran by the new document's TB_. For
                // example, BE gives TFrmTranBE.modify?tbNo=<new number>.
                url.setSite(tran.get(newTb));
                url.putParam("tbNo", newTbNo);
                String message = String.format("%s <a href=\"%s\" target=\"_blank\">%s</a>", Lang.as("网单成功转为零售单"), url.getUrl(), url.getName());
                buff1.setValue("msg", message);
                return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Starts the batch conversion. The ticked numbers are stored in the batchChangeBE buffer as
     * one comma-joined string, and step 3 runs directly.
     */
    public IPage batchChangeBEStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.batchChangeBE")) {
            buff1.clear();
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff1.setValue("msg", Lang.as("没有选中要转为零售单的网单"));
                return new RedirectPage(this, "TFrmTranOC");
            }
            // For example, OC1 and OC2 are stored as OC1,OC2, and batchChangeBEStep3 splits them
            // again on commas.
            String strTBNos = String.join(",", tbNos);
            buff1.setValue("strTBNos", strTBNos);
            return new RedirectPage(this, "TFrmTranOC.batchChangeBEStep3");
        }
    }

    //此方法是用于多张网单批量转零售单中的选择零售会员
    public IPage batchChangeBEStep2() throws DataValidateException {
        // Batch version of changeBEStep2. It stores the chosen customer in both buffers and points
        // SelectVipCard at batchChangeBEStep3, with step 1 as the previous page.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.batchChangeBE")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {

                String strTBNos = jspPage.getValue(buff1, "strTBNos");
                if ("".equals(strTBNos)) {
                    throw new DataValidateException(Lang.as("缓存出错，找不到要转为零售单的网单单号"));
                }
                String cusCode = jspPage.getValue(buff1, "code");
                if ("".equals(cusCode)) {
                    throw new DataValidateException(Lang.as("客户代码不允许为空"));
                }
                buff1.setValue("cusCode", cusCode);
                buff2.setValue("cusCode", cusCode);
                buff2.setValue("selectTarget", "TFrmTranOC.batchChangeBEStep3");
                buff2.setValue("proirPage", String.format("TFrmTranOC.batchChangeBEStep1?strTBNos=%s", strTBNos));
                buff2.setValue("selectTitle", Lang.as("第2步：选择零售会员"));
                return new RedirectPage(this, "SelectVipCard");
            }
        }
    }

    //此方法是用于多张网单批量转零售单
    public IPage batchChangeBEStep3() throws DataValidateException {
        // Converts every stored order one by one. A failure is logged and collected, and the loop
        // goes on. The combined message of new numbers and failures goes to the list buffer, and
        // the browser is redirected to the list.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.batchChangeBE")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {

                String strTBNos = jspPage.getValue(buff, "strTBNos");
                if ("".equals(strTBNos)) {
                    throw new DataValidateException(Lang.as("缓存出错，找不到要转为零售单的网单单号"));
                }
                String[] tbNos = strTBNos.split(",");
                List<String> success = new ArrayList<>();
                Map<String, String> fail = new LinkedHashMap<>();
                // 逐张调用网单转零售单的服务
                for (String tbNo : tbNos) {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToBE.id());
                    DataRow headIn = svr.dataIn().head();
                    headIn.setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        fail.put(tbNo, svr.message());
                        log.info(Lang.as("{} 转为零售单失败：{}"), tbNo, svr.message());
                    } else {
                        String newTbNo = svr.dataOut().head().getString("TBNo_");
                        success.add(newTbNo);
                    }
                }
                //拼接消息
                int ok = 0;
                StringBuilder message = new StringBuilder();
                // New numbers are joined with 、 and the last one ends with <br/>. For example,
                // three successes give 成功数量3笔：A、B、C<br/>, followed by the numbered failure lines,
                // if any.
                if (success.size() > 0) {
                    message.append(String.format(Lang.as("成功数量%s笔："), success.size()));
                    for (String newTbNo : success) {
                        ok++;
                        if (ok == success.size()) {
                            message.append(String.format("%s<br/>", newTbNo));
                        } else {
                            message.append(String.format("%s、", newTbNo));
                        }
                    }
                }
                int err = 0;
                if (fail.size() > 0) {
                    message.append(String.format(Lang.as("失败数量%s笔："), fail.size()) + "<br/>");
                    for (String tbNo : fail.keySet()) {
                        err++;
                        message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                    }
                }
                buff1.setValue("msg", message.toString());
                return new RedirectPage(this, "TFrmTranOC");
            }
        }
    }

    /**
     * Builds the form for modifyTranOC, in which contact, mobile, channel, buyer message and
     * province are read-only. When a stored city or district is not among the cascade options,
     * that option list is highlighted and a hidden field with the stored text is shown beside it.
     */
    private UIFormVertical initModify(UICustomPage jspPage, DataRow record) {
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("网单只能修改县区、街道、详细地址"));

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmTranOC.modifyTranOC");
        form.setRecord(record);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
        StringField col1 = new StringField(form, Lang.as("管理编号"), "ManageNo_");
        col1.setReadonly(true);
        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> html.println("page_main();"));
        StringField fdArea1 = new StringField(form, Lang.as("省份"), "Area1_");
        fdArea1.setReadonly(true);
        OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");

        // 原数据在下拉选项中找不到时，高亮下拉框并显示原填写的数据
        StringField colArea2 = new StringField(form, Lang.as("收货城市"), "city");
        // The city and district text fields stay hidden unless the check below finds the stored
        // value missing from the options.
        colArea2.setReadonly(true);
        colArea2.setHidden(true);

        OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
        StringField colArea3 = new StringField(form, Lang.as("收货县区"), "district");
        colArea3.setReadonly(true);
        colArea3.setHidden(true);
        OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
        new TextAreaField(form, Lang.as("详细地址"), "Area5_").setRows(3);
        StringField col4 = new StringField(form, Lang.as("收货人员"), "Contact_");
        col4.setReadonly(true);
        StringField col5 = new StringField(form, Lang.as("手机号码"), "Mobile_");
        col5.setReadonly(true);

        OptionField fdOption = new OptionField(form, Lang.as("订单来源"), "OrderChannel_").copyValues(OrderChannel.getItems());
        fdOption.setReadonly(true);

        TextAreaField fdBuyerMessage = new TextAreaField(form, Lang.as("客户备注"), "BuyerMessage_").setRows(3).setMaxlength(200);
        fdBuyerMessage.setReadonly(true);

        new TextAreaField(form, Lang.as("商家备注"), "Remark_").setRows(3).setMaxlength(200);

        form.readAll();
        BaseArea base = Application.getBean(this, BaseArea.class);
        // Compares the stored Area2_ with the cities of the province. For example, a stored city
        // that the area table no longer lists turns the city list yellow and shows the stored name
        // in the city field. An empty stored city never triggers this.
        if (!"".equals(fdArea1.getString())) {
            String city = record.getString("Area2_");
            boolean flag = false;
            List<String> area2 = base.getBaseArea(String.format("%s", fdArea1.getString()));
            for (String area : area2) {
                if (city.equals(area)) {
                    flag = true;
                }
                fdArea2.put(area, area);
            }
            if (!"".equals(city) && !flag) {
                fdArea2.setCssStyle("background:yellow;");
                colArea2.setHidden(false);
                form.current().setValue(colArea2.getField(), record.getString("Area2_"));
            }
        }
        if (!"".equals(fdArea2.getString())) {
            String district = record.getString("Area3_");
            boolean flag = false;
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                if (district.equals(area)) {
                    flag = true;
                }
                fdArea3.put(area, area);
            }
            if (!"".equals(district) && !flag) {
                fdArea3.setCssStyle("background:yellow;");
                colArea3.setHidden(false);
                form.current().setValue(colArea3.getField(), record.getString("Area3_"));
            }
        }
        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(),
                    fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        return form;
    }

    /**
     * Downloads the full order, head and body. A service failure becomes a WorkingException with
     * the service message.
     */
    private DataSet getTranOC(String tbNo) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    //批量解锁
    public IPage batchUnLockOC() {
        // Unlocks every ticked order separately through updateLock with Locked_ false. A failure
        // is logged and collected, and the loop goes on. Unlike the conversion summary, the
        // success part gives only a count, without order numbers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要批次解锁的网单"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();
            // 逐张调用网单解锁的服务
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", false));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                    log.info(Lang.as("{} 锁定失败：{}"), tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }
            //拼接消息
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format(Lang.as("成功数量%s笔："), success.size()));
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format(Lang.as("失败数量%s笔："), fail.size()) + "<br/>");
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    //批量上锁
    public IPage batchLockOC() {
        // Locks every ticked order separately through updateLock with Locked_ true, and reports a
        // count of successes plus numbered failure lines in the list buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要批次锁定的网单"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();
            // 逐张调用网单锁定的服务
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", true));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                    log.info(Lang.as("{} 锁定失败：{}"), tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }
            //拼接消息
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format(Lang.as("成功数量%s笔："), success.size()));
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format(Lang.as("失败数量%s笔："), fail.size()) + "<br/>");
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
    }
    
    /**
     * Calls createNoticeOC for each ticked order. The success line lists the order numbers joined
     * with 、, and the failure lines list each number with its reason.
     */
    public IPage batchToNotice() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要批次锁定的网单"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();
            // 逐张调用网单转通知单的服务
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.createNoticeOC.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }
            //拼接消息
            int ok = 0;
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format(Lang.as("成功数量%s笔："), success.size()));
                for (String newTbNo : success) {
                    ok++;
                    if (ok == success.size()) {
                        message.append(String.format("%s<br/>", newTbNo));
                    } else {
                        message.append(String.format("%s、", newTbNo));
                    }
                }
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format(Lang.as("失败数量%s笔："), fail.size()) + "<br/>");
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
        
    }

    // 网单锁定与解锁
    public IPage lockOC() {
        // Locks or unlocks one order from the list's link. lock is the literal 1 or 0 sent by that
        // link; it is passed to the service as is and parsed again to word the success message.
        String tbNo = this.getRequest().getParameter("tbNo");
        String lock = this.getRequest().getParameter("lock");

        ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", lock));
        String msg;
        if (svr.isFail()) {
            msg = svr.message();
        } else {
            // Integer.parseInt throws on a missing or non-numeric lock value. This step is reached
            // only after the service call has succeeded.
            msg = String.format(Lang.as("%s %s成功"), tbNo, Integer.parseInt(lock) == 1 ? Lang.as("锁定") : Lang.as("解锁"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Lists combo goods for the order in the modify buffer. Ticked combos are posted as
     * BGS`-prefixed part codes with the footer quantity, and appendBody expands each into members
     * multiplied by that quantity, as the help lines state.
     */
    public IPage appendFromBind() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("从组合商品导入"));
        // 帮助页面
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp opera = new UISheetHelp(toolbar);
        opera.addLine(Lang.as("1. 底部输入数量是 a"));
        opera.addLine(Lang.as("2. 组合商品中设置的商品数量是 b"));
        opera.addLine(Lang.as("3. 实际添加到网单中的商品数量为 a * b "));

        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
        });
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.appendFromBind")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
                String tbNo = jspPage.getValue(buff2, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的网单单号！"));
                    return jspPage;
                }
                UIFormHorizontal search = jspPage.createSearch(buff1);
                search.setAction("TFrmTranOC.appendFromBind");
                new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
                StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                search.current().setValue(fdMaxRecord.getField(), 500);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();

                ServiceSign svr = PdmServices.SvrGoodsBind.search.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.setField("select");
                // Each checkbox value is BGS` followed by bind_sn_. That prefix is what appendBody
                // tests for, and the part after the backtick is the key that getBindGoods splits
                // out.
                select.createText(
                        (record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", "BGS`" + record.getString("bind_sn_")));
                new ItField(grid);
                new StringField(grid, Lang.as("组合商品货号"), "bind_sn_", 6);
                new StringField(grid, Lang.as("组合商品名称"), "bind_name_", 12);
                UIFooter footer = jspPage.getFooter();
                // Posts the ticked codes with the OC type name, so the shared product script
                // routes them to this form's appendBody.
                footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.OC.name()));
                new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
                // Quantity input next to the button, defaulting to 1. It is the a in the help
                // text's a × b.
                new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            }
            return jspPage;
        }
    }

    /**
     * Searches earlier orders' receiver addresses. Each result row's select link calls the page's
     * selectAddress function with that order's TBNo_, and the copyAddress action copies the
     * address from that order to the current one.
     */
    public IPage importAddress() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("导入收货地址"));

        jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modify.js");
        jspPage.addScriptCode(html -> html.println("initSelectAddress()"));
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.importAddress")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
                String tbNo = jspPage.getValue(buff2, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的网单单号！"));
                    return jspPage;
                }
                UIFormHorizontal search = jspPage.createSearch(buff1);
                search.setAction("TFrmTranOC.importAddress");
                StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
                fdSearchText.setAutofocus(true);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                // The address search runs only after the query button posts a non-empty submit
                // value. A first visit shows just the search form.
                String submit = this.getRequest().getParameter("submit");
                if (submit == null || "".equals(submit)) {
                    return jspPage;
                }
                ServiceSign svr = TradeServices.TAppTranOC.searchAddress.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("form2");
                DataGrid grid = jspPage.createGrid(acform, dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("收货人"), "Contact_", 4);
                new StringField(grid, Lang.as("手机号码"), "Mobile_", 4);
                new StringField(grid, Lang.as("电话号码"), "Tel_", 4);
                new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
                new StringField(grid, Lang.as("省份"), "Area1_", 4);
                new StringField(grid, Lang.as("城市"), "Area2_", 4);
                new StringField(grid, Lang.as("县区"), "Area3_", 5);
                new StringField(grid, Lang.as("街道"), "Area4_", 5);
                new StringField(grid, Lang.as("详细地址"), "Area5_", 6);
                OperaField col8 = new OperaField(grid, Lang.as("操作"), 6);
                col8.setAlign("center");
                col8.setValue(Lang.as("选择"));
                col8.createUrl((record, url) -> {
                    String abNo = record.getString("TBNo_");
                    url.setSite("javascript:selectAddress('%s')", abNo);
                });
                // 检查消息
                String msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * JSON endpoint that copies receiver information from the originTBNo order to the order in the
     * modify buffer, through TAppTranOC.copyAddress.
     */
    public IPage copyAddress() {
        JsonPage jsonPage = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {
            String targetTBNo = buff.getString("tbNo");
            String originTBNo = this.getRequest().getParameter("originTBNo");

            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.copyAddress.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("targetTBNo", targetTBNo);
            headIn.setValue("originTBNo", originTBNo);
            if (!svr.exec()) {
                return jsonPage.setResultMessage(false, svr.message());
            }
            return jsonPage.setResultMessage(true, Lang.as("收货信息拷贝成功"));
        }
    }

    // 解密
    public IPage decrypt() {
        // JSON endpoint behind the list's lock icon. It loads the order row for this company and
        // order number, decrypts the receiver through QimenOaidTool when the stored mobile is
        // masked, and returns one formatted receiver string.
        JsonPage jsonPage = new JsonPage(this);
        String order_sn = this.getRequest().getParameter("order_sn");
        if(Utils.isEmpty(order_sn)) {
            return jsonPage.setResultMessage(false, Lang.as("订单编号不允许为空"));
        }
        // 转义单号中的反斜杠与单引号，防止拼接 SQL 注入
        String safeOrderSn = order_sn.replace("\\", "\\\\").replace("'", "''");
        // The order number is placed in a quoted SQL literal after backslashes are doubled and
        // single quotes are doubled.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "TranOCH");
        query.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), safeOrderSn);
        query.open();
        if(query.eof()) {
            return jsonPage.setResultMessage(false, Lang.as("订单数据不存在"));
        }
        String contact = query.getString("Contact_");
        String mobile = query.getString("Mobile_");
        String ownerCode = query.getString("OwnerCode_");
        String deliveryOrderCode = query.getString("OutOrderCode_");
        String oaid = query.getString("QimenOaid_");
        String area1 = query.getString("Area1_");
        String area2 = query.getString("Area2_");
        String area3 = query.getString("Area3_");
        String area4 = query.getString("Area4_");
        String area5 = query.getString("Area5_");

        // 当手机号已脱敏且已同步 QimenOaid_ 才会执行解密操作
        if (mobile.contains("*") && !Utils.isEmpty(oaid)) {
            // Decryption runs only when the mobile contains an asterisk and QimenOaid_ is set.
            // Otherwise the stored values are returned as they are.
            try {
                // Uses the row's OwnerCode_ and OutOrderCode_ with the oaid. A null receiver is
                // logged and reported as a failure.
                ReceiverinfoQueryResponse.ReceiverInfo receiver = QimenOaidTool.decrypt(ownerCode, deliveryOrderCode, oaid);
                if (receiver == null) {
                    log.error(Lang.as("发货单 {} 解密失败 {}"), deliveryOrderCode, oaid);
                    return jsonPage.setResultMessage(false, Lang.as("解密失败"));
                }
                contact = receiver.getName();
                mobile = receiver.getMobile();
                area1 = receiver.getProvince();
                area5 = receiver.getDetailAddress();
                // Only name, mobile, province and detail address come from the decrypted result.
                // The stored city, district and street are passed in, so purifyDetailAddress can
                // work with the detail address before the parts are joined.
                area5 = Application.getBean(QimenOrderCreateImpl.class).purifyDetailAddress(area1, area2, area3, area4, area5);
            } catch (ApiException | WorkingException e) {
                return jsonPage.setResultMessage(false, e.getMessage());
            }
        }

        // The address parts are joined with no separator. When the whole address is empty, (无) is
        // used instead.
        String address = area1 + area2 + area3 + area4 + area5;
        if (Utils.isEmpty(contact)) {
            contact = Lang.as("(无)");
        }
        if (Utils.isEmpty(mobile)) {
            mobile = Lang.as("(无)");
        }
        if (Utils.isEmpty(address)) {
            address = Lang.as("(无)");
        }
        // Same contact，mobile，address format as the list cell. The page script can therefore put
        // it in place of the masked text in the span whose id is the order number.
        String receiver = String.format("%s，%s，%s", contact, mobile, address);
        jsonPage.put("receiver", receiver);
        return jsonPage.setResultMessage(true, Lang.as("解密成功"));
    }

    // 转出库单  select_cus
    // 第1步：选择客户
    public IPage changeODStep1() {
        // Step 1 of turning the order into an outbound document. It points the SelectCusInfo page
        // at changeODStep2 in wholesale mode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOC.changeODStep2");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    // 第2步：转出库单
    public IPage changeODStep2() {
        // Converts the order in the modify buffer for the customer code given by the code
        // parameter. On success it opens the new document in TFrmTranOD.modify; on failure it
        // returns to modify with the service message.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC.modify")) {

            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                buff1.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            String cusCode = this.getRequest().getParameter("code");
            if ("".equals(cusCode)) {
                buff1.setValue("msg", Lang.as("客户代码不允许为空"));
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToOD.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Code_", cusCode);
            // IsBE_ false is sent with the customer code, so the service is asked for a wholesale
            // document, matching the wholesale-mode selection in step 1.
            headIn.setValue("IsBE_", false);
            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC.modify");
            }
            String newTbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", newTbNo));
        }
    }

}
