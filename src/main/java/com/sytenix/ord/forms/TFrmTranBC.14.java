package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.DoubleField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 将商品转至销售单中，赠品单独成行
    private void copySPtoBC(DataRow record, DataSet dsBC, String product, String currency, final String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwctrl, ProductPrice price)
            throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                .callLocal(this, DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_",
                        dsBC.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // Merge key is part code, free-goods flag and source order number: the same part from the
        // same order merges into one line only when its free status matches, so free goods always
        // get their own line.
        if (dsBC.locate("PartCode_;IsFree_;SPNo_",
                new Object[]{partCode, spareStatus, record.getString("TBNo_")})) {
            // Merging only adds quantity; price, discount and warehouse stay as on the existing
            // line.
            dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
            // A free line's spare quantity always tracks its full quantity; a paid line keeps
            // zero.
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
        } else {
            dsBC.append();
            dsBC.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_",
                    "Unit_",});
            dsBC.setValue("It_", dsBC.recNo());
            if (cwctrl)
                dsBC.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
            dsBC.setValue("SPNo_", record.getString("TBNo_"));
            dsBC.setValue("PartCode_", record.getString("PartCode_"));
            dsBC.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBC.setValue("Discount_", record.getDouble("Discount_"));
            dsBC.setValue("OriUP_", record.getDouble("OriUP_"));
            // Foreign currency under the order menu: the customer's quote in that currency
            // replaces the copied prices and resets the discount to 1.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = price.orGetCCPrice(currency, num).get();
                // A zero quote means no quote exists for this currency, so the add is rejected
                // instead of pricing the line at zero.
                if (oriUP == 0)
                    throw new WorkingException(String.format(
                            Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), record.getString("PartCode_"),
                            cusCode, currency)
                            + "<br/>");
                dsBC.setValue("GoodUP_", oriUP);
                dsBC.setValue("OriUP_", oriUP);
                dsBC.setValue("Discount_", 1);
            }
            dsBC.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBC.setValue("Num_", num);
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
            dsBC.setValue("Remark_", record.getString("Remark_"));
            // Amount_ takes the text of Unit1_ as it is stored on the source record.
            dsBC.setValue("Amount_", record.getString("Unit1_"));
            dsBC.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBC.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // With no second unit, the base unit doubles as the box unit at rate 1, which keeps the
        // box-count division below defined.
        if (!"".equals(record.getString("Unit1_"))) {
            dsBC.setValue("Unit1_", record.getString("Unit1_"));
            dsBC.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBC.setValue("Unit1_", record.getString("Unit_"));
            dsBC.setValue("Rate1_", 1);
        }
        // 重新计算待发箱数
        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
        // Free lines always carry zero amount whatever their unit price.
        if (dsBC.getBoolean("IsFree_")) {
            dsBC.setValue("OriAmount_", 0);
        } else {
            // Under the order menu the amount is rounded by the currency's own rules; otherwise
            // the raw product is stored.
            if (isOrderMenu)
                dsBC.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
            else
                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
        }
        dsBC.post();
    }

    /**
     * Maps null or empty text to "0".
     */
    private String ifNull(String field) {
        return (field == null || "".equals(field)) ? "0" : field;
    }

    public IPage exportBOM() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmBOM.batchExportBom");
    }

    /**
     * Reprices every line of the order held in the user's modify buffer from current quotes, then
     * saves it and redirects back to the modify page with a message.
     */
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            // 获取标准价格
            String cusCode = head.getString("CusCode_");
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            String commonCusCode = EntityQuery
                    .findOne(this, CusInfoEntity.class, cusCode)
                    .get()
                    .getCommonCusCode_();
            // A customer without a common customer code falls back to its own code for the
            // common-price lookups.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered first so the price lookups can be fetched together
            // before the loop reads them.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                // Price falls back in order: customer quote, common customer quote, last price,
                // base price, and finally the line's current price.
                double oriUP = productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice()
                        .orElse(ds.getDouble("OriUP_"));
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    // In a foreign currency the chain has no fallback; a zero result leaves the
                    // line's GoodUP_ and OriUP_ unchanged, yet the zero still feeds the discount
                    // and amount below.
                    oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    // Box price prefers a per-unit quote and otherwise derives from unit price
                    // times rate, e.g. 2.5 at rate 12 gives 30.
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));// 更新箱单价
                }
                // The discount is the ratio of price to standard price to two decimals, e.g. 8
                // over 10 gives 0.8; a zero on either side means 1, which also avoids dividing by
                // zero.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0)
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                else
                    ds.setValue("Discount_", 1);
                double spareNum = ds.getDouble("SpareNum_");

                double oriAmount;
                if (isOrderMenu)
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);// 更新商品金额
                else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                // Box amounts are kept only when multi-unit quoting is on, and any line with spare
                // quantity gets a box amount of zero.
                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));// 更新箱金额
                        } else {
                            ds.setValue("BoxOriAmount_",
                                    Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));// 更新箱金额
                        }
                    }
                }

            }

            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }

            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 销售单批次打折：按统一折扣重算非赠品的单价与金额
     */
    public IPage batchDiscount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("销售单批次打折"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setAction("TFrmTranBC.batchDiscount");
                search.setId("batch");

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty order number means the buffer lost the order being edited, so nothing
                // can be loaded.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售售单单号！"));
                    return jspPage;
                }
                DataSet dsBC = obj.open(tbNo);

                // 合计数量、金额
                double totalNum = 0;
                double totalAmount = 0;
                // Totals are taken before any discount and shown read-only for the page script to
                // compute the discounted total.
                while (dsBC.fetch()) {
                    totalNum += dsBC.getDouble("Num_");
                    totalAmount += dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_");
                }

                DoubleField fdNum = new DoubleField(search, Lang.as("数量合计"), "TNum_");
                search.current().setValue(fdNum.getField(), totalNum);
                fdNum.setReadonly(true);

                DoubleField fdAmount = new DoubleField(search, Lang.as("商品金额"), "totalAmount");
                search.current().setValue(fdAmount.getField(), totalAmount);
                fdAmount.setReadonly(true);

                DoubleField fdDiscount = new DoubleField(search, Lang.as("统一折扣"), "discount");
                fdDiscount.setAutofocus(true);
                fdDiscount.setPlaceholder(Lang.as("请输入正确的折数"));

                new DoubleField(search, Lang.as("折后金额"), "afterToriAmout");

                // 客制化js函数
                jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
                jspPage.addScriptCode((html) -> {
                    html.println("page_main('%s');", dsBC.head().getInt("Status_"));
                    html.println("compute();");
                    html.println("$('#%s').select();", fdDiscount.getField());
                });

                search.readAll();

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("备注：若商品不允许打折，统一打折将对该商品无效！"));

                // Without the opera parameter this is just the first display, so the form is
                // returned unsaved.
                String submit = getRequest().getParameter("opera");
                if (submit == null || "".equals(submit)) {
                    return jspPage;
                }

                double discount = fdDiscount.getDouble();
                // A zero discount would zero every price, so it is refused.
                if (discount == 0) {
                    jspPage.setMessage(Lang.as("统一折数不允许为零！"));
                    return jspPage;
                }

                // The cursor was left at the end by the totals loop and must be reset before the
                // second pass.
                dsBC.first();
                while (dsBC.fetch()) {
                    if (!dsBC.getBoolean("IsFree_")) {// 若不为赠品
                        // 标准单价为0时不打折
                        if (dsBC.getDouble("GoodUP_") == 0) {
                            continue;
                        }
                        dsBC.setValue("Discount_", discount);
                        // New price is standard price times discount, e.g. 10 at 0.85 gives 8.5;
                        // the amount here ignores spare quantity and is not rounded.
                        dsBC.setValue("OriUP_", dsBC.getDouble("GoodUP_") * discount);
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                    }
                }

                if (obj.modify()) {
                    jspPage.setMessage(Lang.as("修改成功！"));
                    return jspPage;
                }
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        page.setOwnerPage("TFrmTranBC");
        page.setAction("TFrmTranBC.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        page.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        page.setOwnerPage("TFrmTranBC.modify");
        page.setAction("TFrmTranBC.setCustomGrid");
        page.call();
        return page;
    }

    public IPage setSelectODToBCCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        page.addMenuPath("TFrmTranBC.selectODToBC", Lang.as("从销售订单"));
        page.setOwnerPage("TFrmTranBC.selectODToBC");
        page.setAction("TFrmTranBC.setSelectODToBCCustomGrid");
        page.call();
        return page;
    }

    /**
     * Renumbers the order's lines by description and spec, keeping lines with UPControl_ below
     * zero at the end in their original order.
     */
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            // 下载数据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            svr1.dataIn().head().setValue("SetSort", true);

            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataSet dataOut = svr1.dataOut();
            DataSet ds = new DataSet();

            // 提取 UPControl_ 小于0 的数据，排在最后
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    // Extracted lines are deleted so the sort below covers only the remaining
                    // lines.
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet(); // 重新排序数据集
            // 依品名及规格重新排序
            dataOut.setSort(new String[]{"Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // Line numbers restart from 1 in the new order, and the moved lines continue the
                // sequence after them.
                dataSort.setValue("It_", dataSort.recNo());// 序号重排
            }

            // 添加提取出的数据
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());// 序号重排
            }
            // The head is copied after the lines so the saved set keeps the order's header fields.
            dataSort.head().copyValues(dataOut.head()); // 复制表头

            // 更新
            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按品名规格重排序号成功！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }
}
