package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.IMenuBar;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Scope("prototype")
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage appendBodyByOD() throws IOException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        // The order number, customer code and slip number used below are read from this per-user
        // buffer, which is filled when the add dialog is opened.
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.appendODToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
                String ordNo = jspPage.getValue(buff, "ordNo");
                String cusCode = jspPage.getValue(buff, "cusCode");

                // 点击的商品个数：个数为零给提示并返回
                String[] products = this.getRequest().getParameterValues("products");
                // When nothing is selected the reply is a JSON message rather than a page, like
                // every other exit of this method.
                if (products == null || products.length == 0) {
                    map.put("msg", Lang.as("请选择销售订单记录，再执行加入操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                StringBuilder msg = new StringBuilder();
                // 取出选中商品的销售订单的明细档
                DataRow headIn = new DataRow();
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                // 查询可转入销售单的销售订单明细
                ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                // When the search fails, nothing has been added to the slip yet, so it can return
                // at once.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                // 取出销售订单数据
                DataSet dsOD = svr.dataOut();
                DataSet dsBC = obj.dataSet;
                String currency = dsOD.getString("Currency_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                double tAmount = 0;
                // 销售单是否有启用多单位报价
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                for (String item : products) {
                    String tbNo = item.split("`")[0];
                    // Each product entry is split on backticks as order number, line number and
                    // quantity; an entry with fewer than three parts throws before the length
                    // check below is reached.
                    String it = item.split("`")[1];
                    if (item.split("`").length >= 1) {
                        double num = Utils.strToDoubleDef(item.split("`")[2], 0);
                        // The line must be among the rows the search service returned for the
                        // buffered order and customer filters; otherwise it is reported and
                        // skipped, and the other selections still go through.
                        if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                            msg.append(String.format(Lang.as("销售订单%s单序%s不存在。"), tbNo, it)).append("<br/>");
                            continue;
                        }
                        // 检查RD表是不是已存在相同的商品
                        if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                                dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                            String descSpec = dsOD.getString("Desc_"); // 商品名称、规格
                            if (!"".equals(dsOD.getString("Spec_"))) {
                                descSpec += "," + dsOD.getString("Spec_");
                            }
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec)).append("<br/>");
                            continue;
                        }
                        // 写入销售单明细
                        dsBC.append();
                        dsBC.copyRecord(dsOD.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_",
                                "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                                "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});
                        if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) { // 这两家公司不带入明细备注
                            dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                        }
                        dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));
                        // 得出折扣
                        if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                            dsBC.setValue("Discount_", 1);
                        } else {
                            dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                        }
                        // 如果转货数量不为0且大于等于未完数，只转未完数
                        if (num == 0 || num < dsOD.getDouble("WaitNum"))
                            dsBC.setValue("Num_", num);
                        else
                            dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                        dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                        dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                        dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                        dsBC.setValue("MakeNum_", 0);
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // The line number is the row's position in the detail set, so it is only
                        // valid while rows are appended in order.
                        dsBC.setValue("It_", dsBC.recNo());
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (dsOD.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            // For free-gift lines the gift quantity mirrors the quantity just
                            // stored in Num_, so Num_ must be set before this step.
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }
                        dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // Rate1_ is forced to at least 1 before Num1_ is derived from it, so the
                        // division can never be by zero; for example, Num_ 24 with Rate1_ 12 gives
                        // Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                        // 处理销售金额
                        if (dsOD.getDouble("SpareNum_") > 0) { // 赠品
                            dsBC.setValue("OriAmount_", 0);
                            dsBC.setValue("BoxOriAmount_", 0);
                        } else {
                            // 此客户只有部分转单时，才重新计算金额，全部转单则与原单一致
                            boolean isCorpNo_ = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || dsOD.getDouble("OrdNum_") != num;
                            // 处理商品多单别报价金额
                            if (isOrderMenu) {
                                // With the currency-rate menu on, amounts are rounded by the order
                                // currency's rules; otherwise OriAmount_ is rounded to two
                                // decimals and BoxOriAmount_ is left unrounded.
                                if (isCorpNo_) {
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                }
                            } else {
                                if (isCorpNo_) {
                                    dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                }
                            }
                        }
                        // The running total covers only lines actually added, and gift lines add
                        // zero; it is used in the coupon remark further down.
                        tAmount += dsBC.getDouble("OriAmount_");
                    }
                }
                // 转入主档销售订单号
                String tbNo_OD = dsOD.getString("TBNo_");
                // When no order row is available the header setup is skipped entirely, and only
                // the detail rows are saved.
                if (!"".equals(tbNo_OD)) {
                    svr = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    // 接收销售订单单头数据
                    DataSet ds = svr.dataOut();
                    dsBC.head().copyValues(ds.head(), new String[]{
                            "SalesCode_", "PayType_", "RecCode_", "FreightWay_", "WHCode_", "Logistics_",
                            "FastMail_", "RecName_", "FastName_", "Remark_", "ManageNo_", "SalesName_",
                            "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_", "Contact_",
                            "TaxRate_", "RDCode_", "OrderNo_"});
                    // These two companies do not copy the payment fields; instead those amounts
                    // are written into the remark below.
                    if (!"181013".equals(getCorpNo()) && !"201002".equals(getCorpNo())) {
                        dsBC.head().copyValues(ds.head(), new String[]{
                                "CashAmount_", "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"});
                    }
                    // 特殊处理，收款金额写入备注
                    if ("181013".equals(getCorpNo()) || "201002".equals(getCorpNo())) {
                        // This happens only when Process_ is 0, and each amount is appended only
                        // when it is non-zero.
                        if (ds.head().getInt("Process_") == 0) {
                            // 如果'收款状态'等于0，转换到销售单的时候，把金额写入备注
                            String remark = dsBC.head().getString("Remark_");
                            if (ds.head().getDouble("CashAmount_") != 0)
                                remark += String.format(Lang.as("，现金付款 %s 元"), ds.head().getDouble("CashAmount_"));
                            if (ds.head().getDouble("BankAmount_") != 0)
                                remark += String.format(Lang.as("，%s 支付 %s 元"), ds.head().getString("BankName_"),
                                        ds.head().getDouble("BankAmount_"));
                            if (ds.head().getDouble("FastAmount_") != 0) {
                                // The courier's short name is looked up from customer info,
                                // falling back to the raw FastCorpNo_ when no name is found.
                                var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                                remark += String.format(Lang.as("，%s 代收 %s 元"),
                                        cl.getOrDefault(CusInfoEntity::getShortName_,
                                                ds.head().getString("FastCorpNo_")),
                                        ds.head().getDouble("FastAmount_"));
                            }
                            dsBC.head().setValue("Remark_", remark);
                        }
                    }
                    // 212017 特殊处理，优惠券追踪
                    if ("212017".equals(getCorpNo())) {
                        String remark = dsBC.head().getString("Remark_");
                        StringBuilder str = new StringBuilder();
                        double endAmount = ds.head().getDouble("EndAmount_");
                        double couponAmount = ds.head().getDouble("CouponAmount_");
                        double useAmount = ds.head().getDouble("UseCoupon_");
                        str.append(Lang.as("前期余款：")).append(endAmount).append("，");
                        str.append(Lang.as("前期优惠券：")).append((couponAmount + useAmount)).append("，");
                        str.append(Lang.as("减此次发货：")).append(tAmount).append("，");
                        // The remaining balance subtracts only the amount of this shipment from
                        // the earlier balance; for example, 1000 minus 300 leaves 700.
                        str.append(Lang.as("剩余货款：")).append(endAmount - tAmount).append("，");
                        str.append(Lang.as("剩余优惠券：")).append(couponAmount);
                        dsBC.head().setValue("Remark_", remark + "；" + str.toString());
                    }
                    // 设置单头其余栏位
                    dsBC.head().setValue("ID_", Utils.newGuid());
                    dsBC.head().setValue("CusCode_", cusCode);
                    dsBC.head().setValue("TB_", TBType.BC.name());
                    dsBC.head().setValue("TBDate_", new FastDate());
                    dsBC.head().setValue("Status_", 0);
                    dsBC.head().setValue("DeptCode_", "10050008");
                    dsBC.head().setValue("DeptName_", "10050008");
                    dsBC.head().setValue("TOriAmount_", 0);
                    if (isOrderMenu) {
                        dsBC.head().setValue("Currency_", ds.head().getString("Currency_"));
                    } else {
                        dsBC.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }
                    // The exchange rate comes from the header's currency, which is why the
                    // currency must be set first; it falls back to 1.0 when the currency has no
                    // record.
                    dsBC.head().setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            dsBC.head().getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0d));
                    dsBC.head().setValue("Tax_", 0);
                    dsBC.head().setValue("CorpNo_", getCorpNo());
                    dsBC.head().setValue("Final_", false);
                    dsBC.head().setValue("ODToBC", true);
                    // This override runs after ManageNo_ was copied from the order header, so it
                    // replaces that value.
                    if ("174012".equals(getCorpNo()))  // 特殊处理，管理编号取销售订单号
                        dsBC.head().setValue("ManageNo_", tbNo_OD);
                }
                // The slip number is stored in the modify buffer even when some lines were
                // rejected, so the editing form can still open the saved slip.
                if (obj.append()) { // 保存明细档
                    String tbNo_BC = dsBC.head().getString("TBNo_");
                    buffBC.setValue("tbNo", tbNo_BC);
                    // When some selections were skipped, only those messages are returned, and the
                    // cart count and menu refresh are not sent.
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    map.put("msg", Lang.as("添加成功!"));
                    buffBC.setValue("msg", Lang.as("销售订单成功转成销售单")); // 记录缓存信息
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    impl.write(TBType.BC, tbNo_BC, dsBC.size());
                    // This overwrites the earlier success message with one that also carries a
                    // script to open the slip editor.
                    map.put("msg", Lang.as("添加成功") + " <script>callForm('TFrmTranBC.modify');</script>");
                    map.put("num", dsBC.size());
                    IMenuBar form = Application.getBean(this, IMenuBar.class);
                    map.put("menu", form.buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                } else { // 保存失败返回错误
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
            }
        }
        return null;
    }

}
