/*
 * Builds the page for viewing or editing one retail bill whose number is held in the user's form
 * buffer. execute downloads the bill through the configured download service and may apply a
 * submitted status change through the status service. It then downloads the bill again and lays
 * out the head form, line grid, footer buttons and toolbar sections from that second result. Each
 * helper fills one section, and most of them branch on the head's Status_, where 0 is the editable
 * draft state. The caller must set the service ids and the queue container before calling execute,
 * which ends by writing bill data back to the buffer and may redirect to printing.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.entity.CollectorProjectEntity;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.pur.utils.CollectorUtils;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;

/**
 * Page builder that works for an owning form and a prepared page. Each call to execute builds and
 * returns that same jspPage, unless it returns a queue progress page or a print redirect.
 */
public class TFrmTranBE_modify_document {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBE_modify_document.class);
    private final UICustomPage jspPage;
    private final AbstractForm owner;
    /**
     * Service id used twice by execute to download the bill head and lines. It must be set before
     * execute runs.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service id that execute calls with Status_ and TBNo_ when a status button is submitted.
     */
    private String serviceUpdateStatus;
    /**
     * Queue container that is asked whether a transfer of this bill is still running. It is read
     * only when the toBill parameter is present.
     */
    private SqlmqContainer sqlmqContainer;

    public TFrmTranBE_modify_document(AbstractForm owner, UICustomPage jspPage) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    /**
     * Returns the page to render: a queue progress page while a transfer is in progress, a
     * redirect to printing when auto print applies, and otherwise jspPage filled with the bill.
     * Any exception is caught below, so the caller always gets a page back.
     */
    public IPage execute() {
        // The buffer is keyed by user code and "TFrmTranBE.modify", so other pages of the same
        // bill flow share these values. try-with-resources closes it on every return path,
        // including the early and redirect returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");


            // Without a bill number nothing can be downloaded, so only the message is shown.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }
            // toBill is used as an index into ToBillTypeEnum.values(). A non-numeric or
            // out-of-range value throws, and the outer catch turns that into the page message.
            String toBill = owner.getRequest().getParameter("toBill");
            // 判断当前单据是否抛转中，抛转中的单据不能做修改操作
            if (!Utils.isEmpty(toBill)
                    && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                // 通过抛转服务找到具体的抛转对象
                BillSource bean = SpringBean.get("billSource" + TBType.BE.name(), BillSource.class);
                // 获取抛转对象对应的队列项目名称
                String project = bean.getProject(owner, tbNo, TBType.BE);
                // sqlmqContainer must have been set through its setter before this point. An empty
                // Optional means no queue group for the project is still running, and the normal
                // edit page is built.
                Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
                // 存在进行中的异步队列则拦截并显示群组RecordNo的进度单
                if (groupRecordOpt.isPresent()) {
                    // A fresh page is built for the progress view, so the modify page itself is
                    // never shown while the transfer runs.
                    UICustomPage page = new UICustomPage(owner);
                    UIHeader head = page.getHeader();
                    head.setPageTitle(Lang.as("修改零售单"));
                    head.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
                    return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
                }
            }


            // The head form is bound to the same buffer, so its field values can be read from and
            // kept in it.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Links the waiting indicator to the search form's id, so that id must be set first.
            jspPage.setSearchWaitingId(search.getId());

            //判断报表字段的显示
            ReportOptions report = new ReportOptions(owner);
            // 单据成本属性
            UserPriceControlEnum showOutUP = report.getShowOutUP();

            // This first download supplies the card number for the footer quick input and the
            // export service and key used later by the print links. The page itself is rendered
            // from the second download.
            LocalService svr = new LocalService(owner, serviceDownload);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Kept for the card number read below. The status update on the next lines also
            // changes this first result.
            DataSet dataOut = svr.dataOut();
            // 声明外部使用的卡号变量
            String cardNo = dataOut.head().getString("CardNo_");
            // 表头字段
            initHeadFields(search);
            //保存草稿更新
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // bt0 and bt2 are of type button, so they run script handlers instead of submitting
            // directly. bt1 and bt3 submit their status data.
            bt0.setType("button").setOnclick("saveTran('TFrmTranBE.saveData',this)");

            // Each status button carries its target Status_ in its data: 1, -1 or 0.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // The code treats a non-null result as the status button that was pressed on this
            // request. On a plain page load it is null and no update is made.
            ButtonField submit = search.readAll();
            int updateStatus;
            if (submit != null) {
                // Parses the button's data, for example "1" for the effect button, and sends it
                // together with the bill number to the status service.
                updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    // A failure does not stop the page; the service message is shown inside a text
                    // that names the button, and the bill is rendered with its old status.
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloads the bill again so the page shows the status and lines as saved after any
            // update above. An error here also stops the page with the message.
            LocalService svr3 = new LocalService(owner, serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            {
                dataOut = svr3.dataOut();
                // 针对152025专用的一个需求，订单列表按UID_应该倒序，这里增加此排序
                if ("152025".equals(owner.getCorpNo())) {
                    // For this one corp the lines are sorted by UID_ in descending order before
                    // the grid and totals read them.
                    dataOut.setSort("UID_ DESC");
                }
                // The form must hold the current head before initScript runs, because initScript
                // reads Status_ from search.current().
                search.setRecord(dataOut.head());
            }

            // Status taken from the reloaded head. It decides the title, the remaining buttons,
            // which cells are read-only and which footer and toolbar items appear.
            int status = dataOut.head().getInt("Status_");

            //脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);
            UIHeader header = jspPage.getHeader();
            // Draft, status 0, keeps save, effect and void and drops revoke. Status 1 keeps only
            // revoke, and status -1 keeps no status button at all.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改零售单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看零售单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // The grid sits inside a form whose action deletes lines, and the delete links below
            // call the same action.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBE.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the lines of an ordinary bill on a single grid page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            // The warehouse column is built only when the corp option is on and the client is not
            // a phone. In every other case col2 stays null.
            boolean cwctrl = EnableTranDetailCW.isOn(owner);
            StringField col2 = null;
            if (cwctrl && !owner.getClient().isPhone()) {
                col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                col2.setOnclick("selectCWCode(this)");
                // Adds PartCode_ to the editor's data fields so the warehouse picker script can
                // also read the part code of the row.
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(status != 0);
            }
            DoubleField col13 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);

            DoubleField col4 = new DoubleField(grid, Lang.as("零售价"), "GoodUP_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // Discount, unit price and amount are editable only on a draft and only when the
            // user's price control is upReadWrite. Any other price setting makes them read-only
            // even on a draft.
            col5.setReadonly(status != 0 || showOutUP != UserPriceControlEnum.upReadWrite);
            col5.setFormat("0.##");
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || showOutUP != UserPriceControlEnum.upReadWrite);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0 || showOutUP != UserPriceControlEnum.upReadWrite);

            BooleanField col8 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            col8.getEditor().setOnUpdate("onGridEdit()");
            col8.setReadonly(status != 0);
            // With upHide the four price columns stay in the grid but get zero width.
            if (showOutUP == UserPriceControlEnum.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }
            //备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            // The link toggles the element with id tr<recNo>_1, for example 'tr3_1' for record 3.
            // That matches the second grid line, which holds the remark editor.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            StringField col9 = new StringField(line1, "", "");
            // col9 renders nothing and serves as an empty leading cell on the remark line.
            col9.createText((record, html) -> {
            });
            StringField col10 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col10.setReadonly(status != 0);
            // Makes the remark cell span the width of the master line, plus one extra column.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
            // isCustom holds for the two corp numbers listed. For them the view link, history
            // copy, memory copy and function barcode are hidden, and the footer offers barcode
            // scanning instead of add and quick input.
            boolean isCustom = "171005".equals(owner.getCorpNo()) || "201006".equals(owner.getCorpNo());
            OperaField opera = null;
            if (!isCustom) {
                opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                // Links each row to the line detail page by bill number and line number It_.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBE.modifyBody");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
            }

            OperaField fdDelete = null;
            if (status == 0) {
                // Defines reloadPage for the delete links below, which pass it as the callback
                // after a line is deleted.
                jspPage.addScriptFunction(output -> output.println("function reloadPage() {location.reload();}"));
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                // For It_ 5 the link becomes
                // javascript:deleteAlter('TFrmTranBE.deleteBody',5,'',reloadPage).
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmTranBE.deleteBody',%s,'',reloadPage)", record.getInt("It_"))));
            }

            // Phone layout: the editable cells are drawn as plain inputs that call
            // onGridEdit_phone, and the grid is split into several lines per record.
            if (owner.getClient().isPhone()) {
                col3.createText((record, output) -> {
                    // The data-num_ attribute carries the row's line, price, quantity, warehouse,
                    // rate, remark and gift values as JSON, so the phone script can recompute the
                    // row.
                    String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Discount_", record.getString("Discount_"));
                    map.put("OriUP_", record.getString("OriUP_"));
                    map.put("GoodUP_", record.getString("GoodUP_"));
                    map.put("Num_", record.getString("Num_"));
                    map.put("OriAmount_", record.getString("OriAmount_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    map.put("Rate1_", record.getString("Rate1_"));
                    map.put("Remark_", record.getString("Remark_"));
                    map.put("IsFree_", record.getString("IsFree_"));
                    // The JSON is escaped by encodeAttribute because it is placed in a
                    // single-quoted attribute and may contain quotes from remarks.
                    output.println(input, record.getString(col3.getField()), encodeAttribute(JsonTool.toJson(map)));
                });
                col5.createText((record, output) -> {
                    String input = "<input type='text' role='Discount_' value='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    output.println(input, record.getString(col5.getField()));
                });
                col6.createText((record, output) -> {
                    String input = "<input type='text' role='OriUP_' value='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    output.println(input, record.getString(col6.getField()));
                });
                col7.createText((record, output) -> {
                    // Amount is shown as text with a role attribute instead of an input, so the
                    // phone script can find and update it.
                    output.println("<span role='%s'>%s</span>", col7.getField(), record.getString(col7.getField()));
                });
                // The delete link is added to the first phone line only on a draft, since fdDelete
                // exists only when status is 0.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                // Price lines are left out of the phone layout entirely when prices are hidden.
                if (showOutUP != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On a PC the columns in items are passed to the column manager along with the
                // grid; col2 is included as it stands, which may be null.
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col13);
                items.add(col14);

                // Each output line is made visible only when the current record's Remark_ is
                // non-empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                // Column layout is loaded under the key "TFrmTranBE.modify", and the last argument
                // tells the manager whether the bill is an editable draft.
                gcm.loadFromMongo("TFrmTranBE.modify", items, status == 0);
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();

            initAddress(toolbar, dataOut);
            initHeadInfo(toolbar, dataOut);

            // Totals, the page CSS and the receivable block are built only when the bill has at
            // least one line.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                initDataTotal(section3, dataOut, showOutUP);
                jspPage.addCssFile("css/TFrmTranBE.css");
                // 如果是电脑版则加载css样式
                if (!jspPage.isPhone()) {
                    jspPage.addCssFile("css/TFrmTranBE-pc.css");
                }

                UIDiv totalSum = new UIDiv(acform).setCssClass("totalSum");
                // getVipAmount may read Redis or call a service, and it is called again by
                // initHeadInfo and initDataTotal for the same card and bill.
                double arAmount = getVipAmount(dataOut.head().getString("CardNo_"), dataOut.head().getString("TBNo_"));
                // Total receivable is the earlier receivable plus this bill's total. For example,
                // if the service reports ARAmount_ 50, arAmount is -50, and with TOriAmount_ 200
                // the shown total is 150.
                double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
                // 草稿模式显示合计应收
                if (dataOut.head().getInt("Status_") == 0) {
                    // The ternary turns -0.0, which negating a zero ARAmount_ produces, into 0.0
                    // for display. The ids arAmount and cashAmount let page scripts find these
                    // values.
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("不含本单应收")).setValue((arAmount == 0) ? 0.0 : arAmount).setId("arAmount");
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("合计应收")).setValue(cashAmount).setId("cashAmount");
                } else {
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("应收帐款")).setValue((arAmount == 0) ? 0.0 : arAmount);
                }
            }

            initLinkOpera(toolbar, dataOut, isCustom);

            if (dataOut.size() > 0) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印报表"));
                // Print links use the service and export key of the first download, svr, rather
                // than svr3.
                initPrintReport(section2, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }
            initBottom(footer, status, isCustom, cardNo, tbNo);
            // Runs after the page is built so the buffer gets the customer, warehouse and card of
            // the reloaded head.
            updateBuffer(buff, dataOut);

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 缓存中要求自动打印且单据选项启用自动打印时，跳转到打印
            if (buff.getBoolean("autoPrint") && this.isAutoPrint()) {
                // The flag is cleared before redirecting; otherwise every later load of this page
                // would redirect to printing again.
                buff.setValue("autoPrint", false);

                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBE.sendPrint");
                url.putParam("service", svr.service());
                url.putParam("key", svr.getExportKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", "" + status);
                url.putParam("class", "TExportTranBE");
                url.putParam("printClassName", "TRptTranBE");
                url.putParam("type", "TranBE");
                return new RedirectPage(owner, url.getUrl());
            }

            // 手动点击生效时，如果直接打印
            if (submit != null && status == 1 && this.isAutoPrint()) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBE.sendPrint");
                url.putParam("service", svr.service());
                url.putParam("key", svr.getExportKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", "" + status);
                url.putParam("class", "TExportTranBE");
                url.putParam("printClassName", "TRptTranBE");
                url.putParam("type", "TranBE");
                return new RedirectPage(owner, url.getUrl());
            }
        } catch (Exception e) {
            // Any failure, including WorkingException from the receivable lookup, is logged and
            // shown as the page message, and the partly built page is still returned.
            log.error(e.getMessage(), e);
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Adds the modify script and a startup call sequence. page_main gets the current status, and
     * initTran gets the user's auto-save option value.
     */
    private void initScript(UIFormHorizontal search) {
        jspPage.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        // search.current() must already hold the reloaded head, which execute ensures by calling
        // setRecord first.
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(ui -> {
            ui.println("page_main(%s);", status);
            ui.println("trPosition();");
            ui.println("ModifyShortcuts();");
            ui.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
            // Passes the decimal point setting for original unit prices of bill type BE to the
            // client script.
            ui.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(owner, TBType.BE));
        });
    }

    // 表头字段
    private void initHeadFields(UIFormHorizontal form) {
        // Bill number, warehouse, customer, member, total, logistics and bill number fields are
        // read-only; date, remark and management number stay editable.
        new StringField(form, Lang.as("零售单号"), "TBNo_").setReadonly(true);
        new DateField(form, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new StringField(form, Lang.as("发货仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
        new CodeNameField(form, Lang.as("零售客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
        new StringField(form, Lang.as("商家备注"), "Remark_");
        // The member label is a link to the member change page, and the logistics label below
        // links to the logistics picker.
        new StringField(form, String.format("<a href=\"TFrmTranBE.searchVipInfo\" id='searchVipInfo'>%s</a>", Lang.as("变更会员")), "VipName_").setReadonly(true);
        new DoubleField(form, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
        new StringField(form, String.format("<a href=\"TFrmTranBE.selectLogistics\">%s</a>", Lang.as("物流信息")), "Logistics_").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_");
        new StringField(form, Lang.as("对账单号"), "BillNo_").setReadonly(true);
        new ExpendField(form, Lang.as("其他内容"), "other");
        // Fields added to the expander appear under the collapsible "other content" group created
        // just above.
        new CodeNameField(form.getExpender(), Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
        new UserField(form.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(form.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
        // 订单类别
        OptionField option = new OptionField(form.getExpender(), Lang.as("订单类别"), "OrderChannel_");
        // Fills the order channel options from OrderChannel's item list.
        option.copyValues(OrderChannel.getItems());
    }

    /**
     * Fills the footer by status. Drafts get editing and checkout buttons, status 1 gets only a
     * new-bill button, and any other status gets no buttons.
     */
    private void initBottom(UIFooter footer, int status, boolean isCustom, String cardNo, String tbNo) {
        if (status == 0) {
            AppClient client = owner.getClient();
            if (!isCustom) {
                footer.addButton(Lang.as("增加"), "TFrmTranBE.selectProduct");
                if (!owner.getClient().isPhone()) {
                    // Quick input is offered only on a PC, and it is passed the card number from
                    // the first download.
                    footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")), String.format("javascript:showRapidInput('%s', 'BE')", cardNo));
                }
            } else {
                footer.addButton(Lang.as("条码扫描"), "TFrmTranBE.scanBarcode");
            }
            footer.addButton(Lang.as("结账"), "TFrmTranBE.accounts");
            // On a PC, non-custom corps get the discount button and an inline barcode input; on a
            // phone they get a link to the scan page.
            if (!client.isPhone() && !isCustom) {
                footer.addButton(Lang.as("优惠"), "javascript:callForm('TFrmTranBE.tempPreferentialAppendBody');");
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                bs.setAction("TFrmTranBE.inputFromBarcode");
                // 选中条码输入框，点击时全选内容
                jspPage.addScriptCode(html -> {
                    // Selects the barcode input's text on load and on each click, so a new scan
                    // replaces the old text.
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                });
            } else if (!isCustom) {
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }
        } else if (status == 1) {
            footer.addButton(Lang.as("新单"), "TFrmTranBE.appendStep1");
        }
    }

    /**
     * Builds the member section. WorkingException from getVipAmount propagates to execute's catch.
     */
    private void initHeadInfo(UIComponent toolbar, DataSet dataOut) throws WorkingException {
        DataRow head = dataOut.head();

        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption(Lang.as("会员信息（F8变更会员）"));
        // The points deduction link is offered only on a draft whose discount type is 0, the
        // points type.
        if (head.getInt("Status_") == 0 && head.getDouble("DisAcountType_") == 0) {
            section.getOperaUrl().setName(Lang.as("积分抵扣")).setUrl("TFrmTranBE.selectVipCard");
        }
        new UIText(section).setText(head.getString("VipName_") + "，" + head.getString("CardNo_"));

        String disAccountType;
        // A discount type of 1 means discount pricing; every other value is labelled as points
        // pricing.
        if (head.getDouble("DisAcountType_") == 1) {
            disAccountType = Lang.as("打折优惠");
        } else {
            disAccountType = Lang.as("积分优惠");
        }

        String cardNo = head.getString("CardNo_");
        //调用服务二：读取生效之前需要获取以前赊账了多少金额
        new UIText(section).setText(Lang.as("应收账款：") + Utils.roundTo(this.getVipAmount(cardNo, head.getString("TBNo_")), -2));

        new UIText(section).setText(Lang.as("手机：") + head.getString("VipPhone_") + "，" + disAccountType);
        double exchange = head.getDouble("Exchange_");
        // Points are shown only when both the integral rate and the exchange value are positive.
        // Available points equal total minus used, so 100 total and 30 used show 70 available.
        if (head.getDouble("IntegralRate_") > 0 && exchange > 0) {
            double values = head.getDouble("Values_");
            double useValues = head.getDouble("UseValues_");
            double doValues = values - useValues;
            new UIText(section).setText(String.format(Lang.as("总积分：%s，可用积分：%s"), values, doValues));
            new UIText(section).setText(Lang.as("抵扣金额：") + head.getDouble("WorthCash_"));
        }
        // The discount rate line is shown only for discount type 1.
        if (head.getDouble("DisAcountType_") == 1) {
            new UIText(section).setText(Lang.as("打折率：") + head.getDouble("Discount_"));
        }
    }

    // 根据卡号获取未收款
    private double getVipAmount(String cardNo, String tbNo) throws WorkingException {
        // The Redis key joins corp, card and bill with dashes, for example "C1-V9-BE1". A
        // non-empty cached value is parsed and returned without a service call, and a non-numeric
        // value throws NumberFormatException.
        String redisAmount = Redis.getValue(String.join("-", owner.getCorpNo(), cardNo, tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            return Double.parseDouble(redisAmount);
        }

        // Otherwise the member card service is asked for the card's receivable; only the card
        // number is sent, not the bill number.
        LocalService svr = new LocalService(owner, CrmServices.TAppVipCard.getARAmount);
        DataRow headIn = svr.dataIn().head();
        headIn.setValue("CardNo_", cardNo);
        if (!svr.exec()) {
            // A failed service call becomes a WorkingException, which execute turns into the page
            // message.
            throw new WorkingException(svr.message());
        }
        // The service's ARAmount_ is returned with its sign flipped, so 80 becomes -80.
        return -svr.dataOut().head().getDouble("ARAmount_");
    }

    /**
     * Fills the totals section: quantity sum, bill total, the payment split into cash, card and
     * collection, and the receivable figures.
     */
    private void initDataTotal(UISheetLine section2, DataSet dataOut, UserPriceControlEnum showOutUP) throws WorkingException {
        DataRow head = dataOut.head();

        double totalNum = 0;
        // Sums Num_ over every line, for example 2 and 3.5 give 5.5. The loop moves the dataset's
        // cursor through all records.
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }

        // 草稿时使用结账功能，否则不用显示结账对接功能
        if (head.getInt("Status_") == 0) {
            // The checkout link is added only on a draft.
            section2.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranBE.accounts").setId("accounts");
        }
        UIComponent line1 = new UIComponent(section2);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        // The bill total is left out when prices are hidden, but the payment lines below are
        // always shown.
        if (showOutUP != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }

        UIComponent line2 = new UIComponent(section2);
        new StrongItem(line2).setName(Lang.as("现金")).setValue(head.getDouble("PayAmount_"));
        new StrongItem(line2).setName(Lang.as("，找零")).setValue(head.getDouble("GiveAmount_"));

        UIComponent line3 = new UIComponent(section2);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section2);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));

        // Receivable lookup is repeated here with the same card and bill as in execute and
        // initHeadInfo.
        double arAmount = getVipAmount(head.getString("CardNo_"), head.getString("TBNo_"));
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");

        UIComponent line5 = new UIComponent(section2);
        if (dataOut.head().getInt("Status_") == 0) {
            // On a draft, the receivable without this bill and the combined receivable are shown
            // on separate lines. Any other status shows one receivable line.
            new StrongItem(line5).setName(Lang.as("不含本单应收")).setValue((arAmount == 0) ? 0.0 : arAmount).setId("arAmount");
            UIComponent line6 = new UIComponent(section2);
            new StrongItem(line6).setName(Lang.as("合计应收")).setValue(cashAmount).setId("cashAmount");
        } else {
            new StrongItem(line5).setName(Lang.as("应收帐款")).setValue((arAmount == 0) ? 0.0 : arAmount);
        }
    }

    // 附加操作
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isCustom) {
        // Builds the extra actions section. The actions depend on the status, user permission,
        // corp menus, the copied-bill ticket and isCustom.
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section3 = new UISheetUrl(toolbar);
        // Draft-only editing actions; grid customisation is also left out on a phone.
        if (status == 0) {
            if (!isCustom) {
                section3.addUrl().setName(Lang.as("复制历史单据")).setSite("TFrmTranBE.selectHistoryBE");
            }
            section3.addUrl().setName(Lang.as("本单批次打折")).setSite("TFrmTranBE.batchDiscount");
            section3.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranBE.tempPreferentialAppendBody');");
            section3.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranBE.updateOriUP");
            if (!owner.getClient().isPhone()) {
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBE.setCustomGrid");
            }
        }

        // Lot number management is offered for drafts and status 1, but not for -1, and receives
        // the bill number and status.
        if (status != -1) {
            section3.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranBE.selectLotNo").putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status));
        }

        // 查看财务凭证录入单
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // Accounting links need status 1 and execute permission on "acc.data.input".
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // With no voucher number yet, the link opens source records for this bill type and
            // number, with the bill date as both start and end.
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.BE.name(), tbNo, tbDate, tbDate);
                section3.addUrl(url);
            } else {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("查看会计凭证"));
                url.setSite("TFrmAccBook.modify");
                // The voucher link appends "-1" to the voucher number, so "AC001" becomes
                // "AC001-1".
                url.putParam("tbNo", String.format("%s-1", accNo));
                url.setTarget("TFrmAccBook.modify");
            }
        }

        // 为家具行业开放“出货扫描”功能
        if (status == 1 && CusMenus.isOrderMenu(owner, "FrmFurnitureBE")) {
            section3.addUrl().setName(Lang.as("出货扫描(家具)")).setSite("FrmFurnitureBE.scan?tbNo=" + tbNo);
        }
        // 开放“有成助学计划”功能
        if (CusMenus.isOrderMenu(owner, "FrmStudentProgram")) {
            section3.addUrl().setName(Lang.as("有成助学计划")).setSite("FrmStudentProgram?tbNo=" + tbNo);
        }
        // The current ticket is built from the bill's TB_ and number and compared with the one
        // kept in memory. Copy is offered only when they differ and the corp is not custom.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(owner);
        currentTicket.setTBNo(tbNo);
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        if (!currentTicket.equals(memoryTicket) && !isCustom) {
            UrlRecord url7 = section3.addUrl();
            url7.setName(String.format("<img src=\"%s\"/>%s", imageConfig.COPY(), Lang.as("复制此单到内存")));
            url7.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

            // Paste is offered only on a draft and only when a ticket is in memory; its URL comes
            // from the stored ticket for this bill.
            if (status == 0 && memoryTicket != null) {
                // 编辑草稿，且内存中有其它单据
                UrlRecord url8 = section3.addUrl();
                url8.setName(String.format("<img src=\"%s\"/>%s", imageConfig.PASTE(), Lang.as("粘贴")));
                url8.setSite(memoryTicket.getPasteUrl("TFrmTranBE.modify", tbNo));
            }
        }
        section3.addUrl().setName(Lang.as("增加新单")).setSite("TFrmTranBE.appendStep1");
        if (!isCustom) {
            section3.addUrl().setName(Lang.as("功能条码")).setSite("javascript:printBarcode();");
        }
        section3.addUrl().setName(Lang.as("零售退货单")).setSite("TFrmTranAI");

        // Adds the collector registration QR entry for this retail bill, returning to
        // "TFrmTranBE.modify".
        CollectorUtils.buildCollectorQRCode(owner, section3, dataOut,
                CollectorProjectEntity.CollectorTypeEnum.登记,
                CollectorProjectEntity.CollectorObjTypeEnum.零售单,
                "TFrmTranBE.modify");
        // The collector import link carries the bill number, bill type BE and the page to return
        // to.
        section3.addUrl().setName(Lang.as("从采集器导入")).setSite("FrmCollector.collectorProject")
                .putParam("tbNo", tbNo)
                .putParam("tb", TBType.BE.name())
                .putParam("leftUrl", "TFrmTranBE.modify");
    }

    // 报表打印
    private void initPrintReport(UISheetUrl section4, DataRow head, String tbNo, ExportFile export) {
        if (!owner.getClient().isPhone()) {
            UrlRecord url1 = section4.addUrl();
            url1.setName(Lang.as("零售小票"));
            url1.setSite("TFrmTranBE.sendPrint");
            url1.putParam("service", export.getService());
            url1.putParam("key", export.getKey());
            url1.putParam("tbNo", tbNo);
            url1.putParam("status", head.getString("Status_"));
            url1.putParam("class", "TExportTranBE");
            url1.putParam("printClassName", "TRptTranBE");
            url1.putParam("type", "TranBE");

            UrlRecord url2 = section4.addUrl();
            url2.setName(Lang.as("零售单"));
            url2.setSite("TFrmTranBE.sendPrint");
            url2.putParam("service", export.getService());
            url2.putParam("key", export.getKey());
            url2.putParam("tbNo", tbNo);
            url2.putParam("status", head.getString("Status_"));
            url2.putParam("class", "TExportTranBE");
            url2.putParam("printClassName", "TRptTranOutBE");
            url2.putParam("type", "OutBE");

            UrlRecord url3 = section4.addUrl();
            url3.setSite("TFrmTranBE.sendPrint");
            url3.setName(Lang.as("网店零售单"));
            url3.putParam("type", "OutShop");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("status", head.getString("Status_"));
            url3.putParam("tbNo", tbNo);
            url3.putParam("class", "TExportTranBE");
            url3.putParam("printClassName", "TRptTranOutShop");

            UrlRecord url4 = section4.addUrl();
            url4.setSite("TFrmTranBE.sendPrint");
            url4.setName(Lang.as("物流(快递)单"));
            url4.putParam("service", export.getService());
            url4.putParam("key", export.getKey());
            url4.putParam("tbNo", tbNo);
            // The courier print also gets the card number and logistics company from the head.
            url4.putParam("cardNo", head.getString("CardNo_"));
            url4.putParam("logistics", head.getString("Logistics_"));
            url4.putParam("status", head.getString("Status_"));
            url4.putParam("class", "TExportTranBE");
            url4.putParam("printClassName", "TRptCourier");
            url4.putParam("type", "Courier");

            //参数：启用仓储模式
            boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
            // The stock-out notice is added only when the corp's warehouse report option is on.
            if (enableStockCWReport) {
                UrlRecord url5 = section4.addUrl();
                url5.setName(Lang.as("出仓通知单"));
                url5.setSite("TFrmTranBE.sendPrint");
                url5.putParam("service", export.getService());
                url5.putParam("key", export.getKey());
                url5.putParam("tbNo", tbNo);
                url5.putParam("status", head.getString("Status_"));
                url5.putParam("class", "TExportTranBE");
                url5.putParam("printClassName", "TRptStockCWOut");
                url5.putParam("type", "CWOut");
            }
        }
    }

    /**
     * Keeps the shopping record in step with the bill: a draft records its line count, and any
     * other status removes the entry.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.BE, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.BE, tbNo);
        }
        // Stores the customer, head warehouse and card in the shared buffer for other pages of
        // this bill; WHCode_ is saved under the key "cwCode".
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    /**
     * Escapes text for an HTML attribute, and null becomes an empty string. For example, a'b
     * becomes a&#39;b, so the text cannot close the single-quoted data-num_ attribute.
     */
    private static String encodeAttribute(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first. Escaping it later would turn the "&lt;" and similar entities into
        // "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Reads the bill options for type BE and returns their AutoPrint_ flag. A service failure
     * appends its reason to the current page message and returns false, so no redirect happens.
     */
    private boolean isAutoPrint() {
        LocalService svr = new LocalService(owner, AdminServices.TAppTBOptions.Download.id());
        svr.dataIn().head().setValue("TB_", TBType.BE.name());
        if (!svr.exec()) {
            jspPage.setMessage(String.format(Lang.as("%s自动打印失败：%s"), jspPage.getMessage(), svr.message()));
            return false;
        }
        return svr.dataOut().head().getBoolean("AutoPrint_");
    }

    /**
     * Builds the receiving section with contact, phones, address, logistics company and courier
     * number. The id "receiving" must match the selector used by the copy link.
     */
    private void initAddress(UIToolbar toolbar, DataSet dataOut) throws Exception {
        DataRow record = dataOut.head();

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("收货信息"));
        section2.setId("receiving");
        section2.addLine(Lang.as("收货人员：%s"), record.getString("Contact_"));
        section2.addLine(Lang.as("联系电话：%s %s"), record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine(Lang.as("收货地址：%s"), record.getString("Address_"));
        section2.addLine(Lang.as("物流公司：%s"), record.getString("Logistics_"));
        section2.addLine(Lang.as("快递单号：%s"), record.getString("FastMail_"));
        // The copy link relies on the clipboard script loaded here. It joins the text of each
        // paragraph in the section's contents with spaces.
        jspPage.addScriptFile("js/clipboard.min.js");
        UrlMenu operaUrl = section2.getOperaUrl();
        operaUrl.setName(Lang.as("复制"));
        operaUrl.setUrl("javascript:copyText($('#receiving').find('.contents p').map(function(){return $(this).text()}).get().join(' '))");
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /**
     * Sets the download service id that execute calls twice; it must be set before execute.
     */
    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    /**
     * Sets the status update service id; it is used only when a status button is submitted.
     */
    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public SqlmqContainer getSqlmqContainer() {
        return sqlmqContainer;
    }

    /**
     * Sets the queue container that execute checks when the toBill parameter is present.
     */
    public void setSqlmqContainer(SqlmqContainer sqlmqContainer) {
        this.sqlmqContainer = sqlmqContainer;
    }
}
