/*
 * Runs a sales bill form meant for handheld scanners: execute only shows a notice, while
 * execute_phone lists today's bills filtered by status. A new bill starts in appendStep1, which
 * fills per-user MemoryBuffers and redirects to SelectCusInfo with appendHead as the target.
 * appendHead then creates the bill head through the TAppTranBC append service and redirects to
 * modify with the new tbNo. The scan, save, delete and bill actions all read tbNo from the
 * "FrmMarketBC.modify" buffer, download the whole bill, change it and send it back through the
 * modify service. Scanned lines are matched by part code together with the free-gift flag.
 * Messages meant for the page after a redirect are passed through the "msg" key of the list or
 * modify buffer.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIP;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单(超市专用)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmMarketBC extends CustomForm {
    /**
     * Set to false by scanAppend just before appendBody runs, and set to true only when
     * appendBody's modify call succeeds. scanAppend reads it to decide whether to reload the bill
     * or return the failure already stored in the result. The bean is prototype-scoped, so each
     * lookup gets its own instance of this flag.
     */
    private boolean bodySaved;

    /**
     * Builds no grid and loads no data; it returns only a message that the form is for handheld
     * devices.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.setMessage(Lang.as("销售单（超市专用）专门为手持设备定制，不支持在电脑上使用"));
        return page;
    }

    /**
     * The search conditions are kept in a per-user buffer named after this form, so the chosen
     * status is restored on the next visit. The query is always limited to bills dated today.
     */
    @Override
    public IPage execute_phone() {
        UICustomPage page = new UICustomPage(this);

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMarketBC.appendStep1");

        // 设置页首的帮助说明
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("专用于手持设备扫码作业"));

        // 尝试从缓存中提取上次的查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC")) {
            // The clearNearHidden() call is added to the page script before any content is built.
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 建立查询表单
            VuiForm search = new VuiForm(page.getContent());
            // Binding the buffer lets the status selected on one visit be read back on the next.
            search.buffer(buff).action("FrmMarketBC");
            search.dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault st = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // The status choices map "" to all bills, "0" to drafts, "1" to effective bills and
            // "-1" to voided bills; the value is sent to the search service as Status_.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(st
                    .getString(Lang.as("单据状态"), "Status_").toMap("", Lang.as("所有单据"))
                    .toMap("0", Lang.as("草稿状态"))
                    .toMap("1", Lang.as("生效状态"))
                    .toMap("-1", Lang.as("作废状态"))
            ));

            // Drafts are the starting filter; this is set before readAll reads the submitted
            // request.
            search.dataRow().setValue("Status_", "0");

            // 装载来自现场UI的资料
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // The search service receives a copy of the form fields rather than the form's own
            // row, so setting the date range does not touch the form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Both ends of the range are set to the same new FastDate, so only one day's bills are
            // listed.
            headIn.setValue("TBDate_From", new FastDate());
            headIn.setValue("TBDate_To", new FastDate());
            // 载入查询结果
            var svr = TradeServices.TAppTranBC.search.callLocal(this, headIn);
            // On failure the page shows the service message and no grid is built.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            //封装查询字段
            dataOut.setSort(new String[]{"TBNo_ DESC"});
            // The grid is sorted newest bill number first before it is built, so the latest bill
            // appears at the top.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);

            // Each bill number links to FrmMarketBC.modify, with tbNo as a URL parameter, which
            // opens that bill for editing or viewing.
            TBNoField col1 = new TBNoField(grid, "", "TBNo_", "Status_");
            col1.createUrl((record, url) -> {
                url.setSite("FrmMarketBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            CusField col2 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName");
            DoubleField col3 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 2);

            // The layout lines are added only for phone clients; each bill shows its number on one
            // line, then customer, amount and remark as table rows.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});

                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // 如果有办理过程中的信息提示，将显示于页面上
            String value = page.getValue(buff, "msg");
            // A non-empty "msg" is shown once and then cleared. appendHead writes to it when
            // creating a bill fails.
            if (!"".equals(value)) {
                page.setMessage(value);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 新增销售单
    public IPage appendStep1() {
        // 加载内存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.appendHead")) {
            // 获取默认出货仓
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // Both localWH and localWHStock take the user's default out-warehouse. appendHead
            // falls back to the company default when this value is blank.
            buff.setValue("localWH", localWHCode);
            // localWHStock gets the same warehouse code as localWH.
            buff.setValue("localWHStock", localWHCode);

            // 获取shopping参数
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }
        // These keys set up the shared customer picker: salesMode "0", the page to open once a
        // customer is picked, the page to go back to, and the picker's title. appendHead later
        // reads the chosen customer from the "code" key of its own buffer, which this form never
        // writes itself.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            // 选定客户之后跳转至 FrmMarketBC.appendHead
            buff.setValue("selectTarget", "FrmMarketBC.appendHead");
            // 返回的上一页为 FrmMarketBC
            buff.setValue("proirPage", "FrmMarketBC");
            // The picker title is passed through Lang.as like every other visible text.
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }

        //跳转至选择客户界面SelectCusInfo
        return new RedirectPage(this, "SelectCusInfo");
    }

    // 新增表头信息
    public IPage appendHead() throws CusNotFindException {
        // On success and on failure this method returns a redirect, so the dialog page is used
        // only to read buffered values.
        JspPageDialog page = new JspPageDialog(this);
        // 使用内存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC")) {
            // 获取用户选定的客户
            String cusCode = page.getValue(buff, "code");
            // A localWH that is blank after trim falls back to DefaultCWCode; for example "  "
            // becomes the company default warehouse.
            String localWH = page.getValue(buff, "localWH");
            // 获取默认仓库
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 通过serviceSign完成append操作
            DataRow headIn = new DataRow();
            // The chosen warehouse goes into the bill head as WHCode_. appendBody later copies it
            // into each line as CWCode_.
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("CusCode_", cusCode);
            // The receiving customer is set to the ordering customer.
            headIn.setValue("RecCode_", cusCode);
            // 启用按客户资料取业务员时读取客户默认的业务员，否则取当前登录用户
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Only the exact value "on" turns on taking the salesperson from the customer record;
            // any other value uses the logged-in user.
            boolean isSalesValueByCusInfo = "on"
                    .equals(Application.getBean(SalesValueByCusInfo.class).getValue(this));
            // When the option is on, a customer missing from the batch cache throws
            // CusNotFindException here.
            headIn.setValue("SalesCode_", (isSalesValueByCusInfo
                    ? cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_()
                    : getUserCode()));
            // 设置域值信息
            headIn.setValue("TBDate_", new FastDate());
            // A new bill starts with no cash received; bill sets the real amount at checkout.
            headIn.setValue("CashAmount_", 0);
            // The freight way is always read from the customer record, so a missing customer
            // throws CusNotFindException even when the salesperson option is off.
            String freightWay = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFreightWay_();
            headIn.setValue("FreightWay_", freightWay);
            var svr = TradeServices.TAppTranBC.append.callLocal(this, headIn);
            // On failure the message goes into the list page's buffer, and that page shows it once
            // after the redirect.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMarketBC");
            } else {
                // 获取了当前的单号
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // The new bill number from the append result is passed to modify as the tbNo URL
                // parameter.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMarketBC.modify");
                url.putParam("tbNo", tbNo);
                return new RedirectPage(this, url.getUrl());
            }
        }
    }

    // 修改
    @SuppressWarnings("resource")
    public IPage modify() {
        // The page title set below changes to a view title later when the bill is no longer a
        // draft.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        header.setPageTitle(Lang.as("修改销售单"));

        // The buffer is opened outside try-with-resources and closed in the finally block, so
        // every early return below still releases it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify");
        try {
            // 装载tbNo
            String tbNo = page.getValue(buff, "tbNo");
            // An empty tbNo means neither the request nor the buffer supplied a bill number, so
            // nothing can be loaded.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return page;
            }

            // 建立表单组件
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // The search form's id is used as the waiting target for the page.
            page.setSearchWaitingId(search.getId());

            // 加载表单信息
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            // The first download checks that the bill exists before a status button is handled;
            // its data is replaced by the second download below.
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // If the bill cannot be loaded, the page returns with the service message and no form
            // fields are bound.
            if (!svr1.exec()) {
                page.setMessage(svr1.message());
                return page;
            }
            DataSet dataOut = svr1.dataOut();

            //销售单单头
            new CodeNameField(search, Lang.as("客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
            new DoubleField(search, Lang.as("金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setAutofocus(true);

            // The save button does not submit the form; its onclick posts the head through
            // saveTran_phone to FrmMarketBC.saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran_phone('FrmMarketBC.saveData',this)");

            // Each status button carries the target status as its data ("1" effective, "-1" void,
            // "0" revoke); readAll returns the one that was pressed.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            // Voiding goes through the cancelAlter script instead of a plain submit.
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            // The revoke button gets its own phone CSS class.
            bt3.setCSSClass_phone("revoke");

            // 表头按钮事件
            ButtonField submit = search.readAll();
            // A non-null button means a status change was posted; its data is parsed as the new
            // Status_ and sent with tbNo to update_status.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.update_status.id());
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    // The message names the pressed button, for example "单据作废失败，原因：…" after the
                    // void button fails.
                    page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // On success the status is also written into the first download's head.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新读取数据
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            // The bill is downloaded again after any status change, so the head, grid and buttons
            // reflect what the service now holds.
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            // A failed second download also ends the page with the service message.
            if (!svr3.exec()) {
                page.setMessage(svr3.message());
                return page;
            }

            // From here on every step works on the second download.
            dataOut = svr3.dataOut();

            // 与表单栏位绑定
            search.setRecord(dataOut.head());

            // Status_ decides below which buttons remain, whether lines can be deleted and whether
            // scanning is offered.
            int status = dataOut.head().getInt("Status_");

            // 引入js代码
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/ord/mkbc/FrmMarketBC_modify.js");

            // The page script gets the current status, the row position call and the auto-save
            // interval from TranAutoSave.
            page.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 如果本页是草稿状态则可以编辑（含明细）
            if (status == 0) {
                // A draft is editable, so only the revoke button is removed.
                header.setPageTitle(Lang.as("修改销售单"));
                search.getButtons().remove(bt3);
            } else {
                //否则全部为只读
                header.setPageTitle(Lang.as("查看销售单"));
                // A bill that is not a draft loses save, effective and void. Only a voided (-1)
                // bill also loses revoke, so any other non-draft status keeps the revoke button.
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }
            // 建立表单对象
            UIForm acform = new UIForm(page.getContent());
            // Line deletion posts through this form to FrmMarketBC.deleteBody.
            acform.setId("deleteBody");
            acform.setAction("FrmMarketBC.deleteBody");

            // 销售单单身
            DataGrid grid = new DataGrid(acform);
            // The grid shows the bill's lines from the second download.
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // It_ is the line number that the delete link passes to deleteBody.
            StringField it = new StringField(grid, "", "It_");

            // 输出字段
            DescSpecField col1 = new DescSpecField(grid, "", "PartCode_");
            DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_");

            DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_");
            DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_");

            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            //  IsFree_为false是正货，true是赠品
            BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsFree_");

            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");

            // The delete column exists only for drafts; it stays null otherwise and is then never
            // added to a line.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url
                        .setSite(String.format("javascript:deleteAlter('FrmMarketBC.deleteBody',%s)", record.getInt("It_")))
                );
            }

            // The delete column is added to the first grid line only for drafts.
            if (status == 0) {
                //如果是草稿则显示删除操作
                grid.addLine().addItem(it, col1, fdDelete);
            } else {
                // 否则不可编辑
                grid.addLine().addItem(it, col1);
            }
            // Each line's details are laid out as three table rows of two fields each.
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            // 底行按钮
            UIFooter footer = page.getFooter();

            // Scanning and checkout are offered only for drafts. The session id read from the
            // "sid" property is handed to the scanProduct script.
            if (status == 0) {
                //获取登录人的token并传入js
                String token = (String) getProperty("sid");
                // 编辑状态
                footer.addButton(Lang.as("扫描"), String.format("javascript:scanProduct('%s')", token));
                // The checkout button opens FrmMarketBC.bill.
                footer.addButton(Lang.as("结账"), "FrmMarketBC.bill");
            }
            // Starting a new bill is offered for every status.
            footer.addButton(Lang.as("新单"), "FrmMarketBC.appendStep1");

            // 求总数量
            UIToolbar toolbar = page.getToolBar(this);
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // The total quantity is summed over all lines; for example, lines of 2 and 3.5 give
            // 5.5.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_");
            sum.run();
            new StrongItem(section3).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
            // This runs after the second download, so the shopping registration and buffered head
            // values match the bill's final status.
            updateBuffer(buff, dataOut);
            // 如果有办理过程中的信息提示，将显示于页面上
            String value = page.getValue(buff, "msg");
            // This shows a message that bill left in the buffer before redirecting here, then
            // clears it so it appears only once.
            if (!"".equals(value)) {
                page.setMessage(value);
                buff.setValue("msg", "");
            }
        } finally {
            // Runs on every path out of the try, including each early return.
            buff.close();
        }
        return page;
    }

    /**
     * A draft bill is written to the shopping records under TBType.MTBC with its line count; any
     * other status removes it. For example, a draft with 5 lines is written with 5.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.MTBC, tbNo, dataOut.size());

        } else {
            shop.delete(TBType.MTBC, tbNo);
        }

        // The bill's customer, warehouse (stored as cwCode) and CardNo_ are copied into the modify
        // buffer.
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    // 更改表头信息
    public IPage saveData() throws IOException {
        // 建立结果消息
        ResultMessage result = new ResultMessage();
        // The "data" parameter holds the posted head as JSON and is loaded into a DataSet.
        String val = getRequest().getParameter("data");
        //建立dataSet存储数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            // tbNo is read directly from the buffer, so modify must have stored it earlier in the
            // session.
            String tbNo = buff.getString("tbNo");
            // The reply is written straight to the response, so the method returns null instead of
            // a page.
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(result);
                return null;
            }

            // The bill is downloaded fresh, and only Remark_ is taken from the posted data; every
            // other field keeps the server's values.
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                getResponse().getWriter().print(result);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            DataRow record = dataSet.head();
            String remark = record.getString("Remark_");
            dataOut.head().setValue("Remark_", remark);
            // The whole downloaded bill, head and lines, is sent to the modify service with the
            // new remark.
            var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                result.setMessage(svr2.message());
            } else {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            }
            // The result message is written to the response whether or not the save succeeded.
            getResponse().getWriter().print(result);
        }

        return null;
    }

    // 删除销售单的某条销售商品
    public IPage deleteBody() throws IOException {
        // The dialog page is used only to read tbNo through the buffer; the reply is the printed
        // ResultMessage.
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        // 建立缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            // The bill is opened through TFrmTranBCRecord, which is closed along with the buffer
            // when the try block ends.
            String tbNo = page.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            // Several "it" values can be posted at once. Each matching It_ row is deleted and
            // unmatched values are skipped. With no "it" parameter nothing is deleted, but modify
            // is still called.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataSet.locate("It_", it)) {
                        dataSet.delete();
                    }
                }
            }

            // The outcome of obj.modify() decides the reply; on failure its message is returned.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功"));
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //扫描功能主页
    public IPage scanHome() {
        // Shows fixed usage instructions for the scanner and loads no bill data.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TWebScanBarcode.css");

        UIDiv card = new UIDiv(page.getContent());
        card.setCssClass("card");
        new UIP(card).setText(Lang.as("操作说明"));

        UILi cardList = new UILi(card);
        new UILi(cardList).setText(Lang.as("1、按住设备扫描开关，将红外线指向条码"));
        new UILi(cardList).setText(Lang.as("2、如果需要添加赠品，请先勾选赠品开关"));
        new UILi(cardList).setText(Lang.as("3、如果需要手动输入，请点击右上角键盘"));
        return page;
    }

    // 扫描商品显示
    public IPage scanView() {
        // Shows the details of one scanned product's line on the current bill, looked up through
        // the barcode and the isSpare flag.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TWebScanBarcode.css");

        // 获取条码参数
        String barcode = getRequest().getParameter("barcode");
        if (barcode == null || "".equals(barcode))
            page.setMessage(Lang.as("商品条码不允许为空"));

        // 加载内存对象（获取单号）
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            // Without a tbNo in the buffer, no bill can be loaded and the page returns with a
            // prompt to reopen the form.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错请重新打开销售单(超市专用)进行扫描"));
                return page;
            }
            // 载入数据
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download ends the page with the service message.
            if (svr1.isFail()) {
                page.setMessage(svr1.message());
                return page;
            }
            DataSet dataOut = svr1.dataOut();

            // 获取PartCode
            ScanResult result = new ScanResult();
            // The barcode is turned into a part code by getPartInfo; on failure the ScanResult
            // gets the message.
            String partCode = getPartCodeByBar(result, barcode);

            // 初始化变量
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            // The fields start empty, so when no line matches, the card still renders with blank
            // values.
            String descSpec = "";
            String num = "";
            String oriUp = "";
            String oriAmount = "";
            String isFree = "";
            // 同一商品可能同时有赠品与普通商品，需按isSpare区分
            if (dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // The matched line is the one with this part code and the same free-gift flag, so
                // a gift line and a normal line of the same product are shown separately.
                DataRow record = dataOut.current();
                // 获取名称，规格
                descSpec = record.getString("Desc_");
                // The spec is added after a full-width comma only when it is not empty; for
                // example, "Milk" with spec "1L" gives "Milk，1L".
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                // 获取其他数据
                num = record.getString("Num_");
                oriUp = record.getString("OriUP_");
                oriAmount = record.getString("OriAmount_");
                // The boolean gift flag is shown as a translated yes or no.
                isFree = record.getBoolean("IsFree_") ? Lang.as("是") : Lang.as("否");
            } else {
                page.setMessage(Lang.as("单据中找不到当前商品"));
            }

            // 输出商品信息
            UIDiv card = new UIDiv(page.getContent());
            // The card uses the same styling class as the scan home page.
            card.setCssClass("card");

            new UIP(card).setText(Lang.as("商品信息"));
            UILi cardList = new UILi(card);
            new UILi(cardList).setText(String.format(Lang.as("品名规格：%s"), descSpec));
            new UILi(cardList).setText(String.format(Lang.as("数量：%s"), num));
            new UILi(cardList).setText(String.format(Lang.as("单价：%s"), oriUp));
            new UILi(cardList).setText(String.format(Lang.as("金额：%s"), oriAmount));
            new UILi(cardList).setText(String.format(Lang.as("赠品：%s"), isFree));
        }
        return page;
    }

    // 扫描商品追加
    public IPage scanAppend() throws IOException, CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Answers the scanner with JSON. The ScanResult carries a success flag and message plus
        // the barcode, quantity and name that are sent back.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        // 获取条码参数
        String barcode = getRequest().getParameter("barcode");
        // An empty or missing barcode is rejected before any bill is loaded.
        if (barcode == null || "".equals(barcode)) {
            result.setMessage(Lang.as("条码不允许为空"));
            result.setResult(false);
            return jsonPage.setData(result);
        } else {
            // The barcode is sent back so the client can match the reply to its scan.
            result.add("barcode", barcode);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            // 加载内存对象
            JspPage page = new JspPage(this);
            // The JspPage is used only to read tbNo through the buffer.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开销售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }

            // 加载基础数据
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download ends the call with the service message in the JSON.
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            // The downloaded bill is passed to appendBody, which adds or merges the scanned
            // product and saves it.
            DataSet dataOut1 = svr1.dataOut();

            // 获取PartCode
            String partCode = getPartCodeByBar(result, barcode);

            // 商品买赠标志
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));

            // 给dataSet加入商品
            bodySaved = false;
            // appendBody leaves the outcome in result and sets bodySaved only after a successful
            // save.
            appendBody(dataOut1, partCode, isSpare, result);
            // When nothing was saved, result already holds the failure message from appendBody.
            if (!bodySaved)
                return jsonPage.setData(result);

            // 加载添加后的数据
            var svr2 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The bill is downloaded again to read the merged quantity of the line that was just
            // saved.
            if (svr2.isFail()) {
                result.setMessage(svr2.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut2 = svr2.dataOut();

            if (dataOut2.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // The quantity is formatted with "0.##"; for example, 3.0 is sent as "3" and 2.5
                // as "2.5".
                DataRow record = dataOut2.current();
                // 获取数量
                result.add("Num_", Utils.formatFloat("0.##", record.getDouble("Num_")));
                // 获取名称，规格
                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                result.add("descSpec", descSpec);
                result.setMessage(Lang.as("商品添加成功"));
                result.setResult(true);

            } else {
                // The save succeeded, but the reloaded bill has no line for this part code and
                // gift flag.
                result.setMessage(Lang.as("商品添加失败"));
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    // 扫描商品修改
    public IPage scanModify() {
        // Replaces the quantity of one scanned line instead of adding to it, then saves the whole
        // bill.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        // 加载缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            JspPage page = new JspPage(this);
            // Without a tbNo in the buffer, the call fails with a prompt to reopen the form.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开销售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }

            // 载入数据
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                result.setMessage(svr.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut1 = svr.dataOut();

            // 获取参数
            String barcode = getRequest().getParameter("barcode");
            // The barcode is sent back to the client as it was received.
            result.add("barcode", barcode);

            // 获取PartCode
            String partCode = getPartCodeByBar(result, barcode);
            // A missing or non-numeric "num" becomes 0.
            double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);

            // 商品买赠标志
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            // 修改商品数量
            if (dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // Rate1_ is read before it is replaced below, so box conversion uses the stored
                // rate.
                double rate1 = dataOut1.getDouble("Rate1_");
                // For box sales the entered count is in boxes; for example, 2 boxes at rate 12 set
                // Num_ to 24.
                if (dataOut1.getBoolean("BoxSales_"))//若为箱装销售则数量乘以箱装率
                    num = num * rate1;
                // The new quantity replaces Num_; appendBody, by contrast, adds to it.
                dataOut1.setValue("Num_", num);
                // A gift line's SpareNum_ follows the new quantity; a normal line gets 0.
                dataOut1.setValue("SpareNum_", isSpare ? dataOut1.getDouble("Num_") : 0);
                // A zero Rate1_ is set to 1 before the division below.
                if (dataOut1.getDouble("Rate1_") == 0) {
                    dataOut1.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in the second unit; for example, 24 ÷ 12 = 2.
                dataOut1.setValue("Num1_", dataOut1.getDouble("Num_") / dataOut1.getDouble("Rate1_"));

                // 获取名称，规格
                String descSpec = dataOut1.getString("Desc_");
                String spec = dataOut1.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                result.add("descSpec", descSpec);

                // 更新指定数据
                var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut1);
                // The result reports the quantity after box conversion.
                if (svr2.isOk()) {
                    result.setMessage(Lang.as("商品修改成功"));
                    result.add("Num_", num);
                    result.setResult(true);

                } else {
                    result.setMessage(svr2.message());
                    result.setResult(false);
                }
            } else {
                // No line matched this part code and gift flag, so nothing was sent to the
                // service.
                result.setMessage(Lang.as("商品修改失败"));
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    // 扫描商品删除
    public IPage scanDelete() {
        // Removes one scanned line, matched by part code and gift flag, and saves the rest of the
        // bill.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            JspPage page = new JspPage(this);
            // Without a tbNo in the buffer, the call fails with a prompt to reopen the form.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开销售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }

            // 载入数据
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download ends the call with the service message.
            if (svr.isFail()) {
                result.setMessage(svr.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut1 = svr.dataOut();

            // 获取PartCode
            String barcode = getRequest().getParameter("barcode");
            // The barcode is resolved to a part code the same way as in the other scan actions.
            String partCode = getPartCodeByBar(result, barcode);

            // 商品买赠标志
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));

            // Only the first line matching both part code and gift flag is deleted.
            if (dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // After the delete, the whole remaining bill is sent to the modify service.
                dataOut1.delete();
                // 更新删除后的数据
                var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut1);
                if (svr2.isOk()) {
                    result.setMessage(Lang.as("商品删除成功"));
                    result.setResult(true);
                } else {
                    result.setMessage(svr2.message());
                    result.setResult(false);
                }
            } else {
                // 找不到数据
                result.setMessage(Lang.as("商品删除失败"));
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    //结账
    public IPage bill() {
        // Works in two passes. Without an "opera" parameter it shows the computed amounts; with
        // one it writes the payment fields and saves, and may also make the bill effective.
        UICustomPage page = new UICustomPage(this);

        // 页首标题栏
        UIHeader header = page.getHeader();
        // The left menu leads back to the bill being edited.
        header.addLeftMenu("FrmMarketBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("销售单结账"));

        UIFormVertical form = page.createForm();
        // The form posts back to this same method.
        form.setAction("FrmMarketBC.bill");

        // 底行按钮
        UIFooter footer = page.getFooter();
        // The "modify" and "finish" values match the opera values checked below; only "finish"
        // also makes the bill effective.
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");
        footer.addButton(Lang.as("保存&生效"), "javascript:submitForm('search','finish')");

        // 提示文字
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // This help line explains that a cash amount of 0 leaves the whole amount as receivable.
        section1.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款"));

        // 输出字段
        AbstractField col1 = new StringField(form, Lang.as("付款方式"), "Code_");
        // The payment method is read-only. On save its text is parsed as an integer, and a
        // non-numeric value such as the default "月结" falls back to 1.
        col1.setReadonly(true);

        // 本单金额
        AbstractField col2 = new DoubleField(form, Lang.as("本单金额"), "TOriAmount_");
        // The bill amount is filled from the downloaded head and cannot be edited here.
        col2.setReadonly(true);

        // 历史欠款
        AbstractField col3 = new DoubleField(form, Lang.as("历史欠款"), "HistAmount_");
        // The historic debt is filled in from the customer's receivable balance during the first
        // pass.
        col3.setReadonly(true);

        // 应收累计 = 历史欠款 + 本单金额
        AbstractField col4 = new DoubleField(form, Lang.as("应收累计"), "Receivable_");
        // Receivable_ is computed during the first pass and shown read-only.
        col4.setReadonly(true);

        // 现金收款
        AbstractField col5 = new DoubleField(form, Lang.as("现金收款"), "CashAmount_");
        // The cash field gets focus and selects its text on click so a new amount can be typed
        // straight away.
        col5.setHtmType("number");
        // The pattern accepts digits, optionally followed by one more character and up to two
        // digits, for example "12.50".
        col5.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col5.setOnclick("this.select()");
        col5.setAutofocus(true);

        // 刷卡账户
        AbstractField col7 = new StringField(form, Lang.as("刷卡账户"), "BankName_");
        // The card account is chosen only through its dialog, never typed.
        col7.setReadonly(true).setDialog("showsaBankNameDialog", "false");

        // 刷卡金额
        AbstractField col8 = new DoubleField(form, Lang.as("刷卡金额"), "BankAmount_");
        // The card amount uses the same input pattern as the cash field.
        col8.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        col8.setHtmType("number");

        // 代收企业
        CodeNameField col9 = new CodeNameField(form, Lang.as("代收企业"), "FastCorpNo_");
        // The collecting company is chosen only through its dialog; its name goes into FastName_.
        col9.setReadonly(true).setDialog("showFastCorpDialog", "0");
        col9.setNameField("FastName_");

        // 代收金额
        AbstractField col10 = new DoubleField(form, Lang.as("代收金额"), "FastAmount_");
        // The collection amount uses the same pattern as cash and card.
        col10.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col10.setOnclick("this.select()");
        col10.setHtmType("number");

        // 按钮事件
        form.readAll();

        // 引入js代码
        page.addScriptFile("js/ord/bc/FrmMarketBC_bill.js");
        // The script gets the form's id so it can work with the form.
        page.addScriptCode(html -> {
            html.println("page_main('%s');", form.getId());
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            // 查看单据目前的状态是否允许修改
            String tbNo = page.getValue(buff, "tbNo");
            // Without a tbNo in the modify buffer, no bill can be checked out.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号"));
                return page;
            }

            // The bill is downloaded in both passes; the save pass changes this downloaded copy
            // and sends it back.
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                page.setMessage(svr1.message());
                return page;
            }
            // The head of this download is both shown in the form during the first pass and
            // changed during the save pass.
            DataSet dataBC = svr1.dataOut();
            DataRow headBC = dataBC.head();

            //获取按钮参数
            String submit = getRequest().getParameter("opera");
            // No "opera" parameter means the first visit, which only displays amounts and returns.
            if (submit == null || "".equals(submit)) {
                // The customer's receivable balance comes from CrmServices using the bill's
                // customer code.
                var svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                        DataRow.of("CusCode_", headBC.getString("CusCode_")));
                if (svr2.isFail()) {
                    page.setMessage(svr2.message());
                    return page;
                }

                //获取历史欠款金额
                double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
                // This variable ends up holding the receivable total, not a cash amount.
                double cashAmount = 0.00;

                //计算应收累计
                cashAmount = arAmount + headBC.getDouble("TOriAmount_");
                // The historic debt is the negated ARAmount_. For example, ARAmount_ -300 with
                // TOriAmount_ 125 gives HistAmount_ 300 and Receivable_ 425 before rounding.
                headBC.setValue(col3.getField(), arAmount);
                // The total is rounded with Utils.roundTo(…, -2) before it is shown.
                headBC.setValue(col4.getField(), Utils.roundTo(cashAmount, -2));

                // 默认为月结
                headBC.setValue(col1.getField(), Lang.as("月结"));

                // 将获取的dataSet的数据与页面form绑定，装载到输入框与显示框中
                form.setRecord(headBC);
                // The first pass ends here without saving anything.
                return page;
            } else {
                // The payment type comes from the posted payment-method field; 0 is treated as
                // cash below.
                int payType = Utils.strToIntDef(col1.getString(), 1);
                headBC.setValue("PayType_", payType);
                // Cash and historic debt are taken from the posted form for every payment type.
                headBC.setValue("CashAmount_", col5.getDouble());
                headBC.setValue("HistAmount_", col3.getDouble());

                // 付款方式为现金时，不填写刷卡与代收的内容
                if (payType != 0) {
                    // For any non-cash type the card and collection fields are copied from the
                    // form; for cash (0) they keep their downloaded values.
                    headBC.setValue("BankAmount_", col8.getDouble());
                    headBC.setValue("FastAmount_", col10.getDouble());
                    headBC.setValue("BankName_", col7.getString());

                    // A positive collection amount requires a company name, read from the request
                    // parameter named by the field's name field.
                    if (headBC.getDouble("FastAmount_") > 0) {
                        String fastName = getRequest().getParameter(col9.getNameField());
                        if (fastName == null || "".equals(fastName)) {
                            page.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                            return page;
                        }

                        headBC.setValue("FastName_", fastName);
                        headBC.setValue("FastCorpNo_", col9.getString());
                    } else {
                        // With no collection amount, any collecting company on the bill is
                        // cleared.
                        headBC.setValue("FastName_", "");
                        headBC.setValue("FastCorpNo_", "");
                    }
                }

                // Only a draft ("0") can be checked out; any other status only shows a message.
                if ("0".equals(headBC.getString("Status_"))) {
                    // The whole bill, with the new payment fields, is saved first; if this fails,
                    // nothing else happens.
                    var svr3 = TradeServices.TAppTranBC.modify.callLocal(this, dataBC);
                    if (svr3.isFail()) {
                        page.setMessage(svr3.message());
                        return page;
                    }

                    // 点击生效
                    if ("finish".equals(submit)) {
                        // Making the bill effective is a separate call after the save, so checkout
                        // can succeed while the status change fails.
                        var svr4 = TradeServices.TAppTranBC.updateStatus1.callLocal(this,
                                DataRow.of("TBNo_", buff.getString("tbNo")));
                        if (svr4.isFail()) {
                            // The result goes into the modify buffer, and modify shows it once
                            // after the redirect.
                            buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), svr4.message()));
                        } else {
                            buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                        }
                    } else {
                        buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                    }
                    // All save-pass outcomes on a draft end on the modify page.
                    return new RedirectPage(this, "FrmMarketBC.modify");
                } else {
                    // The message names the bill number that cannot be changed.
                    page.setMessage(String.format(Lang.as("当前销售单【%s】已经生效，不允许做任何修改！"), tbNo));
                    return page;
                }
            }
        } catch (Exception e) {
            // Any exception raised inside the try, including a failed response write, is shown as
            // the page message.
            page.setMessage(e.getMessage());
        }

        return page;
    }

    /**
     * Adds the scanned product to the downloaded bill, or adds to the quantity of its existing
     * line. It then sends the whole bill to the modify service and records the outcome in result
     * and bodySaved.
     */
    private void appendBody(DataSet dataSet, String partCode, boolean isSpare, ScanResult result)
            throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // The head supplies the customer, bill number and warehouse that every new line needs.
        DataRow record = dataSet.head();
        String cusCode = record.getString("CusCode_");
        String tbNo = record.getString("TBNo_");

        // 通过PartCode, CusCode_, CWCode_取得要添加的商品资料
        var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_",
                cusCode, "CWCode_", dataSet.head().getString("WHCode_")));
        // On failure only the result is set and the bill is not changed; the caller then replies
        // with that result.
        if (svr.isFail()) {
            // bodySaved stays false here, which tells scanAppend to stop.
            result.setMessage(svr.message());
            result.setResult(false);
            return;
        }

        // 获取选择商品
        DataSet dataOut = svr.dataOut();
        // 数量默认为1
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 1);

        // 如果是箱装销售，则将获取到的数量乘以箱转换率
        double rate1 = dataOut.getDouble("Rate1_");
        // For box sales the scanned count is in boxes; for example, 1 scan at rate 6 adds 6.
        if (dataOut.getBoolean("BoxSales_")) {
            num = num * rate1;
        }
        // 按商品与是否赠品定位，已存在则累加数量，否则新增一行
        if (dataSet.locate("PartCode_;IsFree_", partCode, isSpare)) {
            // 对商品数量进行累加
            // 买赠数量等于数量；非买赠则为0
            dataSet.setValue("Num_", dataSet.getDouble("Num_") + num);
            // When the line already exists, its gift quantity follows the new running total.
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
        } else {
            // 给dataSet插入一个空行
            dataSet.append();

            // 复制商品资料
            dataSet.copyRecord(dataOut.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                    "Rate1_", "UPControl_", "InNum_"});

            // 查询客户自定义价格
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // Prices must be prepared for the part before price.of is used.
            price.prepare(partCode);
            // The price sources are tried in order, and the OriUP_ just copied from the product is
            // the final fallback.
            double oriUP = price.of(partCode).orGetCCPrice(0).orGetLastPrice().orGetBasePrice().orElse(dataSet.getDouble(
                    "OriUP_"));
            // The chosen customer price replaces the copied product price.
            dataSet.setValue("OriUP_", oriUP);

            // 折数为单价除以标准价
            if (dataSet.getDouble("OriUP_") == 0 || dataSet.getDouble("GoodUP_") == 0)
                dataSet.setValue("Discount_", 1);
            else
                dataSet.setValue("Discount_", Utils.formatFloat("0.##",
                        (dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_"))));
            // A new line's quantity is the converted scan count, for example 6 after one box of 6.
            dataSet.setValue("Num_", num);
            //是否为买赠
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
            // MakeNum_ and InNum_ start at 0; this overwrites the InNum_ copied from the product
            // data.
            dataSet.setValue("MakeNum_", 0);
            dataSet.setValue("InNum_", 0);
            // It_ takes the new row's recNo in the bill's lines.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("PartCode_", partCode);
            // Each new line takes its warehouse from the bill head's WHCode_.
            dataSet.setValue("CWCode_", record.getString("WHCode_"));
            dataSet.setValue("Final_", false);
            // IsFree_ is derived from SpareNum_, so a line is a gift only when isSpare is set and
            // the quantity is above 0.
            dataSet.setValue("IsFree_", dataSet.getDouble("SpareNum_") > 0);
            //添加当前库存
            dataSet.setValue("CurStock_", dataOut.getDouble("Stock_"));
            // The delivery date is set to three days from now.
            dataSet.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
        }

        // 计算金额
        if (dataSet.getBoolean("IsFree_")) {
            // Gift lines always carry a zero amount.
            dataSet.setValue("OriAmount_", 0);
        } else {
            // Normal lines get unit price times quantity; for example, 2.5 × 4 = 10.
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        }

        // A zero Rate1_ is set to 1 before dividing, so Num1_ then equals Num_.
        if (dataSet.getDouble("Rate1_") == 0) {
            dataSet.setValue("Rate1_", 1);
        }
        // Num1_ is recomputed for both new and merged lines; for example, 12 ÷ 6 = 2.
        dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));

        // 提交dataSet数据
        var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataSet);
        // Only a successful save sets bodySaved, which scanAppend checks.
        if (svr2.isOk()) {
            bodySaved = true;
            result.setMessage(Lang.as("商品保存成功"));
            result.setResult(true);

        } else {
            result.setMessage(svr2.message());
            result.setResult(false);

        }
    }

    /**
     * Looks up the part code for a barcode through SvrMarketBE.getPartInfo. On failure it returns
     * null and leaves the message and a false result in the ScanResult; otherwise it returns Code_
     * from the result's current row.
     */
    private String getPartCodeByBar(ScanResult result, String barcode) {
        // 调用SvrMarketBE的getPartInfo获取PartCode
        var svr = TradeServices.SvrMarketBE.getPartInfo.callLocal(this, DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return null;
        }

        DataSet dataOut = svr.dataOut();
        return dataOut.getString("Code_");
    }

    /**
     * Passes the function code straight to callDefault in the parent class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
