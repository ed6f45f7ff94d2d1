package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.IOException;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify"); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            for (ShopRecord item : items) {
                // Gift items are refused for this account unless the coupon-input option is on;
                // the whole batch is rejected before the order is opened.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
                    if (!allowBCCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }
            // 根据单号打开单据
            String tbNo = buff.getString("tbNo");
            DataSet dataOD = obj.open(tbNo);
            String cusCode = dataOD.head().getString("CusCode_");
            // 先获取仓库资料
            var svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The order's warehouse must be in the default warehouse list, or nothing is added.
            if (!svr2.dataOut().locate("CWCode_", dataOD.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            boolean custom = "184009".equals(getCorpNo()) || "184006".equals(getCorpNo()) || "131033".equals(getCorpNo()) || "204015".equals(getCorpNo());
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOD.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            boolean cusGrade = CusQuotationGrade.isOn(this);

            var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // Without a shared customer code, the customer's own code is used for shared-price
            // lookups.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            // 获取基础报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            price.setCcNo(dataOD.head().getString("CCNo_"));
            items.forEach(item -> {
                String partCode = item.getPartCode();
                // Only the part before the first backtick is a product code, so prices are
                // prepared under the bare code that price.of(partCode) looks up later.
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                }
                price.prepare(partCode);
            });
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                boolean isSelect = false;
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    double assNum = Double.parseDouble(str[1]);
                    // A code of the form "part`factor" or "part`factor`flag" carries a multiplier:
                    // quantity 3 with factor 2.5 gives 7.5, rounded to two decimals; the third
                    // segment, when present, sets the ship-with-order flag.
                    num = Utils.roundTo(num * assNum, -2);
                    isSelect = str.length == 3 ? Boolean.parseBoolean(str[2]) : false;
                }
                // 获取商品资料
                var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                if (data.getBoolean("BoxSales_")) {
                    // For box-sold products the incoming quantity counts boxes, so it is turned
                    // into units: 2 boxes at Rate1_ 12 gives 24.
                    num = num * rate1;
                }
                // An existing line only merges when code, gift status and an empty SPNo_ all
                // match, so a gift and a paid line of the same product stay separate rows.
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // With modifyNum true the incoming quantity replaces the line's quantity;
                    // otherwise it is added, so repeated adds accumulate.
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dataOD.setValue("Num_", num);
                    } else {
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    }
                    // Gift lines keep SpareNum_ equal to the whole quantity, and paid lines keep
                    // it at zero.
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                } else {
                    dataOD.append();
                    dataOD.copyRecord(data.current(), new String[]{
                            "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_"
                    });
                    ProductPrice productPrice = price.of(partCode);
                    if (enableQuoteControl) {
                        double oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                        // Under quote control a zero price means no quote in the order currency;
                        // the item is skipped and reported, except for the corporations listed in
                        // custom, which accept a zero price.
                        if (oriUP == 0 && !custom) {
                            msg.append(String.format(Lang.as("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"), data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency) + "<br/>");
                            // The row appended above is left in place; the collected message stops
                            // the save below, so it is never written.
                            continue;
                        }
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        //----取得解析后的价格----
                        double oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_")).orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_")).orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else {
                        //----取得解析后的价格----
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dataOD.getString("Unit1_")).orGetCommonCCPrice(num, dataOD.getString("Unit1_")).orElse(dataOD.getDouble("OriUP_") * dataOD.getDouble("Rate1_")));
                        dataOD.setValue("GoodUP_", productPrice.getGoodPrice());
                        // Price falls back in order: quote price, shared quote price, last price,
                        // base price, then the product's own OriUP_ copied above.
                        dataOD.setValue("OriUP_", productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(dataOD.getDouble("OriUP_")));

                        // A price supplied with the item only wins when customer grading is off
                        // and the order has no quotation number.
                        if (item.getOriup() > 0 && !cusGrade && Utils.isEmpty(dataOD.head().getString("CCNo_"))) {
                            dataOD.setValue("OriUP_", item.getOriup());
                        }
                    }
                    dataOD.setValue("CCNo_", productPrice.getCCNo());
                    dataOD.setValue("CCIt_", productPrice.getCCIt());
                    // 计算折扣
                    if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                        dataOD.setValue("Discount_", Utils.formatFloat("0.##", dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                    } else {
                        dataOD.setValue("Discount_", 1);
                    }
                    dataOD.setValue("Num_", num);
                    dataOD.setValue("SpareNum_", spareStatus ? num : 0);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // The line number follows the row's position in the dataset.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl) {
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    }
                    dataOD.setValue("Final_", false);
                    // IsFree_ follows SpareNum_, so a gift line with zero quantity is not marked
                    // free.
                    dataOD.setValue("IsFree_", dataOD.getDouble("SpareNum_") > 0 ? true : false);
                    // The default ship date is three days after the order date.
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                }
                if (!Utils.isEmpty(item.getRemark())) {
                    dataOD.setValue("Remark_", item.getRemark());
                }
                if (isSelect) {
                    String remark = dataOD.current().hasValue("Remark_") ? String.join(",", dataOD.getString("Remark_"), Lang.as("随单发货")) : Lang.as("随单发货");
                    dataOD.setValue("Remark_", remark);
                }
                // A zero conversion rate is forced to 1 so the box count below never divides by
                // zero.
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                // 更新箱数
                dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                // Free lines carry no amount and skip the amount calculation.
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                    continue;
                }
                // With the currency menu on, amounts are formatted for the order currency;
                // otherwise the unit amount is kept unformatted, while box amounts are always
                // formatted.
                if(isOrderMenu){
                    dataOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_")));
                    if(salesSlip){
                        dataOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }else{
                    dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    if(salesSlip){
                        dataOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }
            }
            // Any quote-control failure aborts the whole batch before saving, so the order is
            // never partly updated.
            if(!"".equals(msg.toString())){
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // 单笔商品有需要处理的数据
            if (items.size() == 1 && dataOD.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.put("Num", dataOD.getInt("Num_"));
            }
            sh.addMessage(String.format(Lang.as("已成功添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dataOD.size());

            // 記錄購物車
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            // The cart records the number of lines on the order, not the number of items added.
            shopping.write(TBType.OD, tbNo, dataOD.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
    
    /**
     * First step of building an order from supplier data: the supplier picker is told to return to
     * abToOdStep2, and the customer and warehouse are kept for later steps.
     */
    public IPage abToOdStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.ABDetailAppendBody")) {
            buff1.setValue("selectTarget", "TFrmTranOD.abToOdStep2");
            buff1.setValue("proirPage", "TFrmTranOD.modify");
            buff1.setValue("selectTitle", Lang.as("选择供应商"));
            
            buff2.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff2.setValue("cwCode", getRequest().getParameter("cwCode"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }
    
    /**
     * Stores the chosen supplier's code, and its short name when found, for the selection page; a
     * failed lookup throws so nothing is stored.
     */
    public IPage abToOdStep2() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            // 选择到要配货的供应商
            String supCode = getRequest().getParameter("code");
            // 查找供应商资料
            var svr = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", supCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            var ds = svr.dataOut();
            if (!ds.eof()) {
                buff.setValue("supName", ds.getString("ShortName_"));
            }
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranOD.selectABToOD");
    }
    
}
