package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import com.sytenix.ord.services.TranAGRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage accounts() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("销售退货单结账"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        // 设置底部
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        // Both the record and the buffer are closed when the block exits, including on early
        // returns and redirects.
        try (TranAGRecord obj = new TranAGRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // The document number comes from the per-user "TFrmTranAG.modify" buffer. An empty
            // value means the modify page was not opened first.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }

            // 开始查找销售退货单
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            // PayType_ is first set to a display label for the read-only field. On submit it is
            // replaced below by the parsed number, which falls back to 1 when the label is not
            // numeric.
            headAG.setValue("PayType_", Lang.as("月结"));

            // 若启用多币别，非默认币别的单据不允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Checkout is refused for documents not in the default currency, but only when the
            // currency-rate menu is enabled. Otherwise the currency is never compared.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 客户历史欠款金额+本单金额=累计应收账款
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headAG.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            double ARAmount = svr.dataOut().head().getDouble("ARAmount_");
            // Accumulated receivable is the customer's prior debt plus this document's amount. For
            // example, 1200 + 300 = 1500, rounded to 2 decimals for display only.
            double cashAmount = ARAmount + headAG.getDouble("TOriAmount_"); // 客户欠款+本单金额 = 累计应收金额
            headAG.setValue("ARAmount_", ARAmount);
            headAG.setValue("CashAmount", Utils.roundTo(cashAmount, -2));
            // 界面开始
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.accounts");
            search.setId("accFrom");
            search.setRecord(headAG);

            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            new StringField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);
            DoubleField fdCashAmount = new DoubleField(search, Lang.as("现金收款"), "CashAmount_");
            StringField fdBankName = new StringField(search, Lang.as("刷卡账户"), "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, Lang.as("刷卡金额"), "BankAmount_");
            CodeNameField fdFastCorpNo = new CodeNameField(search, Lang.as("代收企业"), "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");
            DoubleField fdFastAmount = new DoubleField(search, Lang.as("代收金额"), "FastAmount_");
            search.readAll();
            // 查找模式 ==> 如果只是查找模式则会停在前面
            String submit = getRequest().getParameter("opera");
            // With no "opera" parameter the request only renders the form. Everything below runs
            // only on submit.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headAG.setValue("PayType_", payType);
            // Blank amount inputs are stored as "0" so that the later getDouble comparisons and
            // the save see a number.
            headAG.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headAG.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            headAG.setValue("GiveAmount_", 0);
            // A payType of 0 skips the bank and agency fields entirely, leaving whatever values
            // were loaded.
            if (payType != 0) {
                headAG.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headAG.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                // 刷卡账户
                if (headAG.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                        return jspPage;
                    } else {
                        headAG.setValue("BankName_", bankName);
                    }
                } else {
                    headAG.setValue("BankName_", "");
                }

                if (headAG.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    // Presence is judged by the FastName_ request parameter rather than by the
                    // code field, and the code is stored as submitted.
                    String fastName = getRequest().getParameter("FastName_");
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    } else {
                        headAG.setValue("FastName_", fastName);
                        headAG.setValue("FastCorpNo_", fastCorpNo);
                    }
                } else {
                    headAG.setValue("FastName_", "");
                    headAG.setValue("FastCorpNo_", "");
                }
            }

            // The draft-status check comes after the form has been read but before modify, so a
            // document that is already effective is never saved.
            if (!"0".equals(headAG.getString("Status_"))) {
                String msg = String.format(Lang.as("当前销售退货单【%s】已经生效，不允许做任何修改！"), tbNo);
                jspPage.setMessage(msg);
                return jspPage;
            }

            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }

            // Success messages go through the shared buffer because the redirect target,
            // TFrmTranAG.modify, reads "msg" from it.
            buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));

        try (TranAGRecord obj = new TranAGRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // This stops with an exception instead of returning a page when the cached document
            // number is missing.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到要修改的销售退货单单号！"), "".equals(tbNo));

            // 界面开始
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.selectLogistics");
            search.setId("logisticsForm");

            // 开始查找销售退货单
            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            search.setRecord(headAI);
            StringField fdLogistics = new StringField(search, Lang.as("物流公司"), "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder(Lang.as("请填选合适的物流公司"));
            new StringField(search, Lang.as("运单单号"), "FastMail_");
            search.readAll();

            footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // Form values are copied onto the head row before the status check. On rejection
                // nothing is saved, because modify is never reached.
                headAI.copyValues(search.current());
                if (!"0".equals(headAI.getString("Status_"))) {
                    String msg = String.format(Lang.as("当前销售退货单【%s】不是草稿状态，不允许做任何修改！"), tbNo);
                    jspPage.setMessage(msg);
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            return jspPage;
        }
    }

    /**
     * 复制销售退货单至进货退回单
     *
     * @return IPage 对象
     */
    public IPage copyAGToBG() {
        // 取出销售退货单
        String copyTB = getRequest().getParameter("copyTB");
        String copyTBNo = getRequest().getParameter("copyTBNo");
        // 导入到缓存中
        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG.modify");
             MemoryBuffer buffAG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // Only a ticket holding the document type and number is buffered, under the BG form's
            // buffer key. The return-to-supplier form reads it when pasting. The AG buffer only
            // carries the confirmation message.
            CredentialTicket item = new CredentialTicket(TBType.of(copyTB));
            item.setTBNo(copyTBNo);
            buffAG.setValue("msg", String.format(Lang.as("此单据 %s 已复制到粘贴板，您可以在进货退回单中粘贴此销售退货单单据明细！"), copyTBNo));
            buffBG.setValue("CopyAGToBG_Record", JsonTool.toJson(item));
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    /**
     * Treats null or empty input as "0"; any other text passes through unchanged.
     */
    private String ifNull(String field) {
        return field != null && !"".equals(field) ? field : "0";
    }

    // 帮助 ==> 重刷单价
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            ServiceSign svr = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_",
                    buff.getString("tbNo")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataRow head = svr.dataOut().head();
            DataSet dataOut = svr.dataOut();

            String cusCode = head.getString("CusCode_");
            // get() assumes the customer record exists; a missing customer fails here. An empty
            // common customer code falls back to the customer itself, so pricing always has a code
            // to match.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered before any price.of call, so the price lookup can load
            // them in one batch instead of once per row.
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 若启用多币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            for (DataRow ds : dataOut) {
                double oriUP;
                String partCode = ds.getString("PartCode_");
                var productPrice = price.of(partCode);
                // 查询此商品是否有阶梯报价
                double num = ds.getDouble("Num_");

                // Foreign-currency documents look up only the currency-specific tier price. A zero
                // result leaves the existing GoodUP_ and OriUP_ untouched, but the zero still
                // feeds the discount and amount steps below. So for such rows OriAmount_ can
                // become 0 while the unit price stays as it was.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice
                            .orGetCCPrice(currency, num)
                            .get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_"))
                    );
                } else {
                    // Default-currency fallback chain: tier price for this quantity, then the last
                    // price, then the base price, and finally the row's current OriUP_. This means
                    // a part with no price history keeps its old price instead of dropping to 0.
                    oriUP = productPrice
                            .orGetCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(ds.getDouble("OriUP_"));
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_"))
                    );
                }

                // 折扣
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0)
                    ds.setValue("Discount_", 1);
                else
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));

                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                // 若启用多币别
                if (isOrderMenu)
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);

                if (salesSlip) {
                    // Box-level amounts are only kept when a row has no gift quantity. Any row
                    // with gifts gets BoxOriAmount_ 0, because the box amount cannot separate out
                    // the gift quantity.
                    if (ds.getDouble("SpareNum_") != 0)
                        ds.setValue("BoxOriAmount_", 0);
                    else {
                        if (isOrderMenu)
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        else
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // The whole repriced dataset is saved in one call. On failure the rows are not saved
            // and only the message is carried back through the buffer.
            ServiceSign passportOk = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (passportOk.isFail()) {
                buff.setValue("msg", passportOk.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    // 销售退货单 ==> 查询
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        page.setOwnerPage("TFrmTranAG");
        page.setAction("TFrmTranAG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 销售退货单 ==> 修改单据
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        page.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        page.setOwnerPage("TFrmTranAG.modify");
        page.setAction("TFrmTranAG.setCustomGrid");
        page.call();
        return page;
    }

    // 销售退货单 ==> 单据明细 ==> 导入 ==> 导入销售单明细
    public IPage setBCToAGCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        page.addMenuPath("TFrmTranAG.searchBCToAG", Lang.as("导入销售单"));
        page.setOwnerPage("TFrmTranAG.searchBCToAG");
        page.setAction("TFrmTranAG.setBCToAGCustomGrid");
        page.call();
        return page;
    }
}
