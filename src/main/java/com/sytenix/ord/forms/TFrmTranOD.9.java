package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), TFrmTranOD.class.getSimpleName());
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            String cusCode = jspPage.getValue(buff, "code");

            String localWH = jspPage.getValue(buff, "localWH");
            // A blank warehouse from the buffer falls back to the company default warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 是否销售人员取自于客户资料
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // A missing customer gives null here, and the next line then throws a
            // NullPointerException.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);

            String cusName = entity.getShortName_();
            String salesCode = entity.getSalesCode_();

            // 获取部门代码
            ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.OD.name(), "TBName_", Lang.as("销售订单")));
            // Each failing service call stores its message in the search buffer and goes back to
            // the order list, before anything is saved.
            if (svr3.isFail()) {
                buffSearch.setValue("msg", svr3.message());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }
            String deptCode = svr3.dataOut().head().getString("DeptCode_");

            DataRow head = obj.dataSet.head();
            // 基础信息
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.OD.name());
            head.setValue("WHCode_", whCode);
            // 客户信息
            head.setValue("CusCode_", cusCode);
            head.setValue("CusName_", cusName);
            head.setValue("RecCode_", cusCode);
            head.setValue("RecName_", cusName);
            // 若从快速添加页面进入前端，则快递公司信息不为空，反之直接取电脑单上的
            String fastMail = jspPage.getValue(buff, "fastMail");
            if (Utils.isNotEmpty(fastMail)) {
                head.setValue("FastMail_", fastMail);
            }
            // freightWay为空时取客户资料中的运送方式
            String freightWay = jspPage.getValue(buff, "freightWay");
            if (Utils.isEmpty(freightWay)) {
                freightWay = entity.getFreightWay_();
            }
            head.setValue("FreightWay_", freightWay);
            String addressCode = jspPage.getValue(buff, "addressCode");
            if (Utils.isNotEmpty(addressCode)) {
                head.setValue("AddressCode_", addressCode);
            }
            String logistics = jspPage.getValue(buff, "logistics");
            if (Utils.isNotEmpty(logistics)) {
                head.setValue("Logistics_", logistics);
            }
            // 是否为购物车内单据
            String shpping = jspPage.getValue(buff, "shopping");
            if (Utils.isNotEmpty(shpping)) {
                buff.setValue("shopping", Boolean.valueOf(shpping));
            }
            // 佣金比例
            if ("214001".equals(this.getCorpNo())) {
                ServiceSign svr4 = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this, DataRow.of(
                        "CusCode_", cusCode));
                if (svr4.isFail()) {
                    buffSearch.setValue("msg", svr4.message());
                    return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
                }
                DataSet dataOut = svr4.dataOut();
                head.setValue("SalesScale_", dataOut.head().getDouble("SalesScale_"));
            }
            // 设定当前使用者为负责人
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", salesCode);
            } else {
                head.setValue("SalesCode_", this.getUserCode());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UserCode", head.getString("SalesCode_"));
            dataIn.append();
            dataIn.setValue("Code_", SpringBean.get(LatelyODCusInfo.class).getKey());
            dataIn.setValue("Value_", cusCode);
            // The customer is stored as this salesperson's most recent order customer before the
            // order is created, so a later failure still leaves the option saved.
            DataSet optionSvr = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
            if (optionSvr.isFail()) {
                buffSearch.setValue("msg", optionSvr.message());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }

            // 不含税
            head.setValue("PayType_", 1);
            head.setValue("Tax_", 0);

            // 单据状态
            head.setValue("Status_", 0);

            // 单据生成时间
            head.setValue("TBDate_", new FastDate());
            // 部门代码
            head.setValue("DeptCode_", deptCode);
            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The exchange rate is the currency's newest rate, or 1.0 when the currency has no
            // record.
            head.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));
            // 生产MO
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);

            // 181018 韵达快递-菜鸟
            if ("181018".equals(this.getCorpNo())) {
                head.setValue("Logistics_", Lang.as("韵达快递-菜鸟"));
            }

            // 如果是购物车的清单，则装载商品列表
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmPartCatalog.detail")) {

                    var dsOD = obj.dataSet;

                    // 取得购物车清单
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }

                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();

                    // 获取订单币别与默认币别
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();

                    // Prices are looked up under the shared customer code when the customer has
                    // one, and under its own code otherwise.
                    String searchCusCode = Utils.isEmpty(commonCusCode) ? cusCode : commonCusCode;
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, searchCusCode);
                    // 设定CCNo为空，则按当前日期抓取符合条件的只会出最新的一条
                    price.setCcNo("");
                    // All part codes are passed to prepare before the loop below calls price.of
                    // for each part, so every price lookup has been registered first.
                    shop.forEach(row -> {
                        price.prepare(shop.getString("PartCode_"));
                    });
                    // Every shop row is checked before any redirect, so all duplicate and
                    // missing-quote messages are collected and shown together rather than stopping
                    // at the first one.
                    for (shop.first(); shop.fetch(); ) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_"))) {
                            descSpec = descSpec + "," + shop.getString("Spec_");
                        }
                        // A shop row counts as a duplicate only when an order line has the same
                        // part code and the same free flag, where the flag is taken as true when
                        // SpareNum_ is above zero; so a part may appear once as a paid line and
                        // once as a spare line.
                        if (dsOD.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        } else {
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsOD.append();
                            dsOD.copyRecord(shop.current(), "GoodUP_,Desc_,Spec_,OriUP_,Unit_,Unit1_,Rate1_,UPControl_,Num_,SpareNum_,CWCode_,PartCode_".split(","));
                            dsOD.setValue("Remark_", shop.getString("Remark_"));
                            // The price falls back in order: customer quote for this quantity, the
                            // shared customer's quote, the last price, the base price, and finally
                            // the unit price copied from the cart row.
                            dsOD.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsOD.getDouble("OriUP_")));
                            dsOD.setValue("GoodUP_", productPrice.getGoodPrice());
                            // A zero on either side would make the ratio zero or divide by zero,
                            // so the discount is set to 1 instead. Example: OriUP_ 8 and GoodUP_
                            // 10 give a discount of 0.8.
                            if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0) {
                                dsOD.setValue("Discount_", 1);
                            } else {
                                dsOD.setValue("Discount_", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_"));
                            }
                            // In a non-default currency the price chain above is replaced by the
                            // quote in that currency alone, with no last-price or base-price
                            // fallback; with no such quote the line is reported and skipped.
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                // 非默认币别时取该币别下的报价单单价
                                double oriUP = productPrice
                                        .orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                if (oriUP == 0) {
                                    msg2.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, shop.getString("PartCode_"), cusCode, currency) + "\r\n");
                                    // The line has already been appended to dsOD, so a skipped row
                                    // remains in the data set; the msg2 check after the loop
                                    // redirects before obj.append saves it.
                                    continue;
                                }
                                dsOD.setValue("GoodUP_", oriUP);
                                dsOD.setValue("OriUP_", oriUP);
                                dsOD.setValue("Discount_", 1);
                            }
                            dsOD.setValue("CCNo_", productPrice.getCCNo());
                            dsOD.setValue("CCIt_", productPrice.getCCIt());
                            dsOD.setValue("MakeNum_", 0);
                            dsOD.setValue("InNum_", 0);
                            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));
                            dsOD.setValue("It_", dsOD.recNo());
                            dsOD.setValue("TBNo_", buff.getString("tbNo"));
                            dsOD.setValue("Final_", false);
                            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            if (shop.getBoolean("IsFree_")) {
                                dsOD.setValue("IsFree_", true);
                                dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            } else {
                                dsOD.setValue("IsFree_", false);
                            }
                            dsOD.setValue("CurStock_", shop.getDouble("Stock_"));
                            //此为默认三天后交货
                            dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A zero Rate1_ is forced to 1 so the Num1_ division below cannot
                            // divide by zero. Example: Num_ 12 with Rate1_ 6 gives Num1_ 2.
                            if (dsOD.getDouble("Rate1_") == 0) {
                                dsOD.setValue("Rate1_", 1);
                            }
                            dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));

                            // 如果是备品，售价直接为0
                            if (shop.getDouble("SpareNum_") > 0) {
                                dsOD.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // With the currency menu on, the amount is formatted for the
                                    // order currency; otherwise the raw product is stored.
                                    dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                } else {
                                    dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
                                }
                            }
                        }
                    }

                    // Duplicate messages take priority; currency messages are shown only when
                    // there are no duplicates.
                    if (!"".equals(msg.toString())) {
                        shopBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!"".equals(msg2.toString())) {
                        shopBuff.setValue("msg", msg2.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!obj.append()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }

                    // The shopping flag is cleared only after the order has been saved, so a
                    // failed save keeps the cart mode for the next attempt.
                    buff.setValue("shopping", false);
                    var svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                    if (!svr2.exec()) {
                        // A failed cart update shows the order object's message, not the
                        // service's, and the order has already been saved by then.
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else if (!obj.append()) {
                buffSearch.setValue("msg", obj.getMessage());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }
            // TBNo_ is read after append, which is where the saved order receives its number for
            // the edit page.
            var tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOD.selectProduct");
        // The customer and warehouse are read from the buffer keyed by the select page's owner
        // page, which other pages are expected to fill.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"),
                "CWCode_", buff.getString("cwCode"));
    }
}
