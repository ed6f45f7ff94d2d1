package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    /*
     * 选择在线订货单
     */
    public IPage selectOEToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从在线订货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD")) {

                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });

                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code must already be in this page's buffer. Without it the online
                // order list cannot be filtered, so the user is sent back to the main order page.
                if (Utils.isEmpty(cusCode)) {
                    // The message goes into the main page's buffer because that page shows it
                    // after the redirect.
                    buffS.setValue("msg", Lang.as("缓存失效，请重新进入进入此单据页面"));
                    return new RedirectPage(this, "TFrmTranOD");
                }

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectOEToOD").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_selectOEToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
                search.addBlock(formStyle.getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The default range is the current month. It is set before readAll so request or
                // buffered values can override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The customer code is set after copying the search fields, so the list is always
                // limited to the sales order's customer.
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = TradeServices.TAppTranOE.searchToOD.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("订货单号"), "TBNo_", 6);
                col1.setShortName("");
                col1.createUrl((record, url) -> url
                        .setSite("TFrmTranOE.modify").putParam("tbNo", record.getString("TBNo_"))
                );
                DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", getClass().getSimpleName() + ".selectOEToOD");
                });
                DoubleField col4 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((record, url) -> {
                    // The chosen online order number is passed as tbNo. getOEDetail stores it in
                    // the shared select buffer, and appendOE reads it from there.
                    url.setSite("TFrmTranOD.getOEDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // The multi-line layout is built only for phone clients.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("查询在线订货单"));

                String msg = jspPage.getValue(buff, "msg");
                // A pending message is shown once and then cleared, so it does not reappear on the
                // next visit.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /*
     * 获取在线订货单明细
     */
    public IPage getOEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectOEToOD", Lang.as("从在线订货单"));
        header.setPageTitle(Lang.as("订货单明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("加入"), "TFrmTranOD.appendOE");
        // This page shares the select page's buffer, so tbNo from the link stays available to
        // appendOE.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number sends the user back to the list, where the message is
            // displayed.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranOD.selectOEToOD");
            }

            ServiceSign svr = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在线订货单明细"));

            // 添加数据合计
            SumRecord sum = new SumRecord(dataOut);
            // The totals cover all lines of the online order, including gift lines.
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
            // 数据表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            BooleanField col7 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            // Only gift lines show text. Other lines leave the cell blank.
            col7.createText((record, html) -> {
                if (record.getBoolean("IsFree_")) {
                    html.print(Lang.as("是"));
                }
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            // A message left by a failed appendOE is shown here once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /*
     * 添加此在线订单至当前销售单
     */
    public IPage appendOE() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            // 获取缓存中的销售订单单号
            String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
            // The sales order number comes from the modify page's buffer. If the user never opened
            // an order there, the import is refused.
            if ("".equals(tbNo_OD)) {
                buffSelect.setValue("msg", Lang.as("销售订单单号不允许为空！"));
                // Errors are written to the select buffer, which getOEDetail reads and then
                // clears.
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 获取缓存中的在线订货单单号
            String tbNo_OE = jspPage.getValue(buffSelect, "tbNo");
            if ("".equals(tbNo_OE)) {
                buffSelect.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 从在线订货单中带出数据
            ServiceSign svrImport = TradeServices.TAppTranOD.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
            if (svrImport.isFail()) {
                buffSelect.setValue("msg", svrImport.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataSet dataSet = svrImport.dataOut();
            // 下载销售订单
            ServiceSign svrDownload = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
            if (svrDownload.isFail()) {
                buffSelect.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataSet dataOut = svrDownload.dataOut();
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Currency and customer come from the sales order header, not from the online order.
            String currency = dataOut.head().getString("Currency_");
            String cusCode = dataOut.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();
            // 提前预载客户产品报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            price.setCcNo(dataOut.head().getString("CCNo_"));
            // All part codes are registered before the loop so the quotes can be loaded in one
            // step. price.of() in the loop depends on this preload.
            dataSet.forEach(row -> price.prepare(row.getString("PartCode_")));
            // 填充表体数据
            dataSet.first();
            // 判断是否开启多单位报价CC
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                double spareNum = dataSet.getDouble("SpareNum_");
                // 判断销售订单中 是否存在此条数据
                if (dataOut.locate("PartCode_;SpareNum_", partCode, spareNum)) {
                    dataOut.edit();
                    // Quantities are added, not replaced. Importing the same online order twice
                    // doubles the line. For example, 10 already on the order plus 5 from the
                    // online order gives 15.
                    dataOut.setValue("Num_", dataOut.getDouble("Num_") + dataSet.getDouble("Num_"));
                    // 单位换算
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // 价格变更
                    if (spareNum == 0) {
                        // When the currency-rate menu is enabled, amounts are rounded by the
                        // order's currency. Otherwise the raw product is stored.
                        if (isOrderMenu) { // 按币别格式化金额
                            // The amount uses the online order's unit price times the merged
                            // quantity. For example, OriUP_ 3 × Num_ 15 gives 45, which replaces
                            // the previous amount.
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                            if (salesSlip) {
                                // The box amount uses the online order's Num1_ alone, not the
                                // merged box count.
                                dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dataOut.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_"));
                            if (salesSlip) {
                                dataOut.setValue("BoxOriAmount_", dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dataOut.setValue("OriAmount_", 0); // 赠品价格为0
                        dataOut.setValue("BoxOriAmount_", 0); // 赠品箱金额为0
                    }
                } else {
                    // 新增数据
                    dataOut.append();
                    // 处理 UK 值
                    dataOut.setValue("CorpNo_", getCorpNo());
                    dataOut.setValue("TBNo_", tbNo_OD);
                    // The new line's number is its record position after append(), so it follows
                    // the lines already on the order.
                    dataOut.setValue("It_", dataOut.recNo());
                    // 数据赋值
                    if (cwCtrl) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    } else {
                        dataOut.setValue("CWCode_", dataOut.head().getString("WHCode_"));
                    }
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                    dataOut.setValue("SpareNum_", spareNum);
                    dataOut.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataOut.setValue("Discount_", dataSet.getDouble("Discount_"));
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                    dataOut.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
                    // 外币订单重新取价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        ProductPrice productPrice = price.of(partCode);
                        double oriUP = productPrice.orGetCCPrice(currency, 0.0).get();
                        // A missing quote skips this line and records a message. Because of the
                        // check after the loop, any such message stops the whole import before
                        // anything is saved.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), partCode, cusCode, currency) + "<br/>");
                            continue;
                        }
                        // 赋值价格
                        dataOut.setValue("GoodUP_", oriUP);
                        dataOut.setValue("OriUP_", oriUP);
                        // Standard price and unit price are both set to the quoted price, so the
                        // discount is reset to 1.
                        dataOut.setValue("Discount_", 1);
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, oriUP * dataOut.getDouble("Num_")));
                        dataOut.setValue("CCNo_", productPrice.getCCNo());
                        dataOut.setValue("CCIt_", productPrice.getCCIt());
                    }
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // 其他数据
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Unit1_", dataSet.getString("BoxUnit_"));
                    // The box unit and box quantity of the online order line become Unit1_ and
                    // Rate1_, which drive the Num1_ conversion below.
                    dataOut.setValue("Rate1_", dataSet.getDouble("BoxNum_"));
                    // 单位换算
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("UPControl_", dataSet.getInt("UPControl_"));
                    // 默认数值
                    dataOut.setValue("OutDate_", dataOut.head().getFastDate("OutDate_"));
                    dataOut.setValue("OutNum_", 0);
                    dataOut.setValue("SpareOut_", 0);
                    dataOut.setValue("RetNum_", 0);
                    dataOut.setValue("CostUP_", 0);
                    dataOut.setValue("Finish_", 0);
                    dataOut.setValue("MakeNum_", 0);
                    dataOut.setValue("InNum_", 0);
                    dataOut.setValue("MKFinish_", 0);
                    dataOut.setValue("Final_", false);
                    dataOut.setValue("Status_", 0);
                    // Each new line gets a fresh GUID for UpdateKey_.
                    dataOut.setValue("UpdateKey_", Utils.newGuid());
                }
                dataOut.post();
            }
            // 有商品缺少报价时返回提示
            if (!"".equals(msg.toString())) {
                buffSelect.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            // 赋表头值
            DataRow headOut = dataOut.head();
            // The header takes its customer order number, delivery date and remark from the online
            // order. A received date on the online order therefore overwrites the sales order's
            // delivery date.
            headOut.setValue("CusOrdNo_", tbNo_OE);
            headOut.setValue("OutDate_", dataSet.head().getString("ReceiveDate_"));
            headOut.setValue("Remark_", dataSet.head().getString("Remark_"));
            // The header total is summed only after all lines are merged, so it covers both
            // existing and new lines.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            headOut.setValue("TOriAmount_", sum.getValue("OriAmount_"));
            // 保存销售订单
            ServiceSign svrModify = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buffSelect.setValue("msg", svrModify.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            // The success message goes into the modify page's buffer, because that page reads it
            // after the redirect.
            buffModify.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }
}
