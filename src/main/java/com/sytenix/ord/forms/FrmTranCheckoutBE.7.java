package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.ApplicationEnvironment;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMqttConnect;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    public IPage accounts() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        page.addScriptCode(html -> html.println("initAccountEvent();"));
        page.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("结账"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = page.getValue(buff, "tbNo");
            // Without a bill number in the buffer there is nothing to load, so the page shows only
            // the error.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return page;
            }

            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail(page::setMessage))
                return page;
            DataSet dsBE = svr1.dataOut();
            DataRow headBE = dsBE.head();

            //获取储值卡余额数据
            ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headBE.getString("CardNo_")));
            if (svr2.isFail(page::setMessage))
                return page;
            // The stored-value card balance is kept here and written to HistAmount_ only when the
            // bill is saved.
            double histAmount = svr2.dataOut().head().getDouble("ARAmount_");
            //计算可用积分
            headBE.setValue("DoValues_", headBE.getDouble("Values_") - headBE.getDouble("UseValues_"));
            //如果支付方式为现金，更新PayAmount_为原金额
            if (headBE.getInt("PayType_") == Tranb2h.PayTypeEnum.现金.ordinal()) {
                // For cash bills the tendered amount starts at the amount due, so the field opens
                // pre-filled with an exact payment.
                headBE.setValue("PayAmount_", headBE.getDouble("TOriAmount_"));
            }
            //查询当前零售单优惠的金额
            headBE.setValue("disAmount", headBE.getDouble("totalAmount") - headBE.getDouble("TOriAmount_"));
            //查询当前零售单所在机器编号
            headBE.setValue("machineCode", this.getMachineCode().orElse(""));


            Tranb2h.PayTypeEnum payType = headBE.getEnum("PayType_", Tranb2h.PayTypeEnum.class);
            boolean isNotDefVip = headBE.getBoolean("isNotDefVip");
            if (payType == Tranb2h.PayTypeEnum.现金) {
                headBE.setValue("CashType_", Tranb2h.CashTypeEnum.现钞支付);
            }

            UIFormVertical form = page.createForm();
            form.setRecord(headBE);
            form.setAction("FrmTranCheckoutBE.accounts");
            page.addScriptFile("js/retail/FrmTranCheckoutBE_accounts.js");
            page.addScriptCode(html -> {
                html.println("page_main('%s');", form.getId());
                html.println("$('#%s').select();", "PayAmount_");
            });

            new StringField(form, "", "machineCode").setHidden(true);

            //建立当前用户的MQTT连接
            String clientId = String.join("_", this.getCorpNo(), this.getUserCode(),
                    ApplicationEnvironment.hostname(), ApplicationEnvironment.hostIP());
            new UIMqttConnect(page.getContent())
                    .setClientId(clientId)
                    .setCorpNo(this.getCorpNo())
                    .setUserCode(this.getUserCode());

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("F1 现钞支付"), String.format("javascript:updatePayType('%d')", Tranb2h.CashTypeEnum.现钞支付.ordinal()));
            // This button formats the ordinal with %s while F1 uses %d; both produce the same
            // digits for an int.
            footer.addButton(Lang.as("F2 扫码支付"), String.format("javascript:updatePayType('%s')", Tranb2h.CashTypeEnum.扫码支付.ordinal()));
            footer.addButton(Lang.as("F3 确定"), "javascript:submitForm('search','finish')");
            footer.addButton(Lang.as("ESC 返回"), "FrmTranCheckoutBE");

            form.addGroup(Lang.as("会员信息"));
            UIToolbar toolbar = page.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.accounts");
            new StringField(form, Lang.as("会员姓名"), "VipName_").setReadonly(true);
            new StringField(form, Lang.as("会员手机号"), "VipPhone_").setReadonly(true);
            // Point fields are shown only when isNotDefVip is set on the bill.
            if (isNotDefVip) {
                new DoubleField(form, Lang.as("总积分"), "Values_").setReadonly(true);
                new DoubleField(form, Lang.as("可用积分"), "DoValues_").setReadonly(true);
            }
            new DoubleField(form, Lang.as("折扣率"), "Discount_").setReadonly(true);

            form.addGroup(Lang.as("收款信息"));
            new StringField(form, "localWHStock", "localWHStock").setHidden(true);
            new OptionField(form, Lang.as("付款方式"), "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);

            new OptionField(form, Lang.as("支付类型"), "CashType_").copyValues(Tranb2h.CashTypeEnum.values());

            new DoubleField(form, Lang.as("应收累计"), "CashAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("原价金额"), "totalAmount").setReadonly(true);
            new DoubleField(form, Lang.as("本单应收"), "TOriAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("优惠金额"), "disAmount").setReadonly(true);

            // The pattern allows at most two decimals; its unescaped dot matches any character,
            // not only a decimal point.
            AbstractField col_pay = new DoubleField(form, Lang.as("现金收款"), "PayAmount_")
                    .setPattern("^[0-9]+(.[0-9]{0,2})?$")
                    .setPlaceholder(Lang.as("请输入正确的数字")).setOnclick("this.select()");
            new DoubleField(form, Lang.as("找零金额"), "GiveAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");

            // readAll merges the submitted values into the form's current record, which is where
            // the tendered amount is read from below.
            form.readAll();

            // machineCode is set again after the form has read the request, so the hidden field's
            // submitted value does not replace the server-side one.
            headBE.setValue("machineCode", this.getMachineCode().orElse(""));

            // 找到默认的银行名称
            if (!headBE.hasValue("BankName_")) {
                String bankName = PdmServices.TAppBankInfo.getDefBank.callLocal(this).dataOut().head().getString("Name_");
                headBE.setValue("BankName_", bankName);
            }

            Optional<String> machineCode = this.getMachineCode();
            String submit = getRequest().getParameter("opera");
            // 没有opera参数时，只向客显发送本单应收金额
            if (submit == null || submit.isEmpty()) {
                machineCode.ifPresent(code -> {
                    String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(),code);
                    String payload = MqttReportTopic.Display.总计.payload(headBE.getDouble("TOriAmount_"));
                    MqttReportTopic.publish(topic, payload);
                });
            } else {
                // 尚未生效的单据，写入收款信息后保存
                if ("0".equals(headBE.getString("Status_"))) {
                    double payAmount = form.current().getDouble(col_pay.getField());
                    double oriAmount = headBE.getDouble("TOriAmount_");
                    // Change is the amount tendered minus the amount due; e.g. 100 paid on 87.5
                    // due gives 12.5.
                    double giveAmount = payAmount - oriAmount;
                    if (payAmount < 0) {
                        page.setMessage(Lang.as("付款金额不能是负数"));
                        return page;
                    }
                    // Change is floored at zero, so an underpayment is not rejected here; e.g.
                    // paying 80 on a 100 bill saves GiveAmount_ 0 with PayAmount_ 80.
                    if (giveAmount <= 0) {
                        giveAmount = 0;
                    }
                    headBE.setValue("PayAmount_", payAmount);
                    headBE.setValue("GiveAmount_", giveAmount);
                    headBE.setValue("CashAmount_", payAmount);
                    headBE.setValue("HistAmount_", histAmount);
                    headBE.setValue("BankAmount_", 0);
                    headBE.setValue("FastAmount_", 0);

                    // 保存零售单
                    ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                    if (svr3.isFail()) {
                        page.setMessage(svr3.message());
                        return page;
                    }

                    // 生效零售单
                    ServiceSign svr4 = TradeServices.TAppTranBE.update_status_1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                    if (svr4.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), svr4.message()));
                    } else {
                        buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                        // Printing is requested only when the submit value is exactly "print";
                        // "finish" from the F3 button saves without printing.
                        buff.setValue("autoPrint", "print".equals(submit));
                        // The cash box opens only when change is owed; an exact payment leaves it
                        // closed.
                        if (headBE.getDouble("GiveAmount_") > 0) {
                            machineCode.ifPresent(code -> {
                                String topic = MqttReportTopic.cash_box(this.getCorpNo(), this.getUserCode(),code);
                                MqttReportTopic.publish(topic, Lang.as("打开钱箱 ") + new Datetime());
                            });
                        }
                        // 点结账后灭灯
                        machineCode.ifPresent(code -> {
                            String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(),code);
                            String payload = MqttReportTopic.Display.灭灯.payload(0);
                            MqttReportTopic.publish(topic, payload);
                        });

                    }
                    // Both the saved-and-activated path and the activation-failure path end here;
                    // the outcome text travels through the "msg" buffer entry, not through this
                    // page.
                    return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName());
                } else {
                    // 如果单据已生效，并尝试修改单据时，予与提示，该单据不允许做任何修改；
                    page.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                    return page;
                }
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
        }
        return page;
    }
}
