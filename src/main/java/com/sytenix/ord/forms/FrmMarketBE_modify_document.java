/*
 * Builds the page that edits or views one retail sales document, whose number comes from a
 * per-user form buffer. execute() loads the document through the download service and, if a status
 * button was submitted, sends the new status through the update-status service. It then loads the
 * document again, and the stored status decides the title, which buttons remain, whether rows can
 * be deleted and which footer actions appear. execute reads the service names held by the setters,
 * so they are set before it runs. At the end the head values are written back to the buffer and
 * the shopping record.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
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

public class FrmMarketBE_modify_document {

    private UICustomPage jspPage;
    private AbstractForm owner;
    /**
     * Service names handed to LocalService: the download service returns head and body for a
     * TBNo_, and the update-status service writes a new Status_ for it.
     */
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;

    public FrmMarketBE_modify_document(AbstractForm owner, UICustomPage jspPage, UIComponent document) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    public IPage execute() {
        // The buffer is keyed by user code and form key, so tbNo, msg and the values written by
        // updateBuffer carry over between this user's requests; try-with-resources closes it on
        // every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "FrmMarketBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means there is no document to show, so the page returns with only
            // the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号"));
                return jspPage;
            }

            // 设置查询用途 及其 ID
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 设置加载菜单配置
            ReportOptions report = new ReportOptions(owner);
            UserPriceControlEnum showOutUP = report.getShowOutUP();

            // 获取数据
            LocalService svr1 = new LocalService(owner, serviceDownload);
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // Stops before any button or grid is built if the document cannot be loaded.
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 显示菜单栏
            initHeadFields(search, showOutUP);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button, so client script posts it to FrmMarketBE.saveData and it
            // does not reach the status handling below.
            bt0.setType("button").setOnclick("saveTran_phone('FrmMarketBE.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 按钮的实现写到此处
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The data value of the submitted button is the target status, so 生效 sends 1 and
                // 撤销 sends 0.
                int updateStatus = Integer.parseInt(submit.getData());

                LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);

                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功"), submit.getName()));
                    // Only the in-memory head is updated here, and the reload below replaces
                    // dataOut entirely.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Loads the document again so the head, grid and status reflect what the service
            // stored after any status change.
            LocalService svr = new LocalService(owner, serviceDownload);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            UIHeader header = jspPage.getHeader();
            // Status 0 keeps save, effective and void and removes revoke; any other status removes
            // those three. With status 1 only revoke remains, and with -1 no status button
            // remains.
            if (status == 0) {
                // 单据未审核时，设置工具栏
                header.setPageTitle(Lang.as("修改零售单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看零售单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    // 作废的单据，不显示撤销按钮
                    search.getButtons().remove(bt3);
                }
            }

            // 显示中间的数据
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmMarketBE.deleteBody");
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
            OperaField fdDelete = null;
            // Only unapproved documents get a delete column. Each link calls deleteAlter with the
            // row's It_, so row 3 yields javascript:deleteAlter('FrmMarketBE.deleteBody',3).
            if (status == 0) {
                // 单据未审核时，才允许修改
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((r, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmMarketBE.deleteBody',%s)", r.getInt("It_")));
                });
            }

            // 如果是手机端，采用表格布局
            if (owner.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem((new AbstractField[] { it, col1, fdDelete }));
                } else {
                    grid.addLine().addItem((new AbstractField[] { it, col1 }));
                }
                grid.addLine().addItem((new AbstractField[] { col2, col3 })).setTable(true);
                grid.addLine().addItem((new AbstractField[] { col4, col5 })).setTable(true);
                grid.addLine().addItem((new AbstractField[] { col6, col7 })).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();

            // 显示单据统计
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Adds a toolbar block with the total quantity of all body rows.
            initDataTotal(section3, dataOut, showOutUP);

            initBottom(footer, status);

            // 将所有改过的缓存值，重新回写
            updateBuffer(buff, dataOut);

            // 消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once, then cleared so it does not show again
            // on the next request.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private void initScript(UIFormHorizontal search) {
        jspPage.addScriptFile("js/retail/FrmMarketBE_modify.js");
        // Reads the record set by search.setRecord, so this method must run after the reload has
        // assigned the head to the search form.
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("clearNearHidden();");
            // Passes this user's TranAutoSave option to the page script.
            html.println(
                    "initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
        });
        search.getSubmit();
    }

    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showOutUP) {

        // The member name is read-only and is changed through the linked FrmMarketBE.selectCusInfo
        // page.
        new StringField(search,
                String.format("<a href=\"FrmMarketBE.selectCusInfo\">%s</a>", Lang.as("会员")),
                "VipName_")
                        .setReadonly(true);

        new DoubleField(search, Lang.as("金额"), "TOriAmount_").setReadonly(true);
        new StringField(search, Lang.as("备注"), "Remark_").setAutofocus(true);
    }

    private void initBottom(UIFooter footer, int status) {
        // Scanning and checkout are offered only while the document is unapproved, and a new
        // document can always be started.
        if (status == 0) {
            footer.addButton(Lang.as("扫描"), "FrmMarketBE.scanProduct");
            footer.addButton(Lang.as("结账"), "FrmMarketBE.bill");
        }
        footer.addButton(Lang.as("新单"), "FrmMarketBE.append");
    }

    private void initDataTotal(UISheetLine section2, DataSet dataOut, UserPriceControlEnum showOutUP) {
        // SumRecord totals Num_ over the body rows; quantities 2 and 3.5 give 5.5.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();

        new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
    }

    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow record = dataOut.head();
        String tbNo = record.getString("TBNo_");
        int status = record.getInt("Status_");
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);

        // An unapproved document stays registered under MTBE with its body row count. Any other
        // status removes that entry.
        if (status == 0) {
            shop.write((ITBConfig) TBType.MTBE, tbNo, dataOut.size());
        } else {
            shop.delete((ITBConfig) TBType.MTBE, tbNo);
        }
        // Copies the customer, warehouse and card number from the head into the buffer, so later
        // requests that use this buffer can read them.
        buff.setValue("cusCode", record.getString("CusCode_"));
        buff.setValue("cwCode", record.getString("WHCode_"));
        buff.setValue("cardNo", record.getString("CardNo_"));
    }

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
