package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    public IPage tempPreferentialAppendBody() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','modify')");
        footer.addButton(Lang.as("保存&结账"), "javascript:submitForm('form1','accounts')");

        // The order number comes from the per-user buffer filled by the modify page. Without it,
        // neither this page nor accounts() can find the order.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，零售单号不允许为空！"), "".equals(tbNo));

            // 主档资料
            ServiceSign callRemote = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }
            DataSet dataOut = callRemote.dataOut();

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("form1");
            // 当前金额
            var fdToriAmount = new DoubleField(form, Lang.as("当前金额"), "TOriAmount_");
            fdToriAmount.setReadonly(true);
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            form.current().setValue(fdToriAmount.getField(), toriAmount);
            // 优惠扣减
            var fdAmount = new DoubleField(form, Lang.as("优惠扣减"), "Amount_");
            fdAmount.setAutofocus(true);
            jspPage.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            // 优惠原因
            var fdSubject = new OptionField(form, Lang.as("优惠原因"), "Subject_");
            List<String> items = getReasonList();
            for (String item : items)
                fdSubject.put(item, item);
            // With no reasons configured, the option list stays empty and the subject is saved as
            // whatever the form returns.
            if (!items.isEmpty())
                form.current().setValue(fdSubject.getField(), items.get(0));
            fdSubject.setSize(items.size());

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBE.tempPreferentialAppendBody");

            UISheetUrl section = new UISheetUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("临时优惠维护"));
            url.setSite("TFrmDiscReason");

            // A null result means the form was not submitted. The page is then shown with the
            // current amount and the first reason preselected, and nothing is saved.
            String submit = form.readAll();
            if (submit == null)
                return jspPage;

            String subject = fdSubject.getString();
            double amount = fdAmount.getDouble();

            // Zero is rejected, but a negative deduction is not, and a negative value would raise
            // the total.
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的扣减金额！"));
                return jspPage;
            }

            // Save errors, including a failed modify call, are shown on this page instead of
            // redirecting, so the user can correct the input and retry.
            try {
                save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // Any submit value other than "modify" continues to the checkout page.
            if ("modify".equals(submit))
                return new RedirectPage(this, "TFrmTranBE.modify");
            else
                return new RedirectPage(this, "TFrmTranBE.accounts");
        }
    }

    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        dataSet.append();
        dataSet.setValue("Desc_", Lang.as("减：优惠金额"));
        dataSet.setValue("Spec_", "");
        // The discount is stored as a negative unit price and amount on a quantity of one, so
        // summing OriAmount_ over all lines lowers the order total by exactly the deduction.
        // Entering 20 adds a line with OriAmount_ -20, taking a total of 150 down to 130.
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", Lang.as("元"));
        dataSet.setValue("SpareNum_", 0);
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        // It_ takes the new row's position, so the line number follows the rows already downloaded
        // for this order.
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);
        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        // This branch writes Discount_ back to its own value, so for the new line Discount_ stays
        // 1 whatever CardNo_, DisAcountType_ and AllowDiscount_ hold.
        if (!"".equals(dataSet.getString("CardNo_")) && dataSet.getInt("DisAcountType_") == 1
                && dataSet.getInt("AllowDiscount_") == 1)
            dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));

        // The head total is recomputed from every body line, including the one just appended,
        // rather than adjusted by the deduction alone. The saved TOriAmount_ therefore always
        // equals the sum of line amounts.
        double TOriAmount = 0;
        // append() leaves the cursor on the new line, so it must be rewound before fetch() walks
        // all rows.
        dataSet.first();
        while (dataSet.fetch())
            TOriAmount = TOriAmount + dataSet.getDouble("OriAmount_");
        dataSet.head().setValue("TOriAmount_", TOriAmount);

        // The whole dataset, head plus all lines, is sent back. ShoppingImpl is written only after
        // the modify call succeeds, and it receives the new line count.
        ServiceSign callRemote = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (callRemote.isFail())
            throw new DataValidateException(callRemote.message());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.BE, tbNo, dataSet.size());
    }

    /**
     * The reasons are the Subject_ values of coupon records, in service order. The result of the
     * download call is used without checking whether it failed.
     */
    public List<String> getReasonList() {
        ServiceSign callRemote = PdmServices.TAppCoupon.download.callLocal(this);
        DataSet dataOut = callRemote.dataOut();
        List<String> items = new ArrayList<>();
        while (dataOut.fetch())
            items.add(dataOut.getString("Subject_"));
        return items;
    }

    public IPage accounts() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售单结账"));

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmTranBE.accounts");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");
        footer.addButton(Lang.as("保存&生效"), "javascript:submitForm('search','finish')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmTranBE.accounts");

        new StringField(form1, "localWHStock", "localWHStock").setHidden(true);
        AbstractField col_code = new StringField(form1, Lang.as("付款方式"), "Code_");
        col_code.setReadonly(true);
        AbstractField col_amount = new DoubleField(form1, Lang.as("本单金额"), "TOriAmount_");
        col_amount.setReadonly(true);
        AbstractField col_history = new DoubleField(form1, Lang.as("历史欠款"), "HistAmount_");
        col_history.setReadonly(true);
        AbstractField col_cash = new DoubleField(form1, Lang.as("应收累计"), "CashAmount_");
        col_cash.setReadonly(true);
        AbstractField col_pay = new DoubleField(form1, Lang.as("现金收款"), "PayAmount_");
        col_pay.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col_pay.setOnclick("this.select()");
        AbstractField col_give = new DoubleField(form1, Lang.as("找零金额"), "GiveAmount_");
        col_give.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        // 刷卡账户
        AbstractField col_bank = new StringField(form1, Lang.as("刷卡账户"), "BankName_");
        col_bank.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        AbstractField col_bank_amount = new DoubleField(form1, Lang.as("刷卡金额"), "BankAmount_");
        col_bank_amount.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        // 代收企业
        CodeNameField col9 = new CodeNameField(form1, Lang.as("代收企业"), "FastCorpNo_");
        col9.setReadonly(true).setDialog("showFastCorpDialog", "1");
        col9.setNameField("FastName_");
        AbstractField col10 = new DoubleField(form1, Lang.as("代收金额"), "FastAmount_");
        col10.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col10.setOnclick("this.select()");
        form1.readAll();

        jspPage.addScriptFile("js/retail/TFrmTranBE_accounts.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main('%s');", form1.getId());
            html.println("$('#%s').select();", col_pay.getField());
        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }

            ServiceSign callRemote = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            DataSet dsBE = callRemote.dataOut();
            DataRow headBE = dsBE.head();

            // 赋予默认值
            if (!headBE.hasValue("BankName_")) {
                callRemote = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (callRemote.isOk())
                    headBE.setValue("BankName_", callRemote.dataOut().head().getString("Name_"));
            }

            // With no "opera" parameter, this is the first display. The form is filled with
            // balances and nothing is saved.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                callRemote = CrmServices.TAppVipCard.getARAmount.callLocal(this,
                        DataRow.of("CardNo_", headBE.getString("CardNo_")));
                if (callRemote.isFail()) {
                    jspPage.setMessage(callRemote.message());
                    return jspPage;
                }
                // ARAmount_ is negated before it is shown as historical debt. The amount due is
                // that value plus the order total, rounded to two decimals.
                double arAmount = -callRemote.dataOut().head().getDouble("ARAmount_");
                double cashAmount = arAmount + headBE.getDouble("TOriAmount_");
                headBE.setValue(col_history.getField(), arAmount);
                headBE.setValue(col_cash.getField(), Utils.roundTo(cashAmount, -2));
                // The payment-method field starts as a label, not a number. On submit, a
                // non-numeric value falls back to payType 1.
                headBE.setValue(col_code.getField(), Lang.as("月结"));
                form1.setRecord(headBE);
                return jspPage;
            }

            int payType = Utils.strToIntDef(col_code.getString(), 1);
            // The net cash amount is the cash received minus the change. For example, 100 received
            // with 13.5 change gives 86.5.
            Double cashAmount = col_pay.getDouble() - col_give.getDouble();
            headBE.setValue("PayType_", payType);
            headBE.setValue("CashAmount_", cashAmount);
            headBE.setValue("PayAmount_", col_pay.getDouble());
            headBE.setValue("HistAmount_", col_history.getDouble());
            headBE.setValue("GiveAmount_", col_give.getDouble());
            // Card, agent-collection and bank fields are copied only for a non-zero pay type. With
            // payType 0, their stored values are left unchanged.
            if (payType != 0) {
                headBE.setValue("BankAmount_", col_bank_amount.getDouble()); // 刷卡账户金额
                headBE.setValue("FastAmount_", col10.getDouble());
                headBE.setValue("BankName_", col_bank.getString());
                // An agent name is required only when an agent amount is entered. Otherwise both
                // agent fields are cleared so stale values are not kept.
                if (headBE.getDouble("FastAmount_") > 0) {
                    String fastName = getRequest().getParameter(col9.getNameField());
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    }
                    headBE.setValue("FastName_", fastName);
                    headBE.setValue("FastCorpNo_", col9.getString());
                } else {
                    headBE.setValue("FastName_", "");
                    headBE.setValue("FastCorpNo_", "");
                }
            }

            // Only orders with Status_ "0" may be saved. This check runs after the head is filled
            // but before anything is written.
            if (!"0".equals(headBE.getString("Status_"))) {
                jspPage.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                return jspPage;
            }

            // 单头单身数据存档
            callRemote = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            if ("finish".equals(submit)) {
                callRemote = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                        DataRow.of("TBNo_", buff.getString("tbNo")));
                if (callRemote.isFail())
                    buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), callRemote.message()));
                else {
                    buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                    // autoPrint is set only when the status update succeeds. It, together with
                    // msg, is stored for the modify page to use after the redirect.
                    buff.setValue("autoPrint", true);
                }
            } else
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranBE.modify");
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

}
