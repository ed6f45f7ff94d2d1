package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import com.sytenix.stock.forms.StockCWListCache;

import java.io.IOException;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

/**
 * 收银台逻辑
 */
@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    /**
     * Prototype-scoped form; injected helpers are shared beans, while this form instance holds
     * per-request state such as the request and session.
     */
    @Autowired
    private UserList userList;
    @Autowired
    private TradeTools tradeTools;

    /**
     * Deletes every line of the current draft, but stops at the first line added by barcode scan;
     * lines already marked deleted before that point are not saved, because modify() is never
     * reached on that path.
     */
    public IPage deleteAllBody() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             var obj = new TFrmTranBERecord(this)) {
            String tbNo = page.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            dsBE.first();
            while (dsBE.fetch()) {
                var it = dsBE.getString("It_");
                // When the part-security menu is enabled, each line's security record is released
                // before deletion; a failing service call throws and aborts the whole clear with
                // nothing saved.
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                            .isOkElseThrow();
                }
                // 通过扫描条码添加的项次，不允许删除！
                if (tradeTools.verifyScanBE(this, tbNo, it)) {
                    buff.setValue("msg", Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                } else {
                    dsBE.delete();
                }
            }
            // The result message is stored in the form buffer so the redirected page can show it
            // after the round trip.
            buff.setValue("msg", obj.modify() ? Lang.as("清空成功") : obj.getMessage());
        }
        // Only a client with a machine code gets the display signal; the payload 0.0 turns off the
        // customer display after the draft is emptied.
        this.getMachineCode().ifPresent(machineCode -> {
            String topic = MqttReportTopic.display(this.getCorpNo(), this.getUserCode(), machineCode);
            MqttReportTopic.publish(topic, MqttReportTopic.Display.灭灯.payload(0.0));
        });
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    /**
     * Deletes only the lines whose It_ values arrive in the request; unknown item numbers are
     * silently skipped, and a missing parameter still calls modify() with no changes.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        // Security release happens per line before the delete, so a failing call
                        // throws before anything is saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name())).isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }
            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    /**
     * First step of opening a new checkout draft: resolves the default member card, may jump to an
     * unfinished draft, then hands the customer code to appendHead through a redirect.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             Redis redis = new Redis();) {
            // 调用服务端取默认会员卡
            var svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            var dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);

            // 若该会员还存在未完成的零售草稿单，则自动切换到该单据！
            MysqlQuery query = new MysqlQuery(this);
            // Looks for today's open (Status_ 0) BE draft of this card in this corp; newest first
            // by UID_, so only the most recent draft is considered.
            query.add("select TBNo_ from %s", "TranB2H");
            query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", TBType.BE.name()).eq("TBDate_", new FastDate())
                    .eq("CardNo_", vipCard).eq("Status_", 0).build();
            query.add("order by UID_ desc");
            query.openReadonly();
            if (!query.eof()) {
                String tbNo = query.getString("TBNo_");
                // A draft listed in the pending-order hash is held elsewhere, so it is not
                // reopened; the flow then falls through to creating a new draft.
                if (Utils.isEmpty(redis.hget(this.buildPendingOrderKey(), tbNo))) {
                    buffSearch.setValue("msg", String.format(Lang.as("默认会员还有零售草稿单未完成，已自动切换到 %s"), tbNo));
                    return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
                }
            }
            // 默认出库仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // The local default warehouse is kept in the appendHead buffer; appendHead falls back
            // to the corp default when it is blank.
            buff.setValue("localWH", localWHCode);
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE.appendHead?code=%s", cusCode));
        }
    }

    /**
     * Creates the draft head for the customer passed by appendStep1; an unknown customer code
     * throws CusNotFindException before anything is appended.
     */
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // trim() means a whitespace-only local warehouse also falls back to the corp default
            // CW code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());// 全局唯一码
            head.setValue("TB_", TBType.BE.name());// 单别
            head.setValue("CusCode_", cusCode);// 指派客户
            head.setValue("RecCode_", cusCode);// 客户代码
            // Salesperson defaults to the logged-in user and is replaced only when the customer
            // option is on and the customer has a non-empty sales code.
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());

            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));

            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!("".equals(code) || code == null)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            // Payment type comes from the customer record here, unlike appendHead2, which always
            // uses cash.
            int payType = cusInfo.getPayType_();
            head.setValue("WHCode_", whCode);// 仓别
            head.setValue("PayType_", payType);// 付款方式
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);// 税率
            head.setValue("ExRate_", 1);// 汇率
            head.setValue("CashAmount_", 0);// 已收金额
            head.setValue("Status_", 0);// 状态
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            // TBNo_ is assigned during append, so it is read back from the head only after a
            // successful append.
            if (!obj.append()) {
                String msg = Lang.as("失败原因：") + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
        }
    }

    /**
     * Head creation used while adding goods with no current draft; failures throw WorkingException
     * instead of redirecting, and the new number is stored in the form buffer for the page.
     */
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());// 全局唯一码
            head.setValue("TB_", TBType.BE.name());// 单别
            head.setValue("CusCode_", cusCode);// 指派客户
            head.setValue("RecCode_", cusCode);// 客户代码
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());

            // Always cash; the customer record is loaded only when sales come from the customer
            // info, so an unknown customer throws only in that case.
            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            head.setValue("WHCode_", whCode);// 仓别
            head.setValue("PayType_", payType);// 付款方式
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);// 税率
            head.setValue("ExRate_", 1);// 汇率
            head.setValue("CashAmount_", 0);// 已收金额
            head.setValue("Status_", 0);// 状态
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                throw new WorkingException(obj.getMessage());
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            buffModify.setValue("tbNo", tbNo);
            return tbNo;
        }
    }

    // 商品追加步骤1
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranCheckoutBE.selectProduct");
        // Reads the customer and warehouse that the owner page saved to Redis under the same
        // user-form key, so the picker filters by them.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"),
                "TB_", TBType.BE.name());
    }

    // 商品追加步骤2
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection does nothing and leaves the draft untouched.
        if (items.size() == 0)
            return;
        try (var obj = new TFrmTranBERecord(this)) {
            for (var item : items) {
                // A gift line from this cashier account is rejected unless coupon input is
                // allowed; the whole batch is refused, not just that item.
                if (item.isSpare() && "15202510".equals(this.getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read((ITBConfig) (Object) TBType.CashBE).getTbNo();
            // "BE0000" marks that no draft is active for the cashier, so a head is created first
            // and recorded as current with zero lines.
            if ("BE0000".equals(tbNo)) {
                tbNo = appendHead2(jspPage);
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                }
                shop.write((ITBConfig) (Object) TBType.CashBE, tbNo, 0);
            }
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
            // The draft's warehouse must still exist in the stock CW list, otherwise nothing is
            // added.
            if (!stockList.hasCWCode(this, headBE.getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            addPart(dsBE, items);
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // For a single item, the merged quantity of that part with the same gift flag is
            // returned to the page.
            if (items.size() == 1) {
                if
                (dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                    jspPage.put("Num", dsBE.getInt("Num_"));
                }
            }

            sh.setNum(dsBE.size());
            // The current draft number and its line count are written back so the cart badge
            // matches the saved lines.
            Application.getBean(this, ShoppingImpl.class).write((ITBConfig) (Object) TBType.CashBE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

}
