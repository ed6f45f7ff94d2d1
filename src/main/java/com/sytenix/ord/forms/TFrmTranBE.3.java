package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIText;
import com.sytenix.stock.forms.lotNo.LotNo_BE;

import java.io.IOException;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Permission("sell.stock.out.retail")
@Webform(module = "TRetail", group = MenuGroupEnum.日常操作, name = "零售单")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    @Autowired
    private TradeTools tradeTools;
    @Autowired
    private SqlmqContainer sqlmqContainer;

    public IPage exportShopDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBE.countByShopDetail",
                "TFrmTranBE.exportShopDetail");
    }

    // 刷卡明细
    public IPage bankDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("刷卡明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询刷卡账户明细"));

        // The search conditions come from the list page's buffer (TFrmTranBE). An empty buffer
        // yields an unfiltered search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String str = buff.getString("searchField");
            DataRow record = new DataRow();
            record.setJson(str);
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 根据账户合并刷卡金额
            DataSet dataSet = new DataSet();
            while (dataOut.fetch()) {
                // Lines with a zero card amount are skipped, so accounts never used for card
                // payment do not appear in the grid.
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
                    // 当不存在时显示，存在时做合并
                    if (dataSet.locate("BankName_", bankName)) {
                        dataSet.setValue("BankAmount_",
                                dataSet.getDouble("BankAmount_") + dataOut.getDouble("BankAmount_"));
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
        }
        return jspPage;
    }

    // 修改单据
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        // BE0000 stands for "the current shopping document". It is resolved through the shopping
        // cart and then redirected, so the page always opens with a real number. If there is still
        // no real document, the user is sent back to the list.
        if ("BE0000".equals(tbNo)) {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            tbNo = shop.read((ITBConfig) TBType.BE).getTbNo();
            if ("BE0000".equals(tbNo)) {
                return new RedirectPage(this, "TFrmTranBE");
            } else {
                return new RedirectPage(this, "TFrmTranBE.modify?tbNo=" + tbNo);
            }
        }

        // 请求参数 ticket=1 时，复制小票到当前单据
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                // A failed ticket copy is only shown as a message. The modify page still opens on
                // the document.
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBE.copyTicket", TBType.BE.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        TFrmTranBE_modify_document build = new TFrmTranBE_modify_document(this, jspPage);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        build.setSqlmqContainer(sqlmqContainer);
        return build.execute();
    }

    // 选择批号
    public IPage selectLotNo() {
        // A missing or non-numeric status parameter makes parseInt throw NumberFormatException.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BE form = Application.getBean(this, LotNo_BE.class);
        return form.selectLotNo(this, tbNo, status);
    }

    // 保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty document number is rejected before any service call. A missing TBNo_ key is
            // read the same way as empty, assuming getString returns "" for absent fields.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 来源为 easyEnrollBE 且缓存中有错误信息时，直接返回该信息
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))) {
                if ("easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                    rm.setMessage(buff.getString("msg"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // 同步单头数据
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            String items = "It_,Num_,Discount_,OriUP_,OriAmount_,CWCode_,Rate1_,Remark_,IsFree_,CurStock_";
            for (String code : Arrays.asList(items.split(","))) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Every row is validated before any saving happens. A single non-numeric value in
                // Num_, Discount_ or OriUP_ aborts the whole save and leaves the document
                // unchanged.
                for (String field : new String[] { "Num_", "Discount_", "OriUP_" }) {
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // The checks below compare against the stored line with the same It_. A client row
                // whose It_ is not found skips both the price and the quantity check, but its
                // listed fields are still copied onto whatever row dataOut currently points to.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // 当不允许打折时对单价比较，不相同时则提示
                    if (dataOut.getInt("AllowDiscount_") == 0) {
                        // The two doubles are compared exactly. Any difference in the posted
                        // price, even a rounding difference, rejects the whole save when the item
                        // does not allow discounts.
                        if (dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                            rm.setMessage(String.format(Lang.as("商品【%s,%s】不允许修改单价！"),
                                    dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                    // 当验证通过扫码方式录入的商品，后续不允许再修改数量
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_")) {
                        if (tradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                }

                // Only the fields listed in defs are copied from the client row onto the server
                // row. Other line values such as AllowDiscount_, Desc_ and GoodUP_ stay as
                // downloaded, so the client cannot overwrite them.
                dataOut.copyRecord(dataSet.current(), defs);

                // Rate1_ is the pack size and divides Num_ below. A zero here would give an
                // infinite or NaN piece count, so any zero becomes 1. The inner "> 0" test can
                // never be true once Rate1_ is 0, so the effective result is always 1.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // Piece count is quantity divided by pack size. For example, Num_ 24 with Rate1_
                // 12 gives Num1_ 2, and Num_ 5 with Rate1_ 1 gives Num1_ 5.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    // Line amount is quantity times the original unit price, rounded to two
                    // decimals. For example, 3 × 12.345 = 37.035, which rounds to 37.04 (or 37.03
                    // under half-even). Free items skip this and carry amount 0 instead, with
                    // their whole quantity moved to SpareNum_.
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }

            }
            ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The head's WHCode_ is remembered in the form buffer under cwCode. This runs whether
            // or not the modify call succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除单身项
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsBE = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                if (its != null) {
                    for (String it : its) {
                        // Item numbers that are not found on the document are silently ignored.
                        if (dsBE.locate("It_", it)) {
                            // 已开通 FrmPartSecurity 菜单时，同步变更该项的防伪记录
                            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                                PdmServices.SvrPartSecurity.changeSecurityIt
                                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                        .isOkElseThrow();
                            }
                            // 判断是否扫描条码录入的项，以不允许手动删除
                            if (tradeTools.verifyScanBE(this, tbNo, it)) {
                                rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                            dsBE.delete();
                        }
                    }
                }
                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setMessage(Lang.as("删除成功！"));
                }
                // The result is sent as true even when modify failed. Only the message tells the
                // two cases apart.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
            }
            return null;
        }
    }

    // 修改单据单身
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改零售单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showOutUP = report.getShowOutUP();
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BE);

        BuildModifyRecord build = new BuildModifyRecord() {

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                new StringField(search, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                if (showOutUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                new DoubleField(search, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()");
                AbstractField oriUP = null;
                if (showOutUP != UserPriceControlEnum.upHide) {
                    oriUP = new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                }

                // 如果不允许打折则单价和打折字段均为不可编辑，否则为可编辑
                int allowDiscount = record.getInt("AllowDiscount_");
                if (showOutUP != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()").setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        // oriUP is non-null here because this branch shares the upHide guard that
                        // created it.
                        oriUP.setReadonly(true);
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText(Lang.as("当前商品不允许打折！")));
                    }
                }
                // 打折信息
                StringField col1 = new StringField(search, Lang.as("打折信息"), "DiscountInfo", 5);
                col1.createText((data, html) -> {
                    if (data.getInt("AllowDiscount_") == 0) {
                        html.print(Lang.as("不允许打折"));
                    } else {
                        html.print(Lang.as("允许打折"));
                    }
                }).setReadonly(true);

                if (showOutUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                if (cwctrl) {
                    new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                            .setDialog(DialogConfig.showPartStockDialog());
                }
                new StringField(search, Lang.as("仓存量"), "CurStock_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new StringField(search, Lang.as("促销包"), "SPNo_").setReadonly(true);
            }

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/retail/TFrmTranBE_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // These values are written unquoted into script. A blank Rate1_ or GoodUP_
                    // would produce invalid JavaScript.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The header total is rebuilt from every line's OriAmount_ just before posting, so
                // it always matches the lines being saved.
                double TOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranBE.modifyBody");
            }
        };
        return build.build(jspPage, this, "TFrmTranBE", "TAppTranBE.download", "TAppTranBE.modify");
    }

    // 通过弹窗方式删除项
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        // 已开通 FrmPartSecurity 菜单时，同步变更该项的防伪记录
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                    .isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }

            // The outcome is left in the buffer's msg for the modify page to show after the
            // redirect, because this dialog returns no response of its own.
            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranBE.modify");
    }

}
