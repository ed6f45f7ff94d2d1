/*
 * Renders the edit-or-view page for one retail return document whose number is kept in a per-user
 * memory buffer. execute may first divert to a queue progress page when the request says the
 * document is being transferred. Otherwise it downloads the document through the configured
 * download service, applies any submitted status change through the status service, and downloads
 * again so the page shows the new state. The reloaded Status_ (0 draft, 1 effective, -1 void,
 * matching the status button values) then decides which buttons, grid cells, footer actions and
 * toolbar links each helper adds to the shared jspPage. Callers must set the service ids, and the
 * queue container when toBill is sent, before calling execute.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.AdminServices;

public class TFrmTranAI_modify_document {

    /**
     * Page that every helper writes into: header, scripts, grid, footer and toolbar parts all land
     * on this one instance, and execute returns it on most paths.
     */
    private final UICustomPage jspPage;
    /**
     * Form that owns the request; it supplies the user code, the client type (phone or not),
     * request parameters and the context passed to each LocalService call.
     */
    private final AbstractForm owner;
    /**
     * Service id that loads the document head and lines; execute calls it twice per request,
     * before and after a status change, so it must be set first.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service id that receives Status_ and TBNo_ and changes the document's state; it is called
     * only when a status button was submitted.
     */
    private String serviceUpdateStatus;
    /**
     * Queue container consulted only when the toBill parameter holds the in-transfer ordinal; it
     * has to be set before such a request reaches execute.
     */
    private SqlmqContainer sqlmqContainer;

    /**
     * Only stores the two references; service ids and the queue container come afterwards through
     * the setters.
     */
    public TFrmTranAI_modify_document(AbstractForm owner, UICustomPage jspPage) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    /**
     * Returns jspPage in most cases, a queue progress page while the document is still being
     * transferred, and a RedirectPage to the print action after a make-effective submit when auto
     * print is on. Service failures end early with only a message on jspPage; a failed auto-print
     * option lookup throws DataValidateException.
     */
    public IPage execute() throws DataValidateException {
        // 用户所有不同的缓冲区，均要以用户编号加以区别
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranAI.modify")) {
            // An empty number means no document is known for this buffer, so the page carries only
            // the error message and nothing else is built.
            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售退货单单号！"));
                return jspPage;
            }

            // toBill is an ordinal of ToBillTypeEnum: non-numeric text throws
            // NumberFormatException and an out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException, so only valid ordinals reach the comparison.
            String toBill = owner.getRequest().getParameter("toBill");
            if (!Utils.isEmpty(toBill)) {
                if (ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                    // The BillSource bean is found by a name built from the document type, here
                    // "billSource" + "AI" = "billSourceAI"; its project identifies the transfer
                    // job whose queue group is checked.
                    BillSource bean = SpringBean.get("billSource" + TBType.AI.name(), BillSource.class);
                    var project = bean.getProject(owner, tbNo, TBType.AI);
                    var groupRecordOpt = sqlmqContainer.inProgress(project);
                    // While that queue group is still in progress, a separate page titled for this
                    // document shows the group's progress instead of the editable form; otherwise
                    // the normal page is built below.
                    if (groupRecordOpt.isPresent()) {
                        UICustomPage page = new UICustomPage(owner);
                        UIHeader head = page.getHeader();
                        head.setPageTitle(Lang.as("修改零售退货单"));
                        head.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
                        return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
                    }
                }
            }

            // The search form holds the head fields and status buttons; it is bound to the
            // refreshed head record only after the second download.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            this.jspPage.setSearchWaitingId(search.getId());

            // showOutUP governs prices throughout: upHide zeroes the price column widths and drops
            // the total amount field and total amount figure, and any value other than upReadWrite
            // makes discount, unit price and amount cells read-only.
            ReportOptions report = new ReportOptions(owner);
            UserPriceControlEnum showOutUP = report.getShowOutUP();

            // First download: its head supplies CardNo_ for the quick-entry button, and this svr
            // object is reused for the export service and key in the print links and the
            // auto-print redirect.
            LocalService svr = new LocalService(owner, serviceDownload);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            String cardNo = dataOut.head().getString("CardNo_");

            // head fields
            initHeadFields(search, showOutUP);

            // buttons
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save and void use type "button" and act only through their onclick scripts; the
            // submitted button's data is parsed as an integer below, and bt1, bt2 and bt3 carry
            // the target Status_ codes 1, -1 and 0.
            bt0.setType("button");
            bt0.setOnclick("saveTran('TFrmTranAI.saveData',this)");

            // Data "1" is the target Status_ for making the document effective; the page script's
            // updateStatus() drives it.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");

            // Revoke sends Status_ 0 to return the document to draft; it is the only status button
            // left on an effective document.
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 处理提交的动作
            ButtonField submit = search.readAll();
            // The submitted button's data is the new Status_ code; success or failure is reported
            // as a message naming the button, and the page keeps rendering either way.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Second download reloads head and lines so title, buttons, editability and totals
            // reflect any status change just made; a failure here also ends with only the message.
            LocalService svr3 = new LocalService(owner, serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            // Binding the head record has to precede initScript, which reads Status_ and TBNo_
            // from search.current().
            search.setRecord(dataOut.head());

            // 界面标题显示 
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            UIHeader header = jspPage.getHeader();
            // Draft (0) keeps save, effective and void; effective (1) keeps only revoke; void (-1)
            // keeps none. Example: status 1 removes bt0, bt1 and bt2 and keeps bt3.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改零售退货单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看零售退货单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // grid
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranAI.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            // The per-line warehouse column exists only when the corp option is on and the client
            // is not a phone, otherwise col2 stays null; its editor data fields carry PartCode_
            // alongside CWCode_.
            boolean cwctrl = EnableTranDetailCW.isOn(owner);
            StringField col2 = null;
            if (cwctrl && !owner.getClient().isPhone()) {
                col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                col2.setOnclick("selectCWCode(this)");
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(status != 0);
            }

            // Quantity, discount, unit price, amount and gift edits call onGridEdit(); these cells
            // are read-only unless the document is a draft, and the three price cells also require
            // upReadWrite.
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);

            DoubleField col4 = new DoubleField(grid, Lang.as("零售价"), "GoodUP_", 4);

            DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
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

            // Under upHide the four price columns stay in the grid with width 0 instead of being
            // removed.
            if (showOutUP == UserPriceControlEnum.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            // The remark link toggles the record's second row by an id built from the record
            // number, e.g. recNo 3 gives 'tr3_1'.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank").setReadonly(true);
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

            // The view link opens the line detail action with the document number and the line's
            // It_.
            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看"));
            opera.setWidth(3);
            opera.setField("opera");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAI.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            // The delete link exists only on drafts and passes the line's integer It_ to
            // deleteAlter together with the deleteBody action.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmTranAI.deleteBody',%s)", record.getInt("It_"))));
            }

            // Phone layout stacks fields into small table lines: sequence, name/spec and actions;
            // warehouse and quantity; the two price pairs unless hidden; then the gift flag.
            // fdDelete is added only on drafts, where it was created.
            if (owner.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                if (showOutUP != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On desktop the warehouse and code columns are the customisable items handed to
                // GridColumnsManager, which applies the saved layout for "TFrmTranAI.modify" with
                // a flag that is true only for drafts.
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col14);
                // 隐藏备注空行
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                // 表格自定义
                GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                gcm.loadFromMongo("TFrmTranAI.modify", items, status == 0);
            }

            // foot
            UIFooter footer = jspPage.getFooter();
            // menu
            UIToolbar toolbar = jspPage.getToolBar();
            // 输出头部信息
            initHeadInfo(toolbar, dataOut);

            // 数据合计
            if (dataOut.size() > 0) {
                // Totals appear only when the document has lines; the caption set here is replaced
                // inside initDataTotal.
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                initDataTotal(section, dataOut, showOutUP);
            }

            initLinkOpera(toolbar, dataOut);

            // Print links are skipped on phones and for documents without lines; they use the
            // export service and key of the first download.
            if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }

            // bottom 
            initBottom(footer, status, cardNo, tbNo);

            // Runs after the second download so the shopping entry and buffered customer,
            // warehouse and card number match the current state.
            updateBuffer(buff, dataOut);

            // 判断是否显示提示信息 
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer under "msg" is shown once and then cleared, so a reload
            // does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // After a submitted make-effective action whose reloaded status is 1, with the AI
            // auto-print option on, the request is redirected to the receipt print action with the
            // same parameters as the receipt link in initPrintReport.
            if (submit != null && Integer.parseInt(submit.getData()) == 1 && status == 1 && isAutoPrint()) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAI.sendPrint");
                url.putParam("service", svr.service());
                url.putParam("key", svr.getExportKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", "" + status);
                url.putParam("class", "TExportTranAI");
                url.putParam("printClassName", "TRptTranAI");
                url.putParam("type", "PRINT");
                return new RedirectPage(owner, url.getUrl());
            }
        }
        return jspPage;
    }

    /**
     * Adds the modify script and start-up calls using the current Status_, the unit-price decimal
     * setting for AI and the user's auto-save option. When the submitted button was
     * make-effective, the status is 1 and auto print is on, it also queues a printFile call for
     * this document; a failed option lookup throws DataValidateException.
     */
    private void initScript(UIFormHorizontal search) throws DataValidateException {
        jspPage.addScriptFile("js/retail/TFrmTranAI_modify.js");
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("trPosition();");
            html.println("ModifyShortcuts();");
            html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(owner, TBType.AI));
            html.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
        });
        // A null submit button skips the print script.
        ButtonField botton = search.getSubmit();
        if (botton != null) {
            if ("1".equals(botton.getData()) && status == 1) {
                if (isAutoPrint()) {
                    jspPage.addScriptCode(html -> {
                        String tbNo = search.current().getString("TBNo_");
                        html.print("printFile('','',{type:'PRINT', status:'%s', tbno:'%s', class:'TExportTranAI', print:true});", status, tbNo);
                    });
                }
            }
        }
    }

    /**
     * Most head fields are read-only; the editable ones are the document date, remark, manage
     * number and tax. The date carries a yyyy-MM-dd pattern and date dialog, tax a numeric pattern
     * with a hint, and the total amount field is omitted under upHide.
     */
    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showOutUP) {
        new StringField(search, Lang.as("退货单号"), "TBNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        new StringField(search, Lang.as("入库仓别"), "WHCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        new CodeNameField(search, Lang.as("退货客户"), "CusCode_").setNameField("CusName_").setReadonly(true);

        // The member label is itself an anchor to TFrmTranAI.searchVipInfo with id searchVipInfo,
        // while the value field stays read-only.
        new StringField(search, String.format("<a href=\"TFrmTranAI.searchVipInfo\" id='searchVipInfo'>%s</a>", Lang.as("变更会员")), "VipName_").setReadonly(true);
        new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_").setReadonly(true).setPlaceholder(Lang.as("请点击获取业务人员")).setDialog(DialogConfig.showUserDialog());
        if (showOutUP != UserPriceControlEnum.upHide) {
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
        }

        new StringField(search, Lang.as("备注"), "Remark_");
        new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);

        // The expander groups the secondary fields: customer number, logistics, users, manage
        // number, tax, currency and rate.
        new ExpendField(search, Lang.as("其他内容"), "other");
        new StringField(search.getExpender(), Lang.as("客户单号"), "CusBGNo_").setReadonly(true);
        new StringField(search.getExpender(), Lang.as("物流信息"), "Logistics_").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
        new StringField(search.getExpender(), Lang.as("管理编号"), "ManageNo_");
        new DoubleField(search.getExpender(), Lang.as("税金"), "Tax_").setPlaceholder(Lang.as("请输入正确的数字")).setPattern("[0-9]+(.[0-9]{0,4})?$");
        new StringField(search.getExpender(), Lang.as("币别"), "Currency_").setReadonly(true);
        new DoubleField(search.getExpender(), Lang.as("汇率"), "ExRate_").setReadonly(true);
    }

    /**
     * Footer actions exist only for drafts: add product and checkout, plus either quick entry with
     * the card number and an in-page barcode box on desktop, or a button to the scan page on
     * phones.
     */
    private void initBottom(UIFooter footer, int status, String cardNo, String tbNo) {
        if (status == 0) {
            footer.addButton(Lang.as("增加"), "TFrmTranAI.selectProduct");
            AppClient client = owner.getClient();
            if (!owner.getClient().isPhone()) {
                footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")), String.format("javascript:showRapidInput('%s', 'AI')", cardNo));
            }
            footer.addButton(Lang.as("结账"), "TFrmTranAI.accounts");

            if (!client.isPhone()) {
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                // The script selects the barcode input by its generated id when it runs.
                jspPage.addScriptCode(html -> html.print("$('#%s').select();", bs.getId()));
            } else {
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }
        }
    }

    /**
     * Member panel: DisAcountType_ 1 means discount mode, any other value points mode. Point lines
     * appear only when IntegralRate_ and Exchange_ are both positive; available points are Values_
     * minus UseValues_ and their cash value divides that by Exchange_, e.g. 500 total, 100 used
     * and rate 10 give 400 points worth 40.0.
     */
    private void initHeadInfo(UIComponent toolbar, DataSet dataOut) {
        DataRow head = dataOut.head();
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption(Lang.as("会员信息"));

        // The points-offset link is offered only on drafts.
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName(Lang.as("积分抵扣")).setUrl("TFrmTranAI.selectVipCard");
        }

        // 会员信息
        new UIText(section).setText(head.getString("VipName_") + "，" + head.getString("CardNo_"));
        String disAcountType;
        if (head.getDouble("DisAcountType_") == 1) {
            disAcountType = Lang.as("打折优惠");
        } else {
            disAcountType = Lang.as("积分优惠");
        }

        new UIText(section).setText(Lang.as("手机：") + head.getString("VipPhone_") + "，" + disAcountType);
        double exchange = head.getDouble("Exchange_");
        if (head.getDouble("IntegralRate_") > 0 && head.getDouble("Exchange_") > 0) {
            double values = head.getDouble("Values_");
            double useValues = head.getDouble("UseValues_");
            double doValues = values - useValues;
            double doAmount = 0;

            if (exchange > 0) {
                doAmount = doValues / exchange;
            }
            new UIText(section).setText(String.format(Lang.as("总积分：%s，已用积分：%s"), values, useValues));
            new UIText(section).setText(String.format(Lang.as("可用积分：%s，可用金额：%s"), doValues, doAmount));
            new UIText(section).setText(Lang.as("抵扣金额：") + head.getDouble("WorthCash_"));
        }

        if (head.getDouble("DisAcountType_") == 1) {
            new UIText(section).setText(Lang.as("打折率") + head.getDouble("Discount_"));
        }
        new UIText(section).setText(Lang.as("快捷键：F8变更会员"));
    }

    /**
     * Sums Num_ and OriAmount_ over all lines by walking dataOut with fetch, e.g. quantities 2 and
     * 3 with amounts 20 and 45 give 5 and 65. It then shows the head's cash, card and collected
     * amounts with the bank and collector names; the total amount is omitted under upHide.
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum showOutUP) {
        DataRow head = dataOut.head();
        // 数量、金额的统计
        double totalNum = 0, totalAmount = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalAmount += dataOut.getDouble("OriAmount_");
        }
        section.setCaption(Lang.as("结账方式"));
        // The checkout link is offered only on drafts.
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranAI.accounts");
        }
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        if (showOutUP != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(totalAmount).setId("totalAmount");
        }
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("现金")).setValue(head.getDouble("CashAmount_"));
        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));
    }

    /**
     * Builds the action link area; what it shows depends on Status_, the client type, the
     * accounting permission and the ticket held for the user.
     */
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UISheetUrl section = new UISheetUrl(toolbar);
        // 操作区域 
        if (status == 0) {
            section.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranAI.tempPreferential');");
            section.addUrl().setName(Lang.as("从零售单导入")).setSite("TFrmTranAI.searchBEToAI");
            section.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranAI.updateOriUP");
            if (!owner.getClient().isPhone()) {
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAI.setCustomGrid");
            }
        }

        // Lot number management is available for any non-void document and receives both the
        // number and the status.
        if (status != -1) {
            section.addUrl()
                    .setName(Lang.as("批号管理"))
                    .setSite("TFrmTranAI.selectLotNo")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
            ;
        }

        // Finance links need status 1 and execute rights on "acc.data.input": with no ToAccNo_ the
        // link comes from FinanceTools2 with the document date as both range ends, otherwise it
        // opens voucher "<accNo>-1", e.g. ACC01 gives ACC01-1.
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        if ((status == 1) && ps.isExecute()) {
            // 产生财务信息
            String accNo = dataOut.head().getString("ToAccNo_");
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AI.name(), tbNo, tbDate, tbDate);
                section.addUrl(url);
            } else {
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("查看会计凭证"));
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", String.format("%s-1", accNo));
                url.setTarget("TFrmAccBook.modify");
            }
        }

        {
            // 票证功能
            CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
            // The ticket built from the head's TB_ and this number is compared with the one loaded
            // for the user; the copy link appears only when they differ.
            CredentialTicket memoryTicket = TicketFactory.load(owner);           //从缓存中获取票据

            currentTicket.setTBNo(tbNo);                                    //把当前单据的单号设置为票据对象的单号

            if (!currentTicket.equals(memoryTicket)) {                      //判断是否放入内存中去
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("复制此单到内存"));
                url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

                if (status == 0 && memoryTicket != null) {                  //草稿状态且内存中有票据时提供粘贴
                    UrlRecord url2 = section.addUrl();
                    url2.setName(Lang.as("粘贴"));
                    url2.setSite(memoryTicket.getPasteUrl("TFrmTranAI.modify", tbNo));
                }
            }
        }

        // The retail sales list link is added in every state.
        section.addUrl().setName(Lang.as("零售单")).setSite("TFrmTranBE");
    }

    /**
     * Up to three print links share the sendPrint action and the first download's export service
     * and key, differing only in report class and type; the head's Status_ travels as a string.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("打印退货单"));
            url.setSite("TFrmTranAI.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", tbNo);
            url.putParam("status", status);
            url.putParam("class", "TExportTranAI");
            url.putParam("printClassName", "TRptTranAG");
            url.putParam("type", "TranBE");
        }
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("打印退货小票"));
            url.setSite("TFrmTranAI.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", tbNo);
            url.putParam("status", status);
            url.putParam("class", "TExportTranAI");
            url.putParam("printClassName", "TRptTranAI");
            url.putParam("type", "PRINT");
        }

        // The warehouse entry notice link appears only when the corp option is on.
        boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
        if (enableStockCWReport) {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("打印进仓通知单"));
            url.setSite("TFrmTranAI.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", tbNo);
            url.putParam("status", status);
            url.putParam("class", "TExportTranAI");
            url.putParam("printClassName", "TRptStockCWIn");
            url.putParam("type", "CWOut");
        }
    }

    /**
     * Draft documents are registered with ShoppingImpl under AI with their line count; other
     * states remove that entry. The customer, warehouse (WHCode_ stored as cwCode) and card number
     * are then written into the buffer.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.AI, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AI, tbNo);
        }

        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    /**
     * Reads the AI document options on every call; a failed service call throws
     * DataValidateException carrying its message, otherwise AutoPrint_ gives the answer.
     */
    private boolean isAutoPrint() throws DataValidateException {
        LocalService svr = new LocalService(owner, AdminServices.TAppTBOptions.Download.id());
        svr.dataIn().head().setValue("TB_", TBType.AI.name());
        if (!svr.exec()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut().head().getBoolean("AutoPrint_");
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /**
     * Must be set before execute, since both downloads use this id.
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
     * Used only when a status button is submitted.
     */
    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public SqlmqContainer getSqlmqContainer() {
        return sqlmqContainer;
    }

    /**
     * Needed by execute only when toBill holds the in-transfer ordinal.
     */
    public void setSqlmqContainer(SqlmqContainer sqlmqContainer) {
        this.sqlmqContainer = sqlmqContainer;
    }
}
