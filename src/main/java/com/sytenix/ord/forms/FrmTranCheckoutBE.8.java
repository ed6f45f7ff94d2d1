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

/**
 * 收银台
 */
@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * Shows the member bound to the current retail order and applies its integral cash and member
     * prices on submit. The order number and card number come from the user form buffer shared
     * with the checkout screen.
     */
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("修改会员信息"));

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作"));
        section.addLine(Lang.as("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣"));
        section.addLine(Lang.as("变更会员：若需要变更会员，请点击下方变更按钮进行操作"));

        //服务引用
        try (TFrmTranBERecord record = new TFrmTranBERecord(this)){
            //缓存获取单据号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty document number means the checkout screen left nothing in the user
                // buffer. Without it there is no retail order to edit.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }
                String cardNo = jspPage.getValue(buff, "cardNo");
                if ("".equals(cardNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到会员卡号！"));
                    return jspPage;
                }
                DataSet dsBE = record.open(tbNo);
                DataRow headBE = dsBE.head();
                //查询会员卡信息
                ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrVip.isFail()) {
                    jspPage.setMessage(svrVip.message());
                    return jspPage;
                }
                DataSet ds = svrVip.dataOut();
                // Exactly one card must match. Zero or several matches are both rejected so the
                // member data is unambiguous.
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return jspPage;
                }
                // 计算可用金额
                jspPage.addScriptCode(html -> {
                    // The script gets the same available amount as the form field, so the
                    // client-side limit and the server-side check at submit agree.
                    html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                });
                // 填插表单
                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmTranCheckoutBE.selectVipCard");
                form.setId("cardFrom");
                // 卡号
                StringField fdcardNo = new StringField(form, Lang.as("会员卡号"), "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder(Lang.as("请输入正确的会员卡号"));
                form.current().setValue(fdcardNo.getField(), cardNo);
                // 姓名
                StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                // 号码
                StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                // 优惠类型  disAcountType.0积分优惠;1打折优惠
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));
                StringField fdDisAcountType = new StringField(form, Lang.as("优惠方式"), "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                // 打折率
                if (ds.getDouble("Discount_") > 0) {
                    DoubleField fdDiscount = new DoubleField(form, Lang.as("打折率"), "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                }
                // Points fields appear only when both rates are positive. This also guarantees the
                // available amount below comes from a real division rather than the zero fallback.
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    // 积分率
                    DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    // 积分兑换率
                    DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    // 已用积分
                    DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    // 可用积分
                    DoubleField fddoValue = new DoubleField(form, Lang.as("可用积分"), "doValue");
                    fddoValue.setReadonly(true);
                    form.current().setValue(fddoValue.getField(), ds.getInt("Values_")-ds.getInt("UseValues_"));
                    // 可用金额
                    DoubleField fddoAmount = new DoubleField(form, Lang.as("可用金额"), "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    // 积分抵现
                    DoubleField fdWorthCash = new DoubleField(form, Lang.as("积分抵现"), "WorthCash_");
                    form.current().setValue(fdWorthCash.getField(), fddoAmount.getDouble());
                    fdWorthCash.setPlaceholder(Lang.as("积分抵现不能大于可用金额"));
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                // 底部按钮
                footer.addButton(Lang.as("保存(F1)"), "javascript:submitForm('cardFrom','modify')");
                footer.addButton(Lang.as("变更(F2)"), "FrmTranCheckoutBE.searchVipInfo");

                // 提交表单
                String submit = getRequest().getParameter("opera");
                // The "opera" parameter separates a form submit from a plain page display. Without
                // it, the page only renders the member data and any pending message.
                if (submit != null && !"".equals(submit)) {
                    if ("".equals(tbNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                        return jspPage;
                    }
                    // 积分抵现
                    double worthCash = Utils.strToDoubleDef(getRequest().getParameter("WorthCash_"), 0.0);
                    // 最大可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // The cap is checked again on the server because the browser limit can be
                    // bypassed. Nothing is written when it fails.
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                        return jspPage;
                    }
                    // 会员卡号
                    headBE.setValue("CardNo_", cardNo);
                    // 积分抵现
                    headBE.setValue("WorthCash_", worthCash);
                    // 根据会员折扣价重新计算价格
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Each body line is repriced with the member price for this card. All changes
                    // stay in memory until record.modify() succeeds.
                    while (dsBE.fetch()) {
                        double oriPrice = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriPrice);
                        dsBE.setValue("GoodUP_", goodUP);
                        // 折扣
                        if (dsBE.getDouble("GoodUP_") != 0) {
                            // The discount is the ratio OriUP_ / GoodUP_, rounded to two decimals.
                            // For example, 8 / 10 gives 0.80.
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        }else {
                            // A GoodUP_ of zero would make the ratio undefined, so the line counts
                            // as undiscounted (1).
                            dsBE.setValue("Discount_", 1);
                        }
                        // 优惠后金额
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        // 赠品，优惠后金额为0
                        if (dsBE.getBoolean("IsFree_")) {
                            // Gift lines always end with an amount of 0, whatever their price and
                            // quantity.
                            dsBE.setValue("OriAmount_", 0);
                        }

                    }
                    // Only a draft (status "0") may be saved. For other statuses the in-memory
                    // repricing is discarded and the user is told why.
                    if ("0".equals(headBE.getString("Status_"))) {
                        // 设置会员对应的客户
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        if (record.modify()) {
                            // The message goes through the user buffer because the redirect starts
                            // a new request, where the page value would be lost.
                            buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                            return new RedirectPage(this, "FrmTranCheckoutBE");
                        }
                        jspPage.setMessage(record.getMessage());
                        return jspPage;
                    }
                    jspPage.setMessage(String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                // 提示信息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // Clearing the buffered message makes it show once rather than on every later
                    // visit.
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // disAcountType.0积分优惠;1打折优惠
    public String getDisAcountType_name(int disAcountType) {
        String s = "";
        switch (disAcountType) {
            case 0:
                s = Lang.as("积分优惠");
                break;
            case 1:
                s = Lang.as("打折优惠");
                break;
            default:
                // Unknown discount types are shown as their raw number rather than left blank.
                s = disAcountType + "";
        }
        return s;
    }

    // 计算可用金额
    public double getDoAmount(int exchange, int values, int useValues) {
        // 积分兑换率，值越大：积分越难抵现
        double doAmount = (exchange > 0) ? (double) (values - useValues) / exchange : 0;
        // The scale -2 keeps two decimal places, so the amount compares cleanly against the
        // typed-in cash value.
        doAmount = Utils.roundTo(doAmount, -2);
        return doAmount;
    }

    /**
     * Switches the retail order to the card in the "cardNo" request parameter, then reprices and
     * saves the order. Every failure path stores a message in the buffer and redirects back to the
     * member page, where it is displayed.
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        //服务引用
        try (TFrmTranBERecord record = new TFrmTranBERecord(this)){
            // 获取缓存单据号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsBE = record.open(tbNo);
                DataRow headBE = dsBE.head();
                // 卡号
                String cardNo = getRequest().getParameter("cardNo");
                // 查询会员卡信息
                ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrVip.isFail()) {
                    buff.setValue("msg", svrVip.message());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsVip = svrVip.dataOut();
                if (dsVip.size() != 1) {
                    buff.setValue("msg", String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 客户编号
                String cusCode = dsVip.getString("CusCode_");
                // 积分抵现
                double worthCash = Utils.strToDoubleDef(getRequest().getParameter("worthCash"), 0.0);
                // 最大可用金额
                double doAmount = getDoAmount(dsVip.getInt("Exchange_"), dsVip.getInt("Values_"),
                        dsVip.getInt("UseValues_"));
                // The requested cash is checked against the new card's available amount, not the
                // previous card's.
                if (worthCash > doAmount) {
                    buff.setValue("msg", String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // The payment type follows the customer behind the card. If a lookup fails, it
                // falls back to cash.
                int payType = getVipPayType(cardNo);
                // 设置付款方式
                headBE.setValue("PayType_", payType);
                // 会员卡号
                headBE.setValue("CardNo_", cardNo);
                // 积分抵现
                headBE.setValue("WorthCash_", worthCash);
                // 根据会员折扣价重新计算价格
                GetVipProductPrice price = new GetVipProductPrice(this);
                // Lines are repriced for the new card before the status check. They are only
                // persisted if the order is still a draft and modify succeeds.
                while (dsBE.fetch()) {
                    double oriPrice = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                    double goodUP = price.getGoodUP();
                    dsBE.setValue("OriUP_", oriPrice);
                    dsBE.setValue("GoodUP_", goodUP);
                    // 折扣
                    if (dsBE.getDouble("GoodUP_") != 0) {
                        dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                    }else {
                        dsBE.setValue("Discount_", 1);
                    }
                    // 优惠后金额
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    // 赠品，优惠后金额为0
                    if (dsBE.getBoolean("IsFree_")) {
                        dsBE.setValue("OriAmount_", 0);
                    }
                }
                // Non-draft orders are left untouched. Nothing is written before this point.
                if (!"0".equals(headBE.getString("Status_"))) {
                    buff.setValue("msg", String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改"), tbNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 设置客户信息
                headBE.setValue("CusCode_", cusCode);
                headBE.setValue("RecCode_", cusCode);
                // When saving fails, the message from the record is handed to the member page via
                // the buffer.
                if (!record.modify()) {
                    buff.setValue("msg", record.getMessage());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // 是否是微信绑定用户
                String isWxUser = getRequest().getParameter("isWxUser");
                // This flag only chooses the confirmation text; the saved data is the same either
                // way.
                if ("true".equals(isWxUser)) {
                    buff.setValue("msg", Lang.as("已自动变更到微信绑定会员"));
                } else {
                    buff.setValue("msg", Lang.as("会员信息修改成功，结账时请注意核对"));
                }
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
        }

    }

    //查询会员对应的客户付款方式
    private int getVipPayType(String vipCard) {
        // The card is looked up again here to reach its customer code.
        ServiceSign svrVip = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        if (svrVip.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            // A failed lookup is logged with the corporation and card, and the order defaults to
            // cash rather than failing the change.
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svrVip.dataOut().getString("CusCode_");
        ServiceSign svrCus = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svrCus.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        // The returned value is the customer's own payment type, stored on the order head as an
        // int.
        return svrCus.dataOut().getInt("PayType_");
    }
}
