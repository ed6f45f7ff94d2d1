package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBE.class);

    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改会员信息"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作"));
        section.addLine(Lang.as("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣"));
        section.addLine(Lang.as("变更会员：若需要变更会员，请点击下方变更按钮进行操作"));
        // 打开零售单主档
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // The buffer is keyed by user and by "TFrmTranBE.modify". The document number, card
            // number and messages are shared through this key with the modify page and with
            // setCardNo.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
                // 获得单号
                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty value means the buffer holds no document number. Without one, the page
                // returns only the message and builds no form.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }
                // 获得cardNo
                String cardNo = jspPage.getValue(buff, "cardNo");
                if ("".equals(cardNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到会员卡号！"));
                    return jspPage;
                }

                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this,
                        DataRow.of("Code_", cardNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet ds = svr1.dataOut();
                // Exactly one matching card is required. Both zero matches and duplicate matches
                // are refused.
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return jspPage;
                }
                // The script receives the available amount and the document status, so the page
                // can set up the cash-off box.
                jspPage.addScriptCode(html -> {
                    //页面调用方法，初始化实应积分抵现
                    html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    //初始化积分抵现框
                    html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                });

                UIFormVertical form = jspPage.createForm();
                form.setAction("TFrmTranBE.selectVipCard");
                form.setId("cardFrom"); // 保存时提交此表单

                StringField fdcardNo = new StringField(form, Lang.as("会员卡号"), "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder(Lang.as("请输入正确的会员卡号"));
                form.current().setValue(fdcardNo.getField(), cardNo);
                StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));

                //隐藏字段保存优惠方式的原值
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));

                StringField fdDisAcountType = new StringField(form, Lang.as("优惠方式"), "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                // The discount-rate field is shown only when the card has a positive rate.
                if (ds.getDouble("Discount_") > 0) {
                    DoubleField fdDiscount = new DoubleField(form, Lang.as("打折率"), "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));

                }
                // The points fields are only shown when both the earning rate and the exchange
                // rate are positive. This matches getDoAmount, which returns 0 otherwise.
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    DoubleField fddoValue = new DoubleField(form, Lang.as("可用积分"), "doValue");
                    fddoValue.setReadonly(true);
                    // The available points are the total points minus the points already used.
                    form.current().setValue(fddoValue.getField(), ds.getInt("Values_") - ds.getInt("UseValues_"));
                    DoubleField fddoAmount = new DoubleField(form, Lang.as("可用金额"), "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    DoubleField fdWorthCash = new DoubleField(form, Lang.as("积分抵现"), "WorthCash_");
                    fdWorthCash.setPlaceholder(Lang.as("积分抵现不能大于可用金额"));
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                footer.addButton(Lang.as("保存"), "javascript:submitForm('cardFrom','modify')");
                footer.addButton(Lang.as("变更"), "TFrmTranBE.searchVipInfo");

                // 提交后校验并保存会员优惠
                String submit = getRequest().getParameter("opera");
                // The form only validates and saves when the "opera" parameter is present and
                // non-empty. A plain page load falls through to showing any pending message from
                // the buffer.
                if (submit != null && !"".equals(submit)) {
                    double worthCash = Utils.strToDoubleDef(getRequest().getParameter("WorthCash_"), 0d);
                    // 可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // 判断，若输入金额大于可用金额，提示并返回
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                        return jspPage;
                    }
                    // 将会员信息赋值到零售单
                    headBE.setValue("CardNo_", cardNo);
                    headBE.setValue("WorthCash_", worthCash);
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Every line item is repriced for this card. The unit price is written before
                    // the discount so that the discount reads the new value. The discount is the
                    // member price over the reference price, for example 8.5 / 10 = 0.85. The
                    // discount falls back to 1 when the reference price is 0.
                    while (dsBE.fetch()) {
                        double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriUP);
                        dsBE.setValue("GoodUP_", goodUP);
                        if (dsBE.getDouble("GoodUP_") != 0) {
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        } else {
                            dsBE.setValue("Discount_", 1);
                        }
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        if (dsBE.getBoolean("IsFree_")) {
                            dsBE.setValue("OriAmount_", 0); // 赠品无金额
                        }
                    }
                    // Both the header and line edits are only saved when Status_ is "0". Otherwise
                    // nothing is written, and the in-memory changes above are discarded.
                    if ("0".equals(headBE.getString("Status_"))) { // 0:草稿，允许更新，已审核则不能修改
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        if (!obj.modify()) {
                            jspPage.setMessage(obj.getMessage());
                            return jspPage;
                        } else {
                            // The message is left in the user's form buffer so that the redirected
                            // modify page can show it.
                            buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                            return new RedirectPage(this, "TFrmTranBE.modify");
                        }
                    } else {
                        jspPage.setMessage(String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                        return jspPage;
                    }
                } else {
                    // 检查是否存在提示信息，若存在则载入
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        // The message is cleared after it is shown, so it appears only once.
                        buff.setValue("msg", "");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * 解析优惠方式{0:积分;1:打折}
     */
    public String getDisAcountType_name(int disAcountType) {
        // Code 0 is points, 1 is discount. Any other code is shown as its number.
        String s;
        switch (disAcountType) {
            case 0:
                s = Lang.as("积分优惠");
                break;
            case 1:
                s = Lang.as("打折优惠");
                break;
            default:
                s = "" + disAcountType;
        }
        return s;
    }

    /**
     * 获得实应积分抵现
     */
    public double getDoAmount(int exchange, int values, int useValues) {
        // Conversion example: with exchange 100, values 1250 and useValues 250, the 1000 remaining
        // points give 10.00. A zero or negative exchange rate yields 0, which also avoids a
        // division by zero. Rounding to -2 keeps two decimals.
        double doAmount = exchange > 0 ? (double) (values - useValues) / exchange : 0;
        return Utils.roundTo(doAmount, -2);
    }

    /**
     * 执行优惠
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 打开零售单主档
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            // 获得单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Here the message set on the dialog is not put in the buffer. The redirect target
            // therefore does not receive it.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                // Failures in this dialog action report back by storing "msg" in the buffer and
                // redirecting to selectVipCard, which displays the message and then clears it.
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();
            // 获得参数
            String cardNo = getRequest().getParameter("cardNo");
            double worthCash = Utils.strToDoubleDef(getRequest().getParameter("worthCash"), 0d);
            // 取得会员信息
            ServiceSign svrCard = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", cardNo));
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            DataSet dsCard = svrCard.dataOut();
            if (dsCard.size() != 1) {
                buff.setValue("msg", String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            String cusCode = dsCard.getString("CusCode_");
            // 可用金额
            double doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"),
                    dsCard.getInt("UseValues_"));
            // The cash-off amount must not exceed what the card's points can still cover. When the
            // exchange rate is 0 the limit is 0, so any positive amount is refused.
            if (worthCash > doAmount) {
                buff.setValue("msg", String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            int payType = getVipPayType(cardNo);
            // 将会员信息赋值到零售单
            headBE.setValue("PayType_", payType);
            headBE.setValue("CardNo_", cardNo);
            headBE.setValue("WorthCash_", worthCash);
            GetVipProductPrice price = new GetVipProductPrice(this);
            // This is the same repricing as in selectVipCard. The discount is OriUP_ / GoodUP_
            // rounded to two decimals, or 1 when GoodUP_ is 0. The line amount is unit price times
            // quantity, and 0 for free items.
            while (dsBE.fetch()) {
                double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                dsBE.setValue("OriUP_", oriUP);
                dsBE.setValue("GoodUP_", goodUP);
                if (dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                if (dsBE.getBoolean("IsFree_")) {
                    dsBE.setValue("OriAmount_", 0); // 赠品无金额
                }
            }
            // The card, cash-off and pay-type values set above only reach storage through
            // modify(), and only for draft documents. Any other status returns to selectVipCard
            // with a message.
            if ("0".equals(headBE.getString("Status_"))) { // 0:草稿，允许更新，已审核则不能修改
                headBE.setValue("CusCode_", cusCode);
                headBE.setValue("RecCode_", cusCode);
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBE.selectVipCard");
                } else {
                    buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                    return new RedirectPage(this, "TFrmTranBE.modify");
                }
            } else {
                buff.setValue("msg", String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
        }
    }

    /**
     * Returns the pay type of the customer linked to the card. If either lookup fails, it logs the
     * error and falls back to the ordinal of the cash pay type, so saving is never blocked by this
     * lookup.
     */
    private int getVipPayType(String vipCard) {
        // 取得会员信息
        ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this,
                DataRow.of("Code_", vipCard));
        if (svr1.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        // Only the first row is read. This lookup does not check the row count as setCardNo does.
        String cusCode = svr1.dataOut().getString("CusCode_");
        // 根据会员对应的客户信息取得付款方式
        ServiceSign svr2 = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("Code_", cusCode));
        if (svr2.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svr2.dataOut().getInt("PayType_");
    }
}
