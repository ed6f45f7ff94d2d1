package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage searchABOutUP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("查询进货价格表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询进货单商品价格表"));

        // This page reads tbNo from its own buffer, separate from the one the modify page uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchABOutUP")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), "".equals(tbNo));

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
            boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
            boolean showBottomUP = report.getShowBottomUP() != UserPriceControlEnum.upHide;

            ServiceSign svr = StockServices.TAppTranAB.Search_ABOutUP.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序号"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");

            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");

            DoubleField col3 = new DoubleField(grid, Lang.as("进货价 "), "InUP_", 2);

            DoubleField col4 = new DoubleField(grid, Lang.as("本次进价 "), "OriUP_", 2);

            DoubleField col6 = new DoubleField(grid, Lang.as("出厂价 "), "OutUP_", 2);

            DoubleField col7 = new DoubleField(grid, Lang.as("批发价 "), "OutUP2_", 2);

            DoubleField col8 = new DoubleField(grid, Lang.as("零售价 "), "ListUP_", 2);

            StringField col9 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);

            // Hidden price columns get width 0 instead of being left out, so the phone layout
            // below can still reference them.
            if (!showInUP) {
                col3.setWidth(0);
                col4.setWidth(0);
            }

            if (!showBottomUP) {
                col6.setWidth(0);
            }

            if (!showWholesaleUP) {
                col7.setWidth(0);
            }

            if (!showOutUP) {
                col8.setWidth(0);
            }

            // Only the phone layout groups the columns into lines; other clients use the grid's
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }


    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        // Uses the modify page's buffer, so tbNo is the document currently open for editing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            // Users without coupon-input permission are sent back to the modify page with the
            // notice kept in the shared modify buffer.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());

            search.setAction("TFrmTranAB.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));

             ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsAB = svr1.dataOut();
            DataRow record = svr1.dataOut().head();
            search.setRecord(record);

            // The {03} coupon item must be available before the form is shown; if that call fails
            // the page only shows its message.
            ServiceSign svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
                    DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DoubleField fdAmount = new DoubleField(search, Lang.as("当前金额"), "TOriAmount_");
            fdAmount.setReadonly(true);

            StringField fdPreferential = new StringField(search, Lang.as("优惠减扣"), "preferentialAmount");

            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));
            String subject = fdSubject.getString();
            // Unparseable input turns into 0 and is then rejected like an explicit zero.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);

            String submit = getRequest().getParameter("opera");
            // Saving happens only when the form was posted with opera=append; any other request
            // just renders the form and shows any pending message.
            if ("append".equals(submit)) {
                if (amount == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的金额！"));
                    return jspPage;
                }

                if ("".equals(subject)) {
                    jspPage.setMessage(Lang.as("请填写优惠原因！"));
                    return jspPage;
                }

                // 记录优惠原因
                ServiceSign svr3 = PdmServices.TAppCoupon.append.callLocal(this,
                        DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                // The discount is stored as a one-unit line under the special code {03} with
                // negative prices, so it lowers the document total like any other line.
                dsAB.append();
                // Numbering the new line with its record position puts it after the existing
                // lines.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", Lang.as("减：优惠金额"));
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", Lang.as("元"));
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                dsAB.setValue("GoodUP_", -amount);
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                // UPControl_ -3 is the value this form gives the discount line; keep it matching
                // whatever the stock service expects for {03}.
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                // The line's warehouse is taken from the head's WHCode_.
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);
                // 计算
                SumRecord sum = new SumRecord(dsAB);
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
                ServiceSign svr4 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAB.modify");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is cleared once shown so it does not appear again on the next
                    // visit.
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // 预先缓存所有商品的价格数据
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered before any lookup so the price helper can fetch all
            // supplier prices for the document together instead of once per row.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 遍历更新每一行的数据
            double oriUP;
            // The iterator walks from the current record, so rewind first; the lookup loop above
            // can leave the cursor at the end and then no row would be repriced.
            dataOut.first();
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                oriUP = ds.getDouble("OriUP_");
                // Only lines not copied from a purchase order are repriced; lines with a PurNo_
                // keep their stored OriUP_, and the discount and amount below are still recomputed
                // from it.
                if ("".equals(ds.getString("PurNo_"))) {
                    // 跨币别
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // 按数量取外币报价
                        oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_")).get();
                        // 当外币报价不存在时，不更新价格
                        if (oriUP != 0) {
                            // 更新价格
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        // 更新最小包装单价
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // Fallback order is quantity-tiered quote, then base price, then the
                        // line's current OriUP_, so a part with no supplier price keeps its price.
                        oriUP = price.of(partCode)
                                .orGetCDPrice(ds.getDouble("Num_"))
                                .orGetBasePrice()
                                .orElse(ds.getDouble("OriUP_"));
                        // 更新本次进价
                        ds.setValue("OriUP_", oriUP);
                        // 更新进价
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // 更新最小包装单价
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                }
                // 计算折扣
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0) {
                    ds.setValue("Discount_", 1);
                } else {
                    // Ratio rounded to two decimals; for example OriUP_ 9 over GoodUP_ 12 stores
                    // 0.75.
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                }
                // 计算金额，扣除备品数量
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                // With the currency-rate menu the amount is rounded by the document currency's
                // rules; otherwise a fixed two decimals.
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(
                            this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                // 计算最小包装小计
                if (multiQuote) {
                    // A line with spare units gets a box subtotal of 0, and the loop skips to the
                    // next row.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                        continue;
                    }
                    if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(
                                this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // The whole document, head and all lines, is written back in one call; the message is
            // left in the buffer for the modify page to show after the redirect.
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("单价更新成功！"));
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Imports every item with negative stock into the open document and passes the service's
     * message, or a default one, to the modify page.
     */
    public IPage incNegative() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，进货单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

             ServiceSign svr = StockServices.TAppTranAB.incNegative.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String message = svr.dataOut().head().getString("Message_");
                message = "".equals(message) ? Lang.as("已全部导入所有库存为负的商品") : message;
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    // 重新导入负库存
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，进货单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            // 找到当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataRow record1 = svr1.dataOut().head();

            // 录入新的进货单并提交服务
            DataRow headIn2 = new DataRow();
            headIn2.setValue("WHCode_", record1.getString("WHCode_"));
            headIn2.setValue("RecCode_", record1.getString("RecCode_"));
            headIn2.setValue("SupCode_", record1.getString("SupCode_"));
            // The new document starts with zero totals, tax and status 0, dated today, and is not
            // a return.
            headIn2.setValue("PayType_", 1);

            // 启用汇率菜单时取供应商币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                String supCode = record1.getString("SupCode_");
                SupInfoEntity supInfo = EntityQuery.findOne(
                                this,
                                SupInfoEntity.class,
                                supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                headIn2.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            // The exchange rate is the currency's newest rate, or 1.0 when the currency has no
            // rate record.
            headIn2.setValue("ExRate_", EntityQuery.findOne(this,
                            CurrencyHeadEntity.class,
                            headIn2.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0)
            );

            headIn2.setValue("Tax_", 0);
            headIn2.setValue("TOriAmount_", 0);
	    headIn2.setValue("Status_", 0);
	    headIn2.setValue("TBDate_", new FastDate());
	    headIn2.setValue("IsReturn_", false);
	    headIn2.setValue("Final_", false);
	    ServiceSign svr2 = StockServices.TAppTranAB.append.callLocal(this, headIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            tbNo = svr2.dataOut().head().getString("TBNo_");

            // 跳转至incNegative方法
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }
        return new RedirectPage(this, "TFrmTranAB.incNegative");
    }

    /**
     * 订制进货单列表表格
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.setOwnerPage("TFrmTranAB");
        page.setAction("TFrmTranAB.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 订制表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.setOwnerPage("TFrmTranAB.modify");
        page.setAction("TFrmTranAB.setCustomGrid");
        page.call();
        return page;
    }

}
