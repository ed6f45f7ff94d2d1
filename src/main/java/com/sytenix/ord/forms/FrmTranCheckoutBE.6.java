package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    public IPage checkout() {
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("结账"));

        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("setButtonSize();");
        });
        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("F1 确定"), "FrmTranCheckoutBE");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCheckoutBE")) {
            /*
             * 缓存字段：
             * tbNo：零售单号
             */

            String tbNo = page.getValue(buff, "tbNo");
            // Without a bill number in the per-user buffer there is nothing to load, so the page
            // only shows the message.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return page;
            }

            // 获取零售单数据
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dsBE = svr.dataOut();
            DataRow headBE = dsBE.head();

            UIFormVertical form = page.createForm();
            form.setAction("FrmTranCheckoutBE.accounts");

            String vipCard = headBE.getString("CardNo_");
            boolean isNotDefVip = headBE.getBoolean("isNotDefVip");

            // 获取会员是否有欠款
            svr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", vipCard));
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            // The service reports the member's balance with the opposite sign, so it is negated
            // here; a balance of -50.00 becomes a debt of 50.00 that is added to what is due.
            double ARAmount = -svr.dataOut().head().getDouble("ARAmount_");

            double totalAmount = headBE.getDouble("TOriAmount_");
            // Amount due is this bill plus any earlier debt, e.g. bill 120.00 and debt 50.00 give
            // 170.00.
            double cashAmount = ARAmount + totalAmount;

            // Rounded to two decimal places before display so the amount due matches what the
            // cashier collects.
            headBE.setValue("CashAmount_", Utils.roundTo(cashAmount, -2));
            // Discount is the list-price total minus this bill's amount; it must be computed
            // before setRecord binds the row to the form.
            headBE.setValue("disAmount", headBE.getDouble("totalAmount") - totalAmount);
            form.setRecord(headBE);

            // 收款信息
            form.addGroup(Lang.as("收款信息"));

            new StringField(form, Lang.as("零售单号"), "TBNo_").setReadonly(true);
            new OptionField(form, Lang.as("付款方式"), "PayType_")
                    .copyValues(Tranb2h.PayTypeEnum.values())
                    .setReadonly(true);

            // Item count sums Num_ over every detail row; an empty bill gives 0.
            int total_num = dsBE.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();

            new DoubleField(form, Lang.as("商品数量"), "total_num_").setValue(String.valueOf(total_num)).setReadonly(true);

            new DoubleField(form, Lang.as("原价金额"), "totalAmount").setReadonly(true);
            new DoubleField(form, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("优惠金额"), "disAmount").setReadonly(true);

            // Earlier debt is only shown for a member other than the default one.
            if (isNotDefVip) {
                new DoubleField(form, Lang.as("历史欠款"), "ARAmount_").setValue(String.valueOf(ARAmount))
                        .setReadonly(true);
            }

            new DoubleField(form, Lang.as("合计应收"), "CashAmount_").setReadonly(true);

            // 获取会员资料
            svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataVIP = svr.dataOut();

            // Member details need exactly one matching card; zero or several matches end the page
            // with an error.
            if (dataVIP.size() == 1) {
                form.addGroup(Lang.as("会员信息"));

                new StringField(form, Lang.as("会员分组"), "CusName_").setReadonly(true).setValue(dataVIP.getString("CusName_"));
                new StringField(form, Lang.as("会员卡号"), "cardNo_").setReadonly(true).setValue(vipCard);
                new StringField(form, Lang.as("会员姓名"), "Name_").setReadonly(true).setValue(dataVIP.getString("Name_"));
                new StringField(form, Lang.as("手机号码"), "Phone_").setReadonly(true).setValue(dataVIP.getString("Phone_"));

                if (isNotDefVip) {
                    new StringField(form, Lang.as("优惠方式"), "DisAcountType_")
                            .setReadonly(true)
                            .setValue(getDisAcountType_name(dataVIP.getInt("DisAcountType_")));
                    // 打折方式则显示折率
                    if (dataVIP.getDouble("Discount_") > 0) {
                        new DoubleField(form, Lang.as("打折率"), "Discount_")
                                .setReadonly(true)
                                .setValue(dataVIP.getString("Discount_"));
                    }

                    new DoubleField(form, Lang.as("积分率"), "IntegralRate_").setReadonly(true).setValue(dataVIP.getString("IntegralRate_"));
                    new DoubleField(form, Lang.as("兑换率"), "Exchange_").setReadonly(true).setValue(dataVIP.getString("Exchange_"));
                    new DoubleField(form, Lang.as("已用积分"), "UseValues_").setReadonly(true).setValue(dataVIP.getString("UseValues_"));
                    // Points available are points earned minus points already used.
                    double doValue = dataVIP.getInt("Values_") - dataVIP.getInt("UseValues_");
                    new DoubleField(form, Lang.as("可用积分"), "doValue").setReadonly(true).setValue(String.valueOf(doValue));

                    double doAmount = getDoAmount(dataVIP.getInt("Exchange_"), dataVIP.getInt("Values_"), dataVIP.getInt("UseValues_"));
                    new DoubleField(form, Lang.as("可用金额"), "doAmount").setReadonly(true).setValue(String.valueOf(doAmount));
                }
            } else {
                page.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), vipCard));
                return page;
            }

            // 根据机台号推送结账事件
            getMachineCode().ifPresent(machineCode -> {
                // 发送MQTT消息
                var topic = MqttReportTopic.display(getCorpNo(), this.getUserCode(), machineCode);
                var payload = MqttReportTopic.Display.总计.payload(totalAmount);
                MqttReportTopic.publish(topic, payload);
            });
        } catch (Exception e) {
            page.setMessage(e.getMessage());
            log.warn(e.getMessage(), e);
        }
        return page;
    }

}
