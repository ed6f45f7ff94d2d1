package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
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
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    @Autowired
    private UserList userList;

    // 读取默认会员卡后，新建零售单
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE"})) {
            // 读取会员
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBE");
            }

            DataSet dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);

            // 切换为默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);

            // 请求直接打开零售单
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("TFrmTranBE.appendHead?code=%s", cusCode));
        }
    }

    // 新建零售单并跳转至修改页
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE"}); TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");

            // 如果是空，则读取默认的仓别设定
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            // 使用顾客资料上的业务员
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            // 使用顾客资料上的付款方式
            int payType = cusInfo.getPayType_();
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);

            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                String msg = Lang.as("失败原因：") + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "TFrmTranBE");
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBE.modify?tbNo=%s", tbNo));
        }
    }

    // 新建一个零售单
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, ServiceExecuteException,
            WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE.modify"}); TFrmTranBERecord obj = new TFrmTranBERecord(
                        this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");

            // 如果是空，则读取默认的仓别设定
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                // 使用顾客资料上的业务员
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
                // 使用顾客资料上的付款方式
                payType = cusInfo.getPayType_();
            }

            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);

            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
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

    // 打开产品选择页
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBE.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, new String[] {getUserCode(), gather.getOwnerPage()}));
        return gather.exec(
                new Object[] {"CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"), "TB_", "BE"});
    }

    // 加入商品到零售单
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 判断是否有添加赠品项，如有需判断当前售货员权限
            for (ShopRecord item : items) {
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read(TBType.BE).getTbNo();

            // 如果零售单不存在，则新建一张零售单
            if ("BE0000".equals(tbNo)) {
                tbNo = this.appendHead2(jspPage);
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                }
                shop.write(TBType.BE, tbNo, 0);
            }
            // 打开零售单
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            // 判断仓别
            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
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
            if (items.size() == 1) {
                if (dsBE.locate("PartCode_;IsFree_", new Object[] {items.get(0).getPartCode(), items.get(0).isSpare()})) {
                    jspPage.put("Num", dsBE.getInt("Num_"));
                }
            }
            sh.setNum(dsBE.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.BE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    private void addPart(DataSet dsBE, List<ShopRecord> items) throws DataValidateException, PartNotFindException,
            CusNotFindException, WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        String[] sourceFields = new String[] {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = new String[] {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct vp = new TVirtualProduct();
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            // 读取商品资料
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of(new Object[] {"Code_", partCode, "CusCode_", cusCode, "CWCode_",
                            headBE.getString("WHCode_"), "TB_", "BE"}));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataOut = svr.dataOut();
            // 如果零售单明细中已有该商品（赠品标识相同），则更新数量
            if (dsBE.locate("PartCode_;IsFree_", new Object[] {partCode, isSpare})) {
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum")))
                    dsBE.setValue("Num_", num);
                else
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
            } else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // 取得VIP价格，将原价做为VIP会员价格
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                if (item.getOriup() > 0)
                    dsBE.setValue("OriUP_", item.getOriup());
                if (dsBE.getDouble("OriUP_") == 0 || dsBE.getDouble("GoodUP_") == 0)
                    dsBE.setValue("Discount_", 1);
                else
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                if (cwctrl)
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                else
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                dsBE.setValue("Final_", false);
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            // 处理备注
            if (!Utils.isEmpty(item.getRemark()))
                dsBE.setValue("Remark_", item.getRemark());
            if (dsBE.getBoolean("IsFree_"))
                dsBE.setValue("OriAmount_", 0);
            else
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            if (dsBE.getDouble("Rate1_") == 0)
                dsBE.setValue("Rate1_", 1);
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
            // 判断当前商品数量是否大于库存
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_") && !vp.IsVirtual(partCode)) {
                String msg = String.format(Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！"),
                        dataOut.getString("Desc_"), dataOut.getString("Spec_"), dsBE.getDouble("Num_"),
                        dataOut.getDouble("Stock_"));
                DataValidateException.stopRun(msg, true);
            }
        }
    }
}
