package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    @Autowired
    private UserList userList;
    @Autowired
    private TradeTools tradeTools;

    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");

        // 执行键盘按下事件
        page.addScriptCode(html -> html.println("initExecuteKeyDownEvent();"));

        // 调整工具栏的按钮大小
        page.addScriptCode(html -> html.println("setButtonSize();"));
        // The buffer is keyed per user and per form class, so tbNo, msg, autoPrint and the cached
        // customer, warehouse and card values carry over between requests to this page for the
        // same user only.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = page.getValue(buff, "tbNo");
            // With no current retail document in the buffer there is nothing to show, so the user
            // is sent to appendStep1 to start one.
            if ("".equals(tbNo)) {
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
            }
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("零售单"));
            page.setSearchWaitingId(search.getId());
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showOutUP = report.getShowOutUP();

            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            } else {
                DataSet dataOut = downloadSvr.dataOut();

                // 当单据状态为0时，单据可以编辑，否则单据不可编辑
                int status = dataOut.head().getInt("Status_");
                // Only status 0 (draft) is editable; every other status makes the head fields and
                // grid read-only.
                boolean readonly = status != 0;
                // Status 1 gets an extra client-side call so the page script can switch into its
                // effective-document mode.
                if (status == 1) {
                    page.addScriptCode(html -> html.println("setEffectStatus();"));
                }

                new StringField(search, Lang.as("零售单号"), "TBNo_").setReadonly(true);
                // setReadonly(true) is followed by setReadonly(readonly), so the last call wins
                // and the date is editable only while the document is a draft.
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setReadonly(true).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(readonly);
                new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
                new CodeNameField(search, Lang.as("会员分组"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new StringField(search, Lang.as(" 会员名称"), "VipName_").setReadonly(true);
                new StringField(search, Lang.as(" 手机号码"), "VipPhone_").setReadonly(true);
                new StringField(search, Lang.as("发货仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("商家备注"), "Remark_").setReadonly(readonly);
                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmTranCheckoutBE.saveData',this)");
                search.setRecord(dataOut.head());
                page.addScriptFile("js/modifyDocument-7.js");
                // The save button is only kept for drafts; for any other status it is removed from
                // the search buttons.
                if (status != 0) {
                    search.getButtons().remove(bt0);
                    bt0.setCSSClass_phone("revoke");
                }
                UIForm form = new UIForm(page.getContent());
                form.setId("deleteBody");
                form.setAction("FrmTranCheckoutBE.deleteBody");
                DataGrid grid = page.createGrid(form, dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps all detail lines on a single page, so the client-side
                // editing and the totals see every line at once.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setWidth(30);
                col1.setShortName("");
                List<String> editList = new ArrayList<>();
                // Quantity is editable only on drafts, but the column is always shown.
                new DoubleField(grid, Lang.as("*数量"), "Num_", 3);
                if (status == 0) {
                    editList.add("Num_");
                }

                DoubleField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);

                DoubleField col5 = new DoubleField(grid, Lang.as("*折数"), "Discount_", 3);
                col5.setFormat("0.##");
                DoubleField col6 = new DoubleField(grid, Lang.as("*单价"), "OriUP_", 3);
                DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                List<String> clickList = new ArrayList<>();
                BooleanField col8 = new BooleanField(grid, Lang.as("*赠品"), "IsFree_", 3);
                // The gift checkbox always receives click handling; line 168 decides whether it is
                // read-only.
                clickList.add("IsFree_");

                // Discount and unit price are editable on drafts, and also on non-draft documents
                // when the user's price control is upReadWrite.
                if (status == 0 || showOutUP == UserPriceControlEnum.upReadWrite) {
                    editList.add("Discount_");
                    editList.add("OriUP_");
                }

                // initGridEdit is only emitted when at least one column is editable, so a locked
                // document with no price rights gets no edit handlers.
                if (!editList.isEmpty())
                    page.addScriptCode(html -> html.println("initGridEdit('%s', '%s');", String.join(",", editList), tbNo));
                col8.setReadonly(status != 0);

                // With upHide the price columns stay in the grid at zero width, so the values are
                // still in the page but not visible.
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
                    // The discount is the list total minus the amount due; for example, 120.00
                    // list and 100.00 due shows 20.00 off.
                    double disAmount = totalAmount - oriAmount;
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("原价金额")).setValue(totalAmount).setId("totalAmount");
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("本单应收")).setValue(oriAmount).setId("oriAmount");
                    new StrongItem(new UIDiv(totalSum)).setName(Lang.as("优惠金额")).setValue(disAmount).setId("disAmount");
                }


                OperaField fdDelete = null;
                // Deleting lines is only offered on drafts; each link passes the line's It_ to
                // deleteBodyAlter, which posts to deleteBody.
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

                // initBottom and updateBuffer run before the suspended-order list is read, so the
                // shopping cart and the buffered customer, warehouse and card are already updated
                // even if that lookup then fails.
                initBottom(page, dataOut, new ExportFile(downloadSvr.id(), downloadSvr.getExportKey()));
                updateBuffer(buff, dataOut);

                // 显示挂单
                DataSet pendingOrderDs = this.getPendingOrder();
                // Any state other than 1 aborts the page with the service message, and the
                // remaining steps below are skipped.
                if (pendingOrderDs.state() != 1) {
                    return page.setMessage(pendingOrderDs.message());
                }
                // Each suspended order gets a toolbar line whose link goes to delPendingOrder with
                // that order's number, so the user can take it up again.
                pendingOrderDs.first();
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

                // readAll returns the pressed button when the search form was submitted; its data
                // is the target status, for example "save" would not parse while a numeric status
                // would.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    // parseInt throws on non-numeric button data, and that exception is only
                    // logged by the outer catch, which then returns the page as built so far.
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

                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // autoPrint is reset before redirecting so that printing happens once; the print
                // page receives the export service and key of this download, then returns to
                // appendStep1.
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

    public IPage historyRemark() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("商家备注历史查询"));

        // tbNo comes straight from the request and is passed to the service as given; a missing
        // parameter yields null.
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
        // On phones the grid is laid out in two lines per record; on other clients the default
        // column layout is used.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);

        }
        return jspPage;
    }

    /**
     * This method writes a JSON-style ResultMessage to the response instead of returning a page,
     * for calls made from page scripts.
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


    public IPage bankDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("刷卡明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询刷卡账户明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            // Search criteria come from the JSON string kept in the form buffer under searchField,
            // so this view repeats the last stored search.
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
            // Rows with zero card amount are skipped, and the amounts are summed per bank name;
            // for example, two rows for the same bank of 50 and 30 give one row of 80.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
                    // locate moves to the matching row, so the following setValue updates that row
                    // rather than the last appended one.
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
        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        // Only drafts stay in the shopping cart, together with their line count; once a document
        // leaves status 0 it is removed from the cart.
        if (status == 0)
            shop.write(TBType.CashBE, tbNo, dataOut.size());
        else
            shop.delete(TBType.CashBE, tbNo);

        // 缓存数据
        buff.setValue("cusCode", head.getString("CusCode_"));
        // The warehouse code is stored under the key cwCode, not whCode, and readers of the buffer
        // must use that key.
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }
}
