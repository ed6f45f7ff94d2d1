package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;
import java.io.IOException;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            for (ShopRecord item : items) {
                // 该收银员帐号须有临时优惠权限才能勾选赠品
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (allowCouponInput == false) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            String tbNo = jspPage.getValue(buff, "tbNo");
            // 找出出货仓别
            DataSet dsBC = obj.open(tbNo);
            String cusCode = dsBC.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            DataSet dsWHList = svr2.dataOut();
            // The document's warehouse must be one of the default part warehouses returned by the
            // stock service, or nothing is added.
            if (!dsWHList.locate("CWCode_", dsBC.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            StringBuilder msg = new StringBuilder();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBC.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);
            boolean cusGrade = CusQuotationGrade.isOn(this);
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            // 判断当前客户是否启用报价管控
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // Without a common customer the customer's own code is used for the shared quotes.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // All parts are registered first so the price lookup can load them together before the
            // loop.
            items.forEach(item -> price.prepare(item.getPartCode()));
            // The commission ratio is read once per call and stamped on every new line; a failed
            // lookup throws.
            double salesScale = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                    DataRow.of("CusCode_", cusCode)).getHeadOutElseThrow().getDouble("SalesScale_");

            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", dsBC.head().getString("WHCode_"), "TB_",
                                "BC"));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // 換算包裝數量
                double rate1 = data.getDouble("Rate1_");
                // For box-sold items the cart quantity is in boxes, so it is scaled to base units;
                // e.g. 2 boxes with Rate1_ 12 become Num_ 24.
                if (data.getBoolean("BoxSales_"))
                    num = num * rate1;
                boolean spareStatus = item.isSpare();
                // 检索是否已经有指定的记录
                if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // 判断是否为覆盖模式
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dsBC.setValue("Num_", num);
                    } else { // 否则就是累加模式
                        dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
                    }
                    // On a gift line the gifted quantity always equals the whole line quantity; on
                    // a normal line it is reset to 0.
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                } else {
                    // 找不到合适的记录，建新记录
                    dsBC.append();
                    // A new row starts from the product's own fields; OriUP_ copied here is the
                    // fallback price when no quote or last/base price is found in the
                    // default-currency branch.
                    dsBC.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                            "UPControl_", "InNum_");
                    ProductPrice productPrice = price.of(partCode);
                    // 受报价管控
                    if (enableQuoteControl) {
                        double oriUP = productPrice
                                .orGetCCPrice(currency, num)
                                // 取全局报价单
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        // A missing quote does not stop the loop; the item is skipped and its
                        // message collected, and the whole save is refused further down once any
                        // message exists.
                        if (oriUP == 0 && !"171015".equals(getCorpNo())) {
                            msg.append(String
                                    .format(Lang
                                            .as("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                                            data.getString("Desc_") + "," + data.getString("Spec_"), partCode,
                                            currency)
                                    + "<br/>");
                            continue;
                        }
                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        // The box price falls back to unit price times Rate1_, e.g. 5.00 per piece
                        // with 12 per box gives 60.00.
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        // 交易币别不同于默认币别，则必须检索报价单
                        double oriUP = productPrice
                                .orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else {
                        // BoxOriUP_ is set before OriUP_ is overwritten, so its fallback uses the
                        // product's copied OriUP_, not the quoted one.
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(num, dsBC.getString("Unit1_"))
                                // 取全局报价单
                                .orGetCommonCCPrice(num, dsBC.getString("Unit1_"))
                                .orElse(dsBC.getDouble("OriUP_") * dsBC.getDouble("Rate1_")));
                        dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                        dsBC.setValue("OriUP_", productPrice
                            .orGetCCPrice(num)
                            .orGetCommonCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(dsBC.getDouble("OriUP_")));

                        // A price typed in the cart overrides the looked-up price, except when
                        // customer quotation grades are on.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsBC.setValue("OriUP_", item.getOriup());
                        }
                    }
                    // Discount_ is the ratio of sale price to list price, e.g. 8 over 10 gives
                    // 0.8; when either price is 0 it is set to 1 to avoid dividing by zero.
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0)
                        dsBC.setValue("Discount_", 1);
                    else
                        dsBC.setValue("Discount_",
                                Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    dsBC.setValue("Num_", num); // 購買數量
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0); // 贈送數量
                    dsBC.setValue("MakeNum_", 0); // 生產數量
                    dsBC.setValue("InNum_", 0); // 進貨數量
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // It_ takes the position just appended, so it is the line's sequence number
                    // within the document.
                    dsBC.setValue("It_", dsBC.recNo()); // 交易序號
                    dsBC.setValue("TBNo_", tbNo);
                    dsBC.setValue("PartCode_", partCode); // 商品代號
                    if (cwctrl) {
                        dsBC.setValue("CWCode_", data.getString("CWCode_")); // 出貨倉別
                    } else {
                        dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
                    }
                    dsBC.setValue("Final_", false); // 尚未結單
                    // The gift flag follows the gifted quantity, so a gift line with quantity 0 is
                    // stored as not free.
                    dsBC.setValue("IsFree_", dsBC.getDouble("SpareNum_") > 0); // 是否為贈品
                    dsBC.setValue("CurStock_", data.getDouble("Stock_"));
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    dsBC.setValue("SalesScale_", salesScale);
                }
                if (!Utils.isEmpty(item.getRemark())) {
                    dsBC.setValue("Remark_", item.getRemark());
                }
                // A Rate1_ of 0 is forced to 1 so Num1_ below never divides by zero; this runs for
                // merged rows too.
                if (dsBC.getDouble("Rate1_") == 0) {
                    dsBC.setValue("Rate1_", 1);
                }
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                // Gift lines always carry a zero amount whatever their price.
                if (dsBC.getBoolean("IsFree_"))
                    dsBC.setValue("OriAmount_", 0);
                else {
                    if (isOrderMenu) {
                        // 按交易币别格式化金额
                        dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_")));
                        }
                    } else {
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_"));
                        }
                    }
                }
            }
            // 若有信息，则显示至客户端
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            } else {
                // With a single item, the resulting line quantity is sent back so the page can
                // show the running total.
                if (items.size() == 1 && dsBC.locate("PartCode_;IsFree_", items.get(0).getPartCode(),
                        items.get(0).isSpare())) {
                    jspPage.put("Num", dsBC.getInt("Num_"));
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // 总明细行数
                sh.setNum(dsBC.size());

                // 更新购物车单据
                ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                // The cart record for this document is refreshed with the new line count.
                shoppingImpl.write(TBType.BC, tbNo, dsBC.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 删除BC单据的分录
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            DataSet dsBC;
            String tbNo = jspPage.getValue(buff, "tbNo");
            dsBC = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");

            // Deleted sequence numbers are collected as ",1,3" and the leading comma is cut,
            // giving "1,3" in deleteIts.
            String deleteIts = null;
            if (its != null) {
                for (String it : its) {
                    // Sequence numbers that no longer exist are ignored.
                    if (dsBC.locate("It_", it)) {
                        dsBC.delete();
                        deleteIts = (deleteIts == null ? "" : deleteIts) + "," + it;
                    }
                }
            }
            // 处理删除
            if (deleteIts != null) {
                dsBC.head().setValue("deleteIts", deleteIts.substring(1));
            }

            // OEM_214021 定制版：明细为空时清空管理编号，并设置最大明细行数
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // Reached end after deletes means no lines remain.
                if (dsBC.eof()) {
                    dsBC.head().setValue("ManageNo_", "");
                }
                dsBC.head().setValue("MaxBodySize_", 1500);
            }

            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result is flagged true even when saving fails; the message is what tells the two
            // apart.
            rm.setResult(true);

            getResponse().getWriter().print(rm);
        }
        // The response is written directly, so no page is returned.
        return null;
    }

}
