package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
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
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank warehouse falls back to the company's default warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 开始填写资料
            CusInfoEntity entity = EntityQuery
                    .findOne(this, CusInfoEntity.class, cusCode)
                    .orElse(null);

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BC.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("DeptCode_", "10050008");
            head.setValue("DeptName_", "10050008");
            // The salesperson comes from the customer record when this option is on, and from the
            // logged-in user otherwise.
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            if (salesValueByCusInfo) {
                // 根据客户档案上面的业务员设置
                head.setValue("SalesCode_", entity.getSalesCode_());
            } else {
                // 取登入用户
                head.setValue("SalesCode_", getUserCode());
            }
            head.setValue("SellsName_", this.getSession().getUserName());
            head.setValue("PayType_", 1);

            // 检查是否开启了FrmCurrencyRate菜单
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // If the currency has no record, the exchange rate falls back to 1.0.
            head.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));

            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CashAmount_", 0);
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_());
            //送货信息补充 freightWay_ fastMail_ addressCode_ Address_ contact_ tel_
            String fastMail = jspPage.getValue(buff, "fastMail");
            if (Utils.isNotEmpty(fastMail)) {
                head.setValue("FastMail_", fastMail);
            }
            String freightWay = jspPage.getValue(buff, "freightWay");
            // If no freight way was submitted, the customer's default freight way is used.
            if (Utils.isEmpty(freightWay)) {
                freightWay = entity.getFreightWay_();
            }
            head.setValue("FreightWay_", freightWay);
            String addressCode = jspPage.getValue(buff, "addressCode");
            // An address code fills in the address, contact and phone only when a matching entry
            // exists in the customer's receiving list in Mongo. If there is no match, only the
            // code is stored.
            if (Utils.isNotEmpty(addressCode)) {
                head.setValue("AddressCode_", addressCode);
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();
                DataSet dataSet = new DataSet();
                // Customers with no Mongo document or no receiving_ list leave the data set empty,
                // so the locate below finds nothing.
                if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                if (dataSet.locate("code_", addressCode)) {
                    head.setValue("Address_", dataSet.getString("address_"));
                    head.setValue("Contact_", dataSet.getString("contact_"));
                    head.setValue("Tel_", dataSet.getString("mobile_"));
                }
            }
            String logistics = jspPage.getValue(buff, "logistics");
            if (Utils.isNotEmpty(logistics)) {
                head.setValue("Logistics_", logistics);
            }
            String shpping = jspPage.getValue(buff, "shopping");
            // The shopping flag is stored in the buffer, so it persists across requests until it
            // is cleared after a successful import.
            if (Utils.isNotEmpty(shpping)) {
                buff.setValue("shopping", Boolean.valueOf(shpping));
            }

            // In shopping mode, the detail lines come from the catalog cart, and any failure
            // redirects back to the catalog detail page. Without shopping mode, only the head is
            // saved, and failures return to the order list.
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCatalog.detail")) {
                    DataSet dsBC = obj.dataSet;
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    String commonCusCode = EntityQuery
                        .findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    // If the customer has no common customer code, the customer itself acts as the
                    // common customer for price lookups.
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every part code is registered with the price lookup before the loop starts,
                    // so the loop only reads prices that are already prepared.
                    shop.forEach(row -> price.prepare(row.getString("PartCode_")));
                    while (shop.fetch()) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_"))) {
                            descSpec += "," + shop.getString("Spec_");
                        }
                        // A line is a duplicate only when both the part code and the free flag
                        // match, so the same part can be added once as a paid line and once as a
                        // free line. A shopping-cart row counts as free when its SpareNum_ is
                        // above zero.
                        if (dsBC.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                            continue;
                        }
                        ProductPrice productPrice = price.of(shop.getString("PartCode_"));

                        dsBC.append();
                        dsBC.copyRecord(shop.current(),
                                new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                                        "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_"});
                        dsBC.setValue("Remark_", shop.getString("Remark_"));
                        // Price fallback order: the customer's quantity-based price, then the
                        // common customer's quantity-based price, then the last price, then the
                        // base price. If none of these exists, the OriUP_ copied from the cart row
                        // is kept.
                        dsBC.setValue("OriUP_", productPrice.orGetCCPrice(dsBC.getDouble("Num_"))
                                .orGetCommonCCPrice(dsBC.getDouble("Num_"))
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsBC.getDouble("OriUP_")));
                        dsBC.setValue("GoodUP_", productPrice.getGoodPrice()); // 参考价格设置为商品的建议价格
                        // Discount_ is the sale price over the suggested price, for example OriUP_
                        // 80 / GoodUP_ 100 = 0.8. If either price is zero, the discount falls back
                        // to 1 so nothing is divided by zero.
                        if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0) {
                            dsBC.setValue("Discount_", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"));
                        } else {
                            dsBC.setValue("Discount_", 1);
                        }

                        // For a foreign currency, only that currency's quantity price for this
                        // customer or the common customer is used. It replaces both prices and
                        // resets the discount to 1.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = productPrice.orGetCCPrice(currency, shop.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                    .get();

                            // A zero price means there is no quote in that currency. The message
                            // is collected here, and the whole save is aborted after the loop.
                            if (oriUP == 0) {
                                msg2.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, shop.getString("PartCode_"), cusCode, currency) + "\r\n");
                                continue;
                            } else {
                                dsBC.setValue("GoodUP_", oriUP);
                                dsBC.setValue("OriUP_", oriUP);
                                dsBC.setValue("Discount_", 1);
                            }
                        }
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // Line numbers follow the record position in the detail data set.
                        dsBC.setValue("It_", dsBC.recNo());
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (shop.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            // On a free line, the whole quantity is recorded as spare quantity.
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }
                        dsBC.setValue("CurStock_", shop.getDouble("Stock"));
                        // The default delivery date is three days from now.
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // A zero conversion rate is treated as 1 so the division below cannot
                        // fail. For example, Num_ 12 with Rate1_ 6 gives Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0.0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        // Free lines carry no amount.
                        if (shop.getDouble("SpareNum_") > 0) {
                            dsBC.setValue("OriAmount_", 0);
                        } else {
                            if (isOrderMenu) {
                                // With the currency menu on, the amount is formatted for the order
                                // currency. Otherwise the raw product of price and quantity is
                                // stored.
                                dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            } else {
                                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                            }
                        }
                    }
                    // Any duplicate reported above stops the save before obj.append(), so no part
                    // of the cart is written. The messages are shown on the catalog page.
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

                    // The shopping flag is cleared once the order is appended, so a later
                    // appendHead call will not import the cart a second time.
                    buff.setValue("shopping", false);
                    LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                    if (!svr2.exec()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else {
                // Only the head is appended here, with no detail lines.
                if (!obj.append()) {
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }

            // The new order is opened for editing by its document number.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException, WorkingException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBC.selectProduct");
        // The customer and warehouse are read from the buffer of the page that owns this selector.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // An empty customer code sends the user back to the order list with a message instead of
        // opening the selector.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
                buffS.setValue("msg", Lang.as("客户代码为空，请您重新进入单据进行商品添加"));
                return new RedirectPage(this, "TFrmTranBC");
            }
        }

        BatchCache<CusInfoEntity> cuslit = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cuslit.get(cusCode)
                .orElseThrow(() -> new WorkingException(Lang.as("客户代码不允许为空")))
                .getOutUPLevel_();
        // When the customer's price level maps to hidden prices for this user, the selector shows
        // no prices.
        if (new ReportOptions(this).getUpControl(outUPLevel) == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }

        // The selector is filtered by customer, warehouse and document type BC.
        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"), "TB_", "BC");
    }
}
