/*
 * Serves the web-order notice screens: a filtered list of notice documents with bulk actions, a
 * single-document edit page, a gift-product picker, and JSON or text endpoints for saving,
 * deleting lines, changing carriers, fetching waybill numbers and preparing print data. State
 * passes between requests through per-user MemoryBuffer entries. The list page and logistics()
 * share the "FrmTranNoticeOC" buffer. modify, saveData, appendBody and deleteBody all take the
 * document number "tbNo" from the "FrmTranNoticeOC.modify" buffer, and saveData reads it only from
 * there, so an edit page must have been opened for a document first. Reads and writes of documents
 * go mainly through TradeServices.SvrTranNoticeOC calls, with StockServices for product data; the
 * form builds grids, merges posted rows into downloaded data and tallies per-document success and
 * failure.
 */
package com.sytenix.ord.forms;

import static cn.cerc.db.core.Lang.as;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.ord.services.TranNoticeOCReport;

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

import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.api.taobao.LogisticsBrowserPrint;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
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
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form under the "TOrd" module and guarded by the "sell.order.wholesale"
 * permission; the prototype scope makes Spring create a new instance for each lookup, so the
 * request-bound state used by the methods below is not shared between requests.
 */
@Webform(module = "TOrd", name = "网单通知单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTranNoticeOC extends CustomForm implements ShoppingForm {
    /**
     * Used only by modify, which logs any exception and still returns the page built so far.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmTranNoticeOC.class);
    /**
     * Injected image settings; only selectProduct uses it, for the icon placed in front of
     * products that have a ReadmeUrl_.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: a search form whose values are remembered in the user buffer, footer
     * bulk actions chosen by the waybill filter, and a grid of notices from the search service.
     * The row checkboxes and footer buttons call the page scripts, which in turn reach getWaybill,
     * cloudPrint, updatePrint and logistics.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(as("将网单转为通知单，选择赠品先行获取快递单号，同步到淘宝天猫进行发货"));

        // Keyed by user and "FrmTranNoticeOC"; logistics() opens the same key to read "strTBNos"
        // and to store its result message, so both pages work on one shared buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC")) {
            jspPage.addCssFile("css/TFrmTranBE-2.css");
            jspPage.addScriptFile("js/ord/oc/FrmTranNoticeOC_caiNiaoPrint.js");
            jspPage.addScriptFile("js/retail/JsBarcode.all.js");
            jspPage.addScriptFile("js/clipboard.min.js");
            // Runs trCheck() once the page has loaded; it comes from the scripts added just above.
            jspPage.addScriptCode(html -> html.print("trCheck()"));

            // strict(false) together with the buffer lets the form accept fields it does not
            // declare and remember the last search for this user.
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmTranNoticeOC")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            // On phones the advanced filters start hidden and use the "_execute_search" template;
            // on other clients they are shown as optional and the "_pc" template is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            search.addBlock(formStyle.getString(as("通知单号"), "TBNo_"));
            // Defaults are written into dataRow before loadConfig and readAll run further down, so
            // saved settings or submitted values can replace them; a first visit searches notice
            // numbers matching "ON*".
            search.dataRow().setValue("TBNo_", "ON*");

            search.addBlock(formStyle.getDateRange(as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both ends of the date range default to today, so with no input the list covers only
            // documents dated today.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(as("渠道来源"), "OrderChannel_")
                    .toMap("", as("全部"))
                    .toMap(OrderChannel.getItems()))
                    .display(display);

            search.addBlock(formStyle.getString(as("物流公司"), "Logistics_")
                    .dialog("showLogisticsDialog"))
                    .display(display);

            search.addBlock(formStyle.getString(as("物流单号"), "FastMail_"))
                    .display(display);

            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");

            search.addBlock(formStyle.getString(as("快递获取"), "FastMailEmpty")
                    .toMap("-2", as("全部"))
                    .toMap("0", as("未获取"))
                    .toMap("1", as("已获取")))
                    .display(display);
            // Defaults the waybill filter to "0" (not yet fetched), which also decides which
            // footer buttons appear below.
            search.dataRow().setValue("FastMailEmpty", "0");

            search.addBlock(formStyle.getString(as("打印次数"), "PrintTimes_")
                    .toMap("", as("全部"))
                    .toMap("0", as("未打印"))
                    .toMap("1", as("已打印")))
                    .display(display);
            search.dataRow().setValue("PrintTimes_", "0");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");

            // The footer actions follow the waybill filter: "0" offers fetching waybill numbers
            // and changing the carrier, "1" offers printing waybills, and "-2" (all) adds neither,
            // since fetching and printing need opposite states.
            String fastMailEmpty = search.dataRow().getString("FastMailEmpty");
            if ("0".equals(fastMailEmpty)) {
                footer.addButton(as("获取快递单号"), "javascript:gets_electronic()");
                footer.addButton(as("修改物流信息"), "javascript:modifyLogistics()");
            } else if ("1".equals(fastMailEmpty)) {
                footer.addButton(as("打印快递单"), "javascript:prints_electronic()");
            }

            // The whole search row is sent as the service head. On failure the page returns with
            // only the message and no grid.
            ServiceSign svr = TradeServices.SvrTranNoticeOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }


            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择
            StringField select = new StringField(grid, as("选择"), "checkbox", 2);
            select.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
            });
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, as("通知单号"), "TBNo_", "Status_");
            // The notice number links to the edit page with tbNo as a parameter; modify picks it
            // up through getValue on its buffer.
            col1.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranNoticeOC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, as("来源"), "OrderChannel_", 4);
            // Known channel codes are shown by platform name. An unknown code, for which
            // OrderChannel.get returns null, is printed as is.
            col3.createText((record, html) -> {
                if (OrderChannel.get(record.getString("OrderChannel_")) != null) {
                    html.println(OrderChannel.get(record.getString("OrderChannel_")).getPlatform());
                } else {
                    html.println(record.getString("OrderChannel_"));
                }
            });

            StringField col4 = new StringField(grid, as("管理编号"), "ManageNo_", 5);
            col4.createText((record, html) -> {
                // ManageNo_ can hold several numbers joined by "|". Each becomes its own copy
                // link, and "|" is printed only between them: "A|B" gives link A, "|", link B,
                // with no trailing separator. escapeJs protects the JavaScript string argument,
                // and escapeHtml protects the visible text.
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", escapeJs(manageNo), escapeHtml(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });
            StringField col5 = new StringField(grid, as("物流公司"), "Logistics_", 5);
            StringField col6 = new StringField(grid, as("快递单号"), "FastMail_", 5);
            // The waybill number links to an external web search with the number as the "wd"
            // query, opened in a new tab.
            col6.createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });

            StringField col7 = new StringField(grid, as("收货信息"), "Contact_", 10);
            // Name, phone and address are joined with full-width commas, and any empty part is
            // replaced by "(无)". An empty phone gives "Name，(无)，Address". Clicking the span copies
            // that same combined text.
            col7.createText((record, html) -> {
                String receiver_name = record.getString("Contact_");
                String receiver_phone = record.getString("Tel_");
                String address = record.getString("Address_");
                if (Utils.isEmpty(receiver_name)) receiver_name = as("(无)");
                if (Utils.isEmpty(receiver_phone)) receiver_phone = as("(无)");
                if (Utils.isEmpty(address)) address = as("(无)");
                String value = String.format("%s，%s，%s", receiver_name, receiver_phone, address);

                html.print("<span onclick=\"copyText('%s')\">%s</span>", escapeJs(value), escapeHtml(value));
            });

            StringField col8 = new StringField(grid, as("买家昵称"), "BuyerNick_", 4);

            DoubleField col9 = new DoubleField(grid, as("印数"), "PrintTimes_");

            OperaField opera1 = new OperaField(grid, as("快递单"), 5);
            opera1.setAlign("center").setField("opera1");
            // Per-row print link; it passes the row's TBNo_ to the print_electronic script
            // function.
            opera1.createText((record, html) -> {
                String site = String.format("javascript:print_electronic('%s');", record.getString("TBNo_"));
                String link2 = String.format("<a href=\"%s\">%s</a>", site, as("打印快递单"));
                html.print(link2);
            });

            // Only phones get explicit grouped lines; on other clients the grid keeps its default
            // single line holding every column.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1, opera1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
        } // try-close
        return jspPage;
    }

    /**
     * Shows one notice for editing or viewing and handles the activate and revoke submits of its
     * own form. It also registers or drops the document as the user's current cart target, which
     * selectProduct and appendBody depend on.
     */
    public IPage modify() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", as("网单"));
        header.addLeftMenu("FrmTranNoticeOC", as("网单通知单"));
        header.setPageTitle(as("修改通知单"));

        // saveData, appendBody and deleteBody open this same buffer key to find which document is
        // being edited, so the tbNo resolved here is what they act on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC.modify")) {
            // 取得单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be loaded, so the page returns with only an
            // error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(as("缓存出错，找不到要修改的单号"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            initHeadFields(search);

            // 底部按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranNoticeOC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), as("生效"), "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 读取单据信息
            var svr1 = TradeServices.SvrTranNoticeOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 处理生效、作废状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                var svr3 = new LocalService(this, TradeServices.SvrTranNoticeOC.updateStatus.id());
                DataRow headIn3 = svr3.dataIn().head();
                headIn3.setValue("Status_", updateStatus);
                headIn3.setValue("TBNo_", tbNo);
                if (!svr3.exec()) {
                    jspPage.setMessage(String.format(as("单据%s失败，原因：%s"), submit.getName(), svr3.message()));
                } else {
                    // A non-empty Message_ from the service replaces the generic success text.
                    String message = svr3.dataOut().head().getString("Message_");
                    if ("".equals(message)) {
                        jspPage.setMessage(String.format(as("单据%s成功！"), submit.getName()));
                    } else {
                        jspPage.setMessage(message);
                    }
                    // Keeps the local copy in step with the accepted status before it is replaced
                    // by the reload below.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 开始显示单据信息
            {
                // Reloads the document after any status change and replaces dataOut, so the
                // header, lines and status shown are the stored ones rather than the pre-submit
                // copy.
                var svr3 = new LocalService(this, TradeServices.SvrTranNoticeOC.download.id());
                svr3.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr3.exec()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                dataOut = svr3.dataOut();
            }

            search.setRecord(dataOut.head());

            // Status drives the whole page: 0 means the document can still be edited, any other
            // value makes the page read-only, and it is also passed to the page_main script.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", "" + status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Buttons left per status: 0 keeps save, activate and void and drops revoke; -1 keeps
            // none; any other value, such as 1, keeps only revoke.
            if (status == 0) { // 未生效
                header.setPageTitle(as("修改通知单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(as("查看通知单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 商品列表
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranNoticeOC.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            initBodyFields(grid, status);

            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton(as("增加"), "FrmTranNoticeOC.selectProduct");
            }

            // Builds the side panels from the reloaded head, including the quantity total and the
            // print link.
            initRightSide(jspPage, dataOut);
            // A message left in this buffer is shown once and then cleared, so it does not show
            // again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // While the document is still editable it becomes the cart target for TBType.ON, with
            // its line count. selectProduct checks this with read(TBType.ON), and appendBody
            // writes the new count after adding gifts. Any other status removes the target.
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.ON, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.ON, tbNo);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } // try-close
        return jspPage;
    }

    /**
     * Header fields for the edit page. Only the document date, which is required and must look
     * like yyyy-MM-dd, and the carrier, chosen through a dialog, are editable; all the others are
     * read-only.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, as("单号"), "TBNo_").setReadonly(true);
        new StringField(search, as("管理编号"), "ManageNo_").setReadonly(true);
        new DateField(search, as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

        new StringField(search, as("店铺"), "ShopName_").setReadonly(true);
        new StringField(search, as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");

        new StringField(search, as("商家备注"), "Remark_").setReadonly(true);
        new StringField(search, as("买家昵称"), "BuyerNick_").setReadonly(true);
        new StringField(search, as("买家备注"), "BuyerMessage_").setReadonly(true);
        new UserField(search, as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        new StringField(search, as("更新时间"), "UpdateDate_").setReadonly(true);
        new UserField(search, as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
        new StringField(search, as("建档时间"), "AppDate_").setReadonly(true);
    }

    /**
     * Builds the line grid. status decides whether quantity and remark can be edited and whether a
     * delete column exists. A second grid line holds the remark under each item.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        new StringField(grid, as("商品编号"), "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col3 = new StringField(grid, as("单位"), "Unit_", 3);
        DoubleField col2 = new DoubleField(grid, as("数量"), "Num_", 4);
        col2.getEditor().setOnUpdate("onGridEdit()");

        // Quantity edits call onGridEdit() in the page script, and the field is editable only
        // while status is 0.
        col2.setReadonly(status != 0);

        BooleanField col6 = new BooleanField(grid, as("赠品"), "IsFree_", 3);
        col6.setAlign("center");


        // fdDelete stays null unless status is 0, and the phone layout below adds it only in that
        // case.
        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // The delete link passes the line's It_ to deleteAlter, which targets deleteBody;
                // deleteBody sends that value as the line key.
                url.setSite(String.format("javascript:deleteAlter('FrmTranNoticeOC.deleteBody',%s)", record.getInt("It_")));
            });
        }

        var opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue(as("备注"));
        opera2.setName(as("备注"));
        opera2.setShortName("");
        opera2.createUrl((record, url) -> {
            // Toggles the row's remark line, whose element id is built from the dataset record
            // number, for example "tr3_1" for the third record.
            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
        });

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, as("备注"), "Remark_", 2);
        col12.setReadonly(status != 0);
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // phone view
        if (getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(
                        it, col1, fdDelete);
            } else {
                grid.addLine().addItem(
                        it, col1);
            }
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col12);
        } else {
            // On non-phone clients the remark line is hidden for rows whose Remark_ is empty.
            grid.setBeforeOutput(line -> {
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });
        }
    }

    /**
     * Fills the right-hand toolbar from the document head: channel and shop, the receiver block,
     * the quantity total and a print link.
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut) throws Exception {
        DataRow record = dataOut.head();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // Same fallback as the list grid: unknown channel codes are shown raw.
        var channel = OrderChannel.get(record.getString("OrderChannel_"));
        section1.addLine(as("渠道来源：%s"), channel != null ? channel.getPlatform() : record.getString("OrderChannel_"));
        section1.addLine(as("店铺名称：%s"), record.getString("ShopName_"));
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(as("收货信息"));
        section2.setId("receiving");
        section2.addLine(as("收货人员：%s"), record.getString("Contact_"));
        section2.addLine(as("手机号码：%s %s"), record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine(as("收货地址：%s"), record.getString("Address_"));
        section2.addLine(as("物流公司：%s"), record.getString("Logistics_"));
        section2.addLine(as("快递单号：%s"), record.getString("FastMail_"));
        // 合计
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(as("数据合计"));
        // Adds up Num_ over every line, so lines of 2 and 3 show 5. The value is rendered with the
        // id "totalNum".
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();
        new StrongItem(section3).setName(as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");

        // Opens printNotice in a new tab for this document.
        UISheetUrl section4 = new UISheetUrl(toolbar);
        section4.addUrl().setSite("FrmTranNoticeOC.printNotice").setName(as("打印通知单"))
                .putParam("tbNo", dataOut.head().getString("TBNo_"))
                .setTarget("_blank");
    }

    /**
     * Streams the notice as a PDF. If the print-data service succeeds, TranNoticeOCReport writes
     * the document; otherwise a PDF holding only the service message is produced, so the new tab
     * always receives a PDF response.
     */
    public void printNotice() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.SvrTranNoticeOC.getPrintData.callLocal(this, DataRow.of("TbNo_", tbNo));
        if (svr.isOk()) {
            TranNoticeOCReport export = new TranNoticeOCReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Saves edits posted from the edit page as JSON. It writes a ResultMessage straight to the
     * response and returns null, so no page is rendered. Nothing is saved unless every posted line
     * matches an existing line.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // "data" is a serialized DataSet: its head holds the edited header values and its rows
        // hold the edited lines keyed by It_.
        dataSet.setJson(val);

        String tbNo;
        // The document number comes only from the edit page's buffer, never from the request. An
        // empty value stops the save with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // Loads the stored document so the posted values are merged onto complete rows and fields
        // that were not posted keep their stored values.
        var svr1 = new LocalService(this, TradeServices.SvrTranNoticeOC.download.id());
        DataRow headIn1 = svr1.dataIn().head();
        headIn1.setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // Every posted head value overwrites the stored head.
        dataOut.head().copyValues(dataSet.head());

        // Only It_, Num_ and Remark_ are copied from posted lines; any other field in a posted row
        // is ignored.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Num_", "Remark_"))
            defs.add(code);

        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // The whole merged document, head and all lines, goes to the modify service in one call.
        ServiceSign svr2 = TradeServices.SvrTranNoticeOC.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage(as("保存成功！"));
        } else {
            rm.setMessage(svr2.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Product picker for adding gifts to the current notice. It searches products, lists them with
     * checkboxes, and its footer posts the chosen codes with a quantity; the items then reach
     * appendBody through the ShoppingForm interface.
     */
    public IPage selectProduct() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", as("网单"));
        header.addLeftMenu("FrmTranNoticeOC", as("网单通知单"));
        header.addLeftMenu("FrmTranNoticeOC.modify", as("修改通知单"));
        header.setPageTitle(as("选择赠品"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(as("查询商品并已赠品的方式添加到网单通知单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");

        // 加入数量
        new UIText(footer.getOperation()).setText("&nbsp;" + as("数量："));
        // Quantity applied to the selected products, starting at 1.
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());

        // 加入赠品按钮
        footer.addButton(as("赠品"), String.format("javascript:postPartCode(true, false, '%s')", TBType.ON.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                // shopStatus is true only while some ON document is the cart target, that is,
                // after modify was opened on a document in status 0.
                boolean shopStatus = Application.getBean(this, ShoppingImpl.class).read(TBType.ON) != null;
                html.println("select_main(%b, '%s');", shopStatus, TBType.ON.name());
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
            });

            var search = new VuiForm(jspPage.getContent());
            search.action("FrmTranNoticeOC.selectProduct")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search_pc");
            }

            var formStyle = search.defaultStyle();

            // 商品查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(as("商品查询"), "SearchText_")
                    .autofocus(true), "MaxRecord_"));
            // Caps each search at 500 rows unless the user changes it.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString(as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(as("请点击选择商品品牌")))
                    .display(display);

            search.addBlock(formStyle.getString(as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(as("请点击选择大类"))
                    .readonly(true));

            search.addBlock(formStyle.getString(as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getBoolean(as("库存不等于零"), "Stock_"))
                    .display(display);

            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            // The product query runs only on an explicit submit or a paging request; otherwise the
            // grid is shown empty.
            if (button || getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("Classify_", 1);
                // The class path is split on "->" into up to three levels: "A->B" sets Class1_ to
                // A and Class2_ to B and leaves Class3_ unset. An empty path splits into one empty
                // string, so Class1_ is set to "".
                String[] partClass = headIn.getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);

                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                dataOut.appendDataSet(svr.dataOut());
                // The empty-result message is shown only for an explicit search, not when paging.
                if (dataOut.size() == 0 && button) {
                    jspPage.setMessage(as("暂无该种类商品，请重新选择条件进行搜索！"));
                }
            }
            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // Only rows with Classify_ 0 can be selected; other rows carry their code in a
                // hidden span instead of a checkbox.
                if (record.getInt("Classify_") == 0) {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("Code_"));
                } else {
                    html.print("<span role='partCode' style='display: none;'>%s</span>", record.getString("Code_"));
                }
            });
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, as("品牌"), "Brand_", 6);
            // The image column exists only when the company setting enables product images; an
            // empty ImgUrl_ prints nothing.
            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            StringField col2 = new StringField(grid, as("品名规格"), "Code_", 12);
            col2.setShortName("");
            col2.createText((record, html) -> {
                // Products with a ReadmeUrl_ get an image link to that URL in front of the name.
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\">"
                            + "<img src='%s'>"
                            + "</a>", url.getUrl(), imageConfig.TAOBAO());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", record.getString("Code_"));
                url.setTarget("_blank");

                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");
                //规格
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>",
                            spec);
                }
                //下架
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                // Each badge is prepended in turn, so the last one added ends up first. A
                // discontinued, promoted model item with BomLevel_ above 0 reads 制, 型号, 促, 下架,
                // then the name.
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; "
                                    + "color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            as("下架"), desc);
                }
                //促销
                if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_"))) {
                    desc = String.format("<span style='border: 1px solid red; "
                                    + "color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            as("促"), desc);
                }
                // 型号、子项标记
                if (record.getInt("Classify_") > 0) {
                    // Items with Classify_ above 0 get an empty action parameter on their detail
                    // link. Classify_ 1 is labelled 型号 and 2 is labelled 子项; any other positive
                    // value gets an empty badge.
                    url.putParam("action", "");
                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                    classify.append("onclick='return false;'>");
                    if (record.getInt("Classify_") == 1) {
                        classify.append(as("型号"));
                    } else if (record.getInt("Classify_") == 2) {
                        classify.append(as("子项"));
                    }
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }

                if (record.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            AbstractField col7 = new StringField(grid, as("单位"), "Unit_", 3);
            // Stock_ is shown under either the available-stock title or the stock-quantity title,
            // depending on the company option; the column data is the same.
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            final AbstractField col3;
            if (avaiStockOption) {
                col3 = new DoubleField(grid, as("可用库存"), "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, as("库存量"), "Stock_", 3);
            }

            AbstractField col4 = new StringField(grid, as("包装"), "Unit1_", 3);
            AbstractField col5 = new DoubleField(grid, as("包装量"), "Rate1_", 3);

            // Phones get grouped lines with selection, line number and name first; other clients
            // keep the default single line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            return jspPage;
        } // try-close
    }

    /**
     * 保存购物车中商品的具体事项
     *
     * @param items       购物车中商品
     * @throws IOException 异常
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Adds the chosen cart items to the notice currently open for editing, as free gift lines.
        // It loads the document, merges or appends each item, saves the whole set with one modify
        // call, then updates the cart count. Any failure is reported through sh and stops the run.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC.modify")) {
            // 取得单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage(as("单号为空，请返回订单列表重新操作"));
                return;
            }
            // Works on a fresh copy of the stored document so the merged result includes every
            // existing line.
            var svr1 = TradeServices.SvrTranNoticeOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            DataSet dataOC = svr1.dataOut();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();

                // 取得商品资料
                var svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                DataSet data = svr2.dataOut();

                double num = item.getNum();
                // An existing line is reused only when both PartCode_ and IsFree_ match the item's
                // isSpare(); its Num_ grows by the item quantity, so 2 plus 3 gives 5.
                if (dataOC.locate("PartCode_;IsFree_", partCode, item.isSpare())) {
                    // 存在则添加购买数量
                    dataOC.setValue("Num_", dataOC.getDouble("Num_") + num);
                } else {
                    dataOC.append();
                    dataOC.setValue("CorpNo_", getCorpNo());
                    dataOC.setValue("TBNo_", tbNo);
                    // It_ is the record number right after append, so a document with three lines
                    // gets It_ 4 for the new line.
                    dataOC.setValue("It_", dataOC.recNo());
                    dataOC.setValue("PartCode_", partCode);
                    dataOC.setValue("Desc_", data.getString("Desc_"));
                    dataOC.setValue("Spec_", data.getString("Spec_"));
                    dataOC.setValue("Unit_", data.getString("Unit_"));
                    dataOC.setValue("CWCode_", data.getString("CWCode_"));
                    dataOC.setValue("Num_", num);
                }
                // These four fields are set on the current row in both branches, so a reused line
                // is also turned into a free gift with SpareNum_ equal to its new Num_ and
                // OriAmount_ 0.
                dataOC.setValue("SpareNum_", dataOC.getDouble("Num_"));
                dataOC.setValue("Final_", false);
                dataOC.setValue("IsFree_", true);
                dataOC.setValue("OriAmount_", 0);

            }
            // All merged lines go to the modify service in a single call; if it fails, the cart
            // count is not updated.
            var svr4 = TradeServices.SvrTranNoticeOC.modify.callLocal(this, dataOC);
            if (svr4.isFail()) {
                sh.addMessage(svr4.message());
                return;
            }

            sh.addMessage(String.format(as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dataOC.size());
            // The cart target count is set to the new number of lines.
            Application.getBean(this, ShoppingImpl.class).write(TBType.ON, tbNo, dataOC.size());
        } catch (Exception e) {
            // Exceptions are not thrown on; their message is added to sh.
            sh.addMessage(e.getMessage());
        } // try-close
    }

    /**
     * Deletes one line of the document being edited. It writes a ResultMessage to the response and
     * returns null.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        var jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException when no document number is buffered; the buffer
            // is closed and the exception leaves the method.
            DataValidateException.stopRun(as("缓存出错，单号为空"), "".equals(tbNo));
            // It_ is passed on as the raw request string, together with the buffered document
            // number.
            var svr = TradeServices.SvrTranNoticeOC.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(as("删除成功！"));
            }
        } // try-close
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Changes the carrier for several notices at once. A plain visit shows the carrier form; a
     * submit with "opera" updates each document and redirects to the list with a summary stored in
     * the shared buffer.
     */
    public IPage logistics() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", as("网单"));
        header.addLeftMenu("FrmTranNoticeOC", as("网单通知单"));
        header.setPageTitle(as("修改物流"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(as("请正确的填写零售单的物流信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNoticeOC")) {
            //获取选择的单号数据
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", as("缓存出错，找不到要修改的通知单"));
                return new RedirectPage(this, "FrmTranNoticeOC");
            }
            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmTranNoticeOC.logistics");

            new StringField(form, as("物流公司"), "logistics")
                    .setPlaceholder(as("物流公司不允许为空"))
                    .setDialog("showLogisticsDialog")
                    .setAutofocus(true);
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(as("保存"), String.format("javascript:submitForm('%s','logistics','FrmTranNoticeOC.logistics')", form.getId()));

            // Without the "opera" parameter this is a first visit, so only the form is returned.
            String submit = getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            // 修改物流公司
            String logistics = getRequest().getParameter("logistics");
            // An empty carrier sends the user back to the list with an error message in the buffer
            // instead of updating anything.
            if (logistics == null || "".equals(logistics)) {
                buff.setValue("msg", as("物流公司不允许为空！"));
                return new RedirectPage(this, "FrmTranNoticeOC");
            }

            String[] tbNos = str.split(",");
            List<String> listSuccess = new ArrayList<>();
            List<String> listFail = new ArrayList<>();

            // Each document is updated separately, so one failure does not stop the rest; each
            // result only adds to the success or failure list.
            for (String tbNo : tbNos) {
                var svr = TradeServices.SvrTranNoticeOC.modifyLogistics.callLocal(this, DataRow.of("TBNo_", tbNo, "Logistics_", logistics));
                if (svr.isFail()) {
                    listFail.add(tbNo);
                } else {
                    if (!listFail.contains(tbNo)) {
                        listSuccess.add(tbNo);
                    }
                }
            }

            // For two successes and one failure of "ON3" the message is
            // "修改物流公司：成功2单，失败1单，失败的为：ON3".
            String msg = String.format(as("修改物流公司：成功%s单，失败%s单，"), listSuccess.size(), listFail.size());
            if (listFail.size() > 0) {
                msg = String.format(as("%s失败的为：%s"), msg, String.join(",", listFail));
            }
            // The summary goes into the list page's buffer before the redirect.
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmTranNoticeOC");
        } // try-close
    }

    /**
     * Fetches waybill numbers for a comma-separated list of notices and stores them with their
     * print data. Each document is handled on its own, with failures collected per number. The
     * JSON result is always true, with the per-document outcome given in the message.
     */
    public IPage getWaybill() throws DataException {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str)) {
            return jsonPage.setResultMessage(false, as("单据不允许为空！"));
        }
        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        // Checks run in order: the template service must succeed, return rows, have a ManageNo_
        // and have no FastMail_ or Template_ yet. The first check that fails records its reason
        // and skips the document.
        for (String tbNo : tbNos) {
            LocalService svr = new LocalService(this, TradeServices.SvrTranNoticeOC.getTranTemplate.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataSet dataSet = svr.dataOut();
            if (dataSet.eof()) {
                fail.put(tbNo, as("单身没有商品数据"));
                continue;
            }
            DataRow record = dataSet.head();
            String manageNo = record.getString("ManageNo_");
            if (Utils.isEmpty(manageNo)) {
                fail.put(tbNo, as("管理编号不允许为空"));
                continue;
            }
            String fastMail = record.getString("FastMail_");
            if (!"".equals(fastMail)) {
                fail.put(tbNo, as("物流单号已存在"));
                continue;
            }
            String template = record.getString("Template_");
            if (!"".equals(template)) {
                fail.put(tbNo, as("电子面单已存在"));
                continue;
            }
            String logistics = record.getString("Logistics_");
            String logisticsCode = record.getString("LogisticsCode_");
            String shopCode = record.getString("ShopCode_");
            // The carrier adapter is chosen by LogisticsCode_ together with ShopCode_.
            var express = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, shopCode);
            // The whole dataset from the template service is sent; a rejection records the
            // adapter's message.
            if (!express.send(svr.dataOut())) {
                fail.put(tbNo, express.getMessage());
                continue;
            }
            // 读取快递单号
            fastMail = express.getFastMail();
            if (fastMail == null) {
                fail.put(tbNo, as("获取物流单号失败"));
                continue;
            }

            // 取得快递打印信息
            template = express.getTemplate();
            if (template == null) {
                fail.put(tbNo, as("获取打印数据失败"));
                continue;
            }

            // 获取打印构建信息
            String buildText = express.getBuildText();

            // 更新物流及打印数据
            var svr1 = new LocalService(this, TradeServices.SvrTranNoticeOC.modifyFastMail.id());
            // Saves the waybill number, carrier, template and build text; only after this succeeds
            // does the document count as a success.
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", template);
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec()) {
                fail.put(tbNo, svr1.message());
                continue;
            }
            success.add(tbNo);
        }
        // Builds an HTML summary with the success count, then the failure count and one line per
        // failed document with its reason. fail is a HashMap, so failed documents appear in no
        // fixed order.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(as("成功获取快递单号 %d 单"), success.size()));
        builder.append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(as("快递单号获取失败 %d 单"), fail.size()));
            builder.append("<br/>");
            for (String key : fail.keySet()) {
                builder.append(String.format(as("订单 %s，原因 %s"), key, fail.get(key)));
                builder.append("<br/>");
            }
        }
        Map<String, Object> result = new HashMap<>();
        // "result" is true even when every document failed, so callers read the outcome from
        // "message".
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /***
     * 获取打印数据用于云打印
     * @return 返回json数据
     */
    public IPage cloudPrint() throws ServiceExecuteException {
        // Prepares browser print payloads for notices that already have a waybill number and
        // template. It returns the print contents, a per-document data list and a summary message.
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str)) {
            return jsonPage.setResultMessage(false, as("单据不允许为空！"));
        }
        String[] tbNos = str.split(",");
        Map<String, String> fail = new HashMap<>(); //存放打印接口和物流单号异常的订单
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        List<Object> tranBEs = new ArrayList<>();
        int success = 0;
        // A document is skipped when its waybill number or template is empty, or when its carrier
        // code is "SF", which has to be printed separately.
        for (String tbNo : tbNos) {
            LocalService svr = new LocalService(this, TradeServices.SvrTranNoticeOC.getTranTemplate.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataSet dataSet = svr.dataOut();
            DataRow record = dataSet.head();
            Map<String, Object> tranBE = new HashMap<>();
            String cloudPrinter = record.getString("PrintName_");
            String fastMail = record.getString("FastMail_");
            if ("".equals(fastMail)) {
                fail.put(tbNo, as("物流单号不允许为空"));
                continue;
            }
            String standard = record.getString("Template_");
            if ("".equals(standard)) {
                fail.put(tbNo, as("打印数据不允许为空"));
                continue;
            }
            String logisticsCode = record.getString("LogisticsCode_");
            if ("SF".equals(logisticsCode)) {
                fail.put(tbNo, as("顺丰面单请单独打印"));
                continue;
            }
            String custom = "";
            // The custom part is always empty here. The content combines the document number, the
            // printer name from PrintName_, the waybill number and the standard template.
            String content = CainiaoLogisticsPrint.buildText(tbNo, cloudPrinter, fastMail, standard, custom);
            prints.add(new LogisticsBrowserPrint(tbNo, logisticsCode, content));
            tranBE.put("tbNo", record.getString("TBNo_"));
            tranBE.put("printTemplate", standard);
            tranBE.put("remark", record.getString("Remark_"));
            tranBEs.add(tranBE);
            // The push runs after the document has been added to the print and data lists; a push
            // failure records the document's reason in fail.
            TranBELogistics logisticsOnline = new TranBELogistics(this);
            if (!logisticsOnline.push(tbNo)) {
                fail.put(tbNo, logisticsOnline.getMessage());
            }
            success++;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(as("打印成功 %d 单"), success));
        builder.append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(as("打印失败 %d 单"), fail.size()));
            builder.append("<br/>");
            for (String key : fail.keySet()) {
                builder.append(String.format(as("订单 %s，原因 %s"), key, fail.get(key)));
                builder.append("<br/>");
            }
        }

        // "prints" carries the payloads for the browser, and "data" carries tbNo, printTemplate
        // and remark for each document.
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("prints", prints);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /***
     * 修改单据的打印状态
     * @return 结果
     */
    public IPage updatePrint() {
        // Marks documents as printed electronically once the browser reports them done. eSuccess
        // is a comma-separated list of notice numbers.
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = getRequest().getParameter("eSuccess");
        if ("".equals(eSuccess)) {
            return jsonPage.setResultMessage(false, as("单据为空！"));
        }
        var svr = new LocalService(this, TradeServices.SvrTranNoticeOC.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        // Empty entries and repeats are skipped: "A,,A,B" gives two rows, A and B, each with
        // IsElectronic_ 1, sent in a single service call.
        for (String tbNo : eSuccess.split(",")) {
            if (!"".equals(tbNo) && !dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("IsElectronic_", 1);
            }
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, as("操作成功！"));
    }

    /**
     * Handles a call for the given function by passing funcId unchanged to the default handler of
     * the base class.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * HTML-escapes text for element content and attributes; null gives "". "&" is replaced first,
     * so entities produced by later replacements are not escaped again: "<a&" becomes
     * "&lt;a&amp;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeJs(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
