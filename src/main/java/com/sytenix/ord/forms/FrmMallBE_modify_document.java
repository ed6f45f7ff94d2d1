/*
 * Builds the page that edits or views one retail order. The order number comes from a per-user
 * memory buffer. The order is downloaded through the download service. If a header status button
 * was submitted, the status service applies that change and the order is downloaded again. Header
 * fields, buttons, the detail grid, totals and footer are then rendered according to the reloaded
 * Status_, where 0 is an editable draft and other values are read-only. execute reads the download
 * and status service names from fields that only the setters assign, so callers set them before
 * calling it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;

public class FrmMallBE_modify_document {
    private UICustomPage jspPage;
    private AbstractForm owner;
    /**
     * Service name used for both downloads in execute; it is called with TBNo_ in the head.
     */
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;

    /**
     * Only the owner form and page are kept; the service names are assigned afterwards through the
     * setters.
     */
    public FrmMallBE_modify_document(AbstractForm owner, UICustomPage jspPage, UIComponent document) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    public IPage execute() {
        // The buffer is keyed by the user code and "FrmMallBE.modify" and is closed when execute
        // returns. It supplies tbNo and a pending message, and it receives values from
        // updateBuffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "FrmMallBE.modify")) {
        String tbNo = jspPage.getValue(buff, "tbNo");
        // An empty order number stops the page before any service call, showing only the message.
        if ("".equals(tbNo)) {
            jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号"));
            return jspPage;
        }
        // 加载表单类对象
        UIFormHorizontal search = jspPage.createSearch(buff);
        search.setCssClass("modify");
        search.setId("search");
        jspPage.setSearchWaitingId(search.getId());
        
        ReportOptions report = new ReportOptions(owner);
        UserPriceControlEnum showOutUP = report.getShowOutUP();
        // The first download only checks that the order can be read before a status change is
        // attempted. Its dataOut is replaced by the reload below.
        LocalService svr1 = new LocalService(owner, serviceDownload);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if(!svr1.exec()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();

        // 初始组合栏字段
        initHeadFields(search, showOutUP);
        // 初始按钮
        ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status","save");
        bt0.setType("button").setOnclick("saveTran_phone('FrmMallBE.saveData',this)");
        ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
        ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
        bt2.setType("button").setOnclick("cancelAlter(this)");
        ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
        bt3.setCSSClass_phone("revoke");
        // readAll returns the submitted button, or null when the request carries no button press.
        ButtonField submit = search.readAll();
        if (submit != null) {
            // The button value becomes the new status. For example, pressing 生效 gives "1", so
            // Status_ 1 is sent with TBNo_.
            int updateStatus = Integer.parseInt(submit.getData());
            LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("Status_", updateStatus);
            headIn2.setValue("TBNo_", tbNo);
            if (!svr2.exec()) {
                // submit.getName() fills the first %s and the service message fills the second.
                jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
            } else {
                jspPage.setMessage(String.format(Lang.as("单据%s成功"), submit.getName()));
                dataOut.head().setValue("Status_", updateStatus);
            }
        }

        // The order is downloaded again so the page shows the state after any status change that
        // just ran.
        LocalService svr3 = new LocalService(owner, serviceDownload);
        svr3.dataIn().head().setValue("TBNo_", tbNo);
        if(!svr3.exec()) {
            jspPage.setMessage(svr3.message());
            return jspPage;
        }

        dataOut = svr3.dataOut();
        // Binding the head here is what initScript later reads through search.current(), so this
        // must come first.
        search.setRecord(dataOut.head());
        int status = dataOut.head().getInt("Status_");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // 配置浏览器端的脚本
        initScript(search);

        // 配置页头
        UIHeader header = jspPage.getHeader();
        // Draft (0) keeps save, confirm and void and drops revoke. Any other status keeps only
        // revoke, for example status 1, and -1 drops revoke as well, leaving no header buttons.
        if (status == 0) {
            header.setPageTitle(Lang.as("修改零售单"));
            search.getButtons().remove(bt3);
        } else {
            header.setPageTitle(Lang.as("查看零售单"));
            search.getButtons().remove(bt0);
            search.getButtons().remove(bt1);
            search.getButtons().remove(bt2);
            if (status == -1) {
                search.getButtons().remove(bt3);
            }
        }
        
        // 建单据明细
        UIForm acform = new UIForm(jspPage.getContent());
        acform.setId("deleteBody");
        acform.setAction("FrmMallBE.deleteBody");
        DataGrid grid = new DataGrid(acform);
        grid.setDataSet(dataOut);
        grid.setId("grid");
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setShortName("");
        DescSpecField col1 = new DescSpecField(grid, "", "PartCode_");
        DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        DoubleField col3 = new DoubleField(grid, Lang.as("零售价"), "GoodUP_", 4);
        DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
        DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
        // 删除按钮，仅草稿状态可用
        OperaField fdDelete = null;
        // The delete column exists only for drafts. Otherwise fdDelete stays null.
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // Each row links to client script with its line number. For example, It_ 3 gives
                // javascript:deleteAlter('FrmMallBE.deleteBody',3).
                url.setSite(String.format("javascript:deleteAlter('FrmMallBE.deleteBody',%s)", record.getInt("It_")));
            });
        }
        
        // 按终端显示合适的UI
        if (owner.getClient().isPhone()) {
            if (status == 0)
                grid.addLine().addItem(it, col1, fdDelete);
            else
                grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } 
        
        // 页尾栏
        UIFooter footer = jspPage.getFooter();
        // 数据合计
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(Lang.as("数据合计"));
        // Must run after the grid setup and reads every row of dataOut to total the quantities.
        initDataTotal(section3, dataOut, showOutUP);
        
        // 配置页尾按钮
        initBottom(footer, status);
        // 更新暂存
        updateBuffer(buff, dataOut);

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Depends on search already holding the order head, because Status_ is read from
     * search.current().
     */
    private void initScript(UIFormHorizontal search) {
        jspPage.addScriptFile("js/retail/FrmMallBE_modify.js");
        int status = search.current().getInt("Status_");
        // 配置浏览器端的脚本
        jspPage.addScriptCode(html -> {
            // The order status is passed to the page's client script so the browser side can match
            // the server-side button choice.
            html.println("page_main(%s);", status);
            html.println("trPosition();");
            html.println("clearNearHidden();");
            // The auto-save option read for the owner is passed to the client-side initTran.
            html.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(this.owner));
        });
        search.getSubmit();
    }

    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showOutUP) {
        new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");
        new StringField(search,  Lang.as("物流单号"), "FastMail_").setOnclick("this.select()").setAutofocus(true);
    }

    /**
     * Drafts get a scan button. Any other status gets a new-order button instead.
     */
    private void initBottom(UIFooter footer, int status) {
        if (status == 0)
            footer.addButton(Lang.as("扫描"), "FrmMallBE.scan");
        else if (status != 0)
            footer.addButton(Lang.as("新单"), "FrmMallBE.append");
    }

    /**
     * The quantity total is summed from every row's Num_, while the amount total comes from the
     * head's TOriAmount_. For example, rows with Num_ 2 and 3.5 give a total quantity of 5.5.
     */
    private void initDataTotal(UISheetLine section2, DataSet dataOut, UserPriceControlEnum showOutUP) {
        DataRow head = dataOut.head();
        double totalNum = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        UIComponent line = new UIComponent(section2);
        new StrongItem(line).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        new StrongItem(line).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
    }

    /**
     * Keeps the shopping record in step with the status. A draft writes its order number with the
     * row count, and other statuses delete the entry. The order's customer, warehouse and card
     * codes are then stored in the buffer.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this.owner, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.MLBE, tbNo, dataOut.size());
        else
            shop.delete(TBType.MLBE, tbNo);
        buff.setValue("cusCode", head.getString("CusCode_"));
        // The buffer key "cwCode" holds the order's WHCode_ value.
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    /**
     * Accessors for the service names used by execute.
     */
    public String getServiceDownload() {
        return serviceDownload;
    }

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

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

}
