package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIText;
import com.sytenix.ord.services.TranAGRecord;
import com.sytenix.stock.forms.lotNo.LotNo_AG;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.TWHControl;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the totals block. The quantity total is summed from the detail lines, while the
     * amount comes from the header's TOriAmount_ and is hidden when the user's price control is
     * upHide.
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) {
        DataRow head = dataOut.head();
        double totalNum = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }

        // Settlement is offered only while the order is a draft (status 0).
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranAG.accounts").setId("accounts");
        }

        // 总数、总金额
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        if (upControl != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }

        // 现金、刷卡、代收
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
     * Builds the toolbar links based on header status. Status 0 allows the import and edit
     * actions, while any other status only allows creating a loss report if the user can append to
     * stock.tran.ha. Status -1 hides lot number and attachment links, status 1 allows the
     * accounting voucher link, and status 2 shows approval records.
     */
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isAllowBCToAG) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UISheetUrl section = new UISheetUrl(toolbar);
        if (status == 0) {
            // When BC-to-AG import is allowed, only import from sales orders is offered; customer
            // return and history imports are hidden.
            if (!isAllowBCToAG) {
                section.addUrl().setName(Lang.as("从客户退货单导入")).setSite("TFrmTranAG.searchCusBG");
                section.addUrl().setName(Lang.as("从历史退货单导入")).setSite("TFrmTranAG.searchCusAG?cusCode=" + dataOut.head().getString("CusCode_"));
            }
            section.addUrl().setName(Lang.as("从销售单导入")).setSite("TFrmTranAG.searchBCToAG?cusCode=" + dataOut.head().getString("CusCode_"));
            section.addUrl().setName(Lang.as("从客诉单导入")).setSite("TFrmTranAG.importKS").putParam("cusCode", dataOut.head().getString("CusCode_"));
            section.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranAG.tempPreferential');");
            section.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranAG.updateOriUP");
            if (!this.getClient().isPhone())
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAG.setCustomGrid");
            section.addUrl().setName(Lang.as("退货复检")).setSite("TWebTranAGConfig.saveInspection");
        } else {
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            if (ps.isAppend()) {
                section.addUrl().setName(Lang.as("生成报损单")).setSite("TFrmTranAG.appendToBR");
            }
        }

        if (status != -1) {
            section.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranAG.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section.addUrl().setName(Lang.as("查看批号明细")).setSite("TFrmTranAG.searchLotNoDetail");
        }

        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // With no voucher number yet, a link to generate the voucher from the source records
            // for that one day is offered. Otherwise the voucher is opened as accNo with "-1"
            // appended.
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AG.name(), tbNo, tbDate, tbDate);
                section.addUrl(url3);
            } else {
                var url3 = section.addUrl();
                url3.setName(Lang.as("查看会计凭证"));
                url3.setSite("TFrmAccBook.modify");
                url3.putParam("tbNo", String.format("%s-1", accNo));
                url3.setTarget("TFrmAccBook.modify");
            }
        }
        if (status == 2) {
            section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        section.addUrl().setName(Lang.as("复制为进货退回单")).setSite(String.format("TFrmTranAG.copyAGToBG?copyTB=AG&copyTBNo=%s", tbNo));

        if (status != -1) {
            section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmTranAG.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");
        }
    }

    /**
     * 展示此销售退货单使用的批号
     */
    public IPage selectLotNo() {
        // Integer.parseInt throws if the status parameter is missing or not numeric.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");

        // The order number is stored so that later lot number pages can find the order being
        // worked on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            buff.setValue("tbNo", tbNo);
        }
        return Application.getBean(this, LotNo_AG.class).selectLotNo(this, tbNo, status);
    }

    /**
     * 生成报损单时，先选择部门
     */
    public IPage appendToBR() {
        // Sets up the shared department selection page. After a department is chosen it goes on to
        // pushToBR, which reads deptCode from the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("生成报损单"));
            buff.setValue("proirPage", "TFrmTranAG.appendToBR");
            buff.setValue("selectTarget", "TFrmTranAG.pushToBR");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 将当前销售退货单生成报损单
     */
    public IPage pushToBR() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The order number is read from the modify form's buffer, not from the request, so
            // this only works after the return order has been opened in TFrmTranAG.modify.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }
            String deptCode = jspPage.getValue(buff, "deptCode");
            // Errors after the order number is found are written to the buffer and shown on the
            // modify page after the redirect. Only a missing order number is shown directly on
            // this page.
            if ("".equals(deptCode)) {
                buff.setValue("msg", Lang.as("调用错误，部门代码不允许为空！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 取得销售退货单数据
            ServiceSign svr1 = StockServices.TAppTranBR.importFromAG.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // An empty result means the return order has no detail lines; no loss report is
            // created in that case.
            if (dataOut1.eof()) {
                buff.setValue("msg", Lang.as("销售退货单为空，不允许抛转成报损单"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 将销售退货单数据导入到报损单
            TWHControl control = TWHControl.getWHControl(this);
            // When there is no warehouse control, a fixed label is used as both line and header
            // warehouse. Otherwise the configured default finance warehouse code is used.
            String def = (control == TWHControl.whcNone) ? Lang.as("仓库") : Application.getBean(DefaultCWCode.class).getValue(this);
            DataSet dataIn = new DataSet();
            // Rows from the return order are merged by PartCode_, so each part gets one
            // loss-report line. Quantities are summed across merged rows, while unit prices and
            // descriptions come from the first row of that part.
            while (dataOut1.fetch()) {
                // 合并
                if (dataIn.locate("PartCode_", dataOut1.getString("PartCode_"))) {
                    dataIn.edit();
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataOut1.getString("PartCode_"));
                    dataIn.setValue("Desc_", dataOut1.getString("Desc_"));
                    dataIn.setValue("Spec_", dataOut1.getString("Spec_"));
                    dataIn.setValue("Unit_", dataOut1.getString("Unit_"));
                    dataIn.setValue("CostUP_", dataOut1.getDouble("CostUP_"));
                    dataIn.setValue("OriUP_", dataOut1.getDouble("OriUP_"));
                    dataIn.setValue("CWCode_", def);
                }
                // It_ is reset to the current record number on every pass. For a merged part it
                // keeps the position of its first row, so line numbers stay 1..n with no gaps.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + dataOut1.getDouble("Num_"));
                dataIn.setValue("SpareNum_", dataIn.getDouble("SpareNum_") + dataOut1.getDouble("SpareNum_"));
                // The amount is recomputed from the accumulated quantity and the first row's price
                // rather than summed. For example, 3 + 2 units at 10 gives 50.
                dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                // CurStock_ and Remark_ are overwritten on each merge, so a merged line keeps the
                // values from the last source row of that part.
                dataIn.setValue("CurStock_", dataOut1.getDouble("CurStock_"));
                dataIn.setValue("Remark_", dataOut1.getString("Remark_"));
                dataIn.setValue("Final_", false);
            }

            // 取得表头的数据，配置成要请求的单据头信息
            DataRow head = dataIn.head();
            // The new loss report header is fixed to CNY at rate 1, draft status, zero totals and
            // today's date, whatever the currency of the source return order.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("DeptCode_", deptCode);// 部门代码
            head.setValue("TBDate_", new FastDate());// 当前日期
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("TOriAmount_", 0);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("PayType_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("WHCode_", def);

            // 生成报损单
            ServiceSign svr2 = StockServices.TAppTranBR.append.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 生成后，自动进入报损单窗口 TFrmTranBR
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                buff2.setValue("msg", Lang.as("销售退货单成功生成库存报损单"));
                buff2.setValue("tbNo", svr2.dataOut().head().getString("TBNo_"));

                return new RedirectPage(this, "TFrmTranBR.modify");
            }
        }
    }

    /**
     * Adds the selected lines of shopping list tbNo to the return order held in the modify buffer,
     * and always answers with JSON. msg is always set; on success num and menu are also set.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                    String tbNo_SP = getRequest().getParameter("tbNo");
                    // 退货单的单号
                    String tbNo_AG = buff.getString("tbNo");
                    // An expired buffer is reported as JSON rather than as an exception, because
                    // the caller expects a JSON reply.
                    if (Utils.isEmpty(tbNo_AG)) {
                        map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                    // 退货单的资料
                    DataSet dsAG = obj.open(tbNo_AG);

                    // 检查《汇率设置》的权限
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    // 是否强制必须输入财务分类
                    boolean cwctrl = EnableTranDetailCW.isOn(this);
                    String currency = dsAG.head().getString("Currency_");

                    String cusCode = dsAG.head().getString("CusCode_");
                    // 从预设置中读出默认货币
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    // 记录选购的行
                    String[] its = getRequest().getParameterValues("its");
                    List<DataRow> items = dsSP.records();
                    // When no its parameter is sent, every line of the shopping list is added;
                    // otherwise only lines whose It_ is listed.
                    if (its != null && its.length > 0) {
                        List<String> list = List.of(its);
                        items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                    }
                    // 预取客户专用产品价格
                    var price = new GetCusProductPrice(this, cusCode);
                    // Customer prices are loaded for all parts first, so the copy loop below can
                    // read them with price.of.
                    items.forEach(item -> price.prepare(item.getString("PartCode_")));

                    StringBuilder msg = new StringBuilder();
                    // Failures on single items are collected rather than stopping the loop. If any
                    // occur, the order is not saved, so a partial import is never stored.
                    items.forEach(item -> {
                        try {
                            copySPtoAG(item, dsAG, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(item.getString("PartCode_")));
                        } catch (WorkingException | PartNotFindException | CusNotFindException
                                 | DataValidateException e1) {
                            msg.append(e1.getMessage());
                        }
                    });
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg);
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    // The order is saved only after every item has been copied without error.
                    if (!obj.modify()) {
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // The shopping record count is updated with the new number of lines on the
                    // order.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo_AG, dsAG.size());
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsAG.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        } catch (
                Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

}
