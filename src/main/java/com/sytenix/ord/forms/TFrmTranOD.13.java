package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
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
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    // 客户采购单明细
    public IPage getDADetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectDAToOD", Lang.as("从采购订单"));
        header.setPageTitle(Lang.as("采购订单明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("加入"), "TFrmTranOD.appendDA");

        // Both buffers are keyed by user code and a page name, so messages set here are shown by
        // the page of that name for the same user.
        try (MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectDAToOD"})) {
            try (MemoryBuffer detailBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranOD.getDADetail"})) {
                String tbNo_DA = jspPage.getValue(selectBuff, "tbNo_DA");
                String cusCode = jspPage.getValue(selectBuff, "cusCode");
                // An empty customer purchase number sends the user back to the selection page with
                // a message instead of calling the service.
                if ("".equals(tbNo_DA)) {
                    selectBuff.setValue("msg", Lang.as("客户采购单号不允许为空！"));
                    return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                }

                ServiceSign svr = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_DA, "CusCode", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIToolbar toolbar = jspPage.getToolBar(this);
                // The help text shown here explains the 增加 link in the operation column: a row
                // needs it only when its customer part or own part code is still blank.
                UISheetHelp helpSection = new UISheetHelp(toolbar);
                helpSection.addLine(Lang.as("客户采购订单明细"));
                helpSection.addLine(Lang.as("1.点击增加按钮将下游商品添加到本账套，并建立对照关系"));

                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[]{"Num_", "OriAmount_"});
                sum.run();
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                new StrongItem(sumSection).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(sumSection).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField itCol = new StringField(grid, Lang.as("序"), "It_", 2);
                itCol.setAlign("center");
                itCol.setReadonly(true);
                itCol.setShortName("");

                DescSpecField descCol = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descCol.setShortName("");

                StringField matchCol = new StringField(grid, Lang.as("对照关系"), "", 5);
                matchCol.setAlign("center");
                // A row counts as matched only when both the customer part and the own part code
                // are non-empty.
                matchCol.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    String name;
                    if (!"".equals(cusPart) && !"".equals(partCode))
                        name = Lang.as("已对照");
                    else
                        name = Lang.as("未对照");
                    UrlRecord url = new UrlRecord();
                    url.setName(name);
                    url.setSite("TFrmCollateCus");
                    url.putParam("cusCode", cusCode);
                    url.putParam("cusPart", cusPart);
                    html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                });

                DoubleField numCol = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                DoubleField spareNumCol = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
                DoubleField upCol = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                DoubleField amountCol = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                DateField dateCol = new DateField(grid, Lang.as("交期"), "ReceiveDate_");
                StringField remarkCol = new StringField(grid, Lang.as("备注"), "Remark_", 8);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setWidth(5);
                opera.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    // The add link appears only for unmatched rows, the reverse of the match
                    // column test.
                    if ("".equals(cusPart) || "".equals(partCode)) {
                        UrlRecord url = new UrlRecord();
                        url.setName(Lang.as("增加"));
                        url.setSite("TFrmTranOD.appendPartInfo");
                        url.putParam("cusCorpNo", record.getString("cusCorpNo"));
                        url.putParam("cusPart", cusPart);
                        url.putParam("tbNo_DA", tbNo_DA);
                        url.putParam("cusCode", cusCode);
                        html.print("<a href='%s'>%s</a>", url.getUrl(), url.getName());
                    }
                });

                ReportOptions report = new ReportOptions(this);
                // When the user may not see prices, unit price and amount show 0 instead of the
                // real values.
                if (report.getShowInUP() == UserPriceControlEnum.upHide) {
                    upCol.createText((record, html) -> html.println("0"));
                    amountCol.createText((record, html) -> html.println("0"));
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itCol, descCol);
                    grid.addLine().addItem(matchCol, numCol).setTable(true);
                    grid.addLine().addItem(spareNumCol, upCol).setTable(true);
                    grid.addLine().addItem(amountCol, dateCol).setTable(true);
                    grid.addLine().addItem(remarkCol).setTable(true);
                }
                // The message is cleared after display so it appears only once.
                String msg = jspPage.getValue(detailBuff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    detailBuff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 将客户采购单明细添加到销售单明细中
    public IPage appendDA() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectDAToOD"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranOD.modify"})) {
                try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                    // 客户采购单单号
                    String tbNo_DA = jspPage.getValue(selectBuff, "tbNo_DA");
                    if ("".equals(tbNo_DA)) {
                        selectBuff.setValue("msg", Lang.as("客户采购单单号不允许为空！"));
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // The sales order number is taken from the modify page's buffer, so that page
                    // must have been opened first.
                    String tbNo_OD = jspPage.getValue(modifyBuff, "tbNo");
                    if ("".equals(tbNo_OD)) {
                        selectBuff.setValue("msg", Lang.as("销售订单单号不允许为空！"));
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // The order is loaded before the import so its currency, customer and
                    // warehouse drive the pricing and import.
                    DataSet dsOD = obj.open(tbNo_OD);

                    // 取出当前界面上的订单币别
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    String currency = dsOD.head().getString("Currency_");
                    String cusCode = dsOD.head().getString("CusCode_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // 提取客户采购单数据
                    ServiceSign daSvr = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                            DataRow.of("TBNo_", tbNo_DA, "CusCode", dsOD.head().getString("CusCode_")));
                    if (daSvr.isFail()) {
                        selectBuff.setValue("msg", daSvr.message());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    DataSet daDataOut = daSvr.dataOut();
                    // 记录客户采购单其他信息
                    String manageNo_DA = daDataOut.getString("ManageNo_");
                    String remark_DA = daDataOut.getString("RemarkH");
                    StringBuilder msg = new StringBuilder();
                    daDataOut.fetch();
                    // The first fetch above only positions on the first row, so this loop starts
                    // from the second row and the first row is never checked for a blank part
                    // code.
                    while (daDataOut.fetch()) {
                        if ("".equals(daDataOut.getString("PartCode_"))) {
                            //产品代码为空，代表没有登记
                            msg.append(String.format(Lang.as("客户料号%s没有登记，需要您手工确认此客户料号对应哪一个库存商品，请登记后再继续。"),
                                    daDataOut.getString("CusPart_")) + "<br/>");
                        }
                    }
                    if (!"".equals(msg.toString())) {
                        selectBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    ServiceSign importSvr = TradeServices.TAppTranOD.ImportFromCusDA.callLocal(this,
                            DataRow.of("CusCode_", dsOD.head().getString("CusCode_"),
                                    "CWCode_", dsOD.head().getString("WHCode_"),
                                    "CusPurNo_", tbNo_DA));
                    if (importSvr.isFail()) {
                        selectBuff.setValue("msg",
                                importSvr.message());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }

                    DataSet dsDA = importSvr.dataOut();
                    // get() is called without a check, so a missing customer record throws here.
                    // When the customer has no common customer code, its own code is used so both
                    // price lookups use the same customer.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                            .get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    price.setCcNo(dsOD.head().getString("CCNo_"));
                    // All part codes are registered before the loop so price.of can answer each
                    // row from the prepared set.
                    dsDA.forEach(row -> price.prepare(row.getString("Code_")));

                    // 是否启用多单位报价
                    boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                    StringBuilder priceMsg = new StringBuilder();
                    // Duplicates are skipped but the loop continues, so all conflicting and
                    // unpriced items are reported together before anything is saved.
                    while (dsDA.fetch()) {
                        String descSpec = dsDA.getString("Desc_");
                        if (!"".equals(dsDA.getString("Spec_")))
                            descSpec = descSpec + "," + dsDA.getString("Spec_");
                        // 比对订单明细是否已存在该料
                        if (dsOD.locate("PartCode_", dsDA.getString("Code_"))) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"),
                                    descSpec) + "<br/>");
                            continue;
                        }
                        dsOD.append();
                        dsOD.copyRecord(dsDA.current());
                        // 写入产品代码，用以取出产品价格
                        dsOD.setValue("PartCode_", dsDA.getString("Code_"));
                        ProductPrice productPrice = price.of(dsOD.getString("PartCode_"));
                        // 如果订单币别不等于默认币别，则对报价重新取值
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 读取商品已设定好的外币报价价格
                            double oriUP = productPrice
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                    .get();
                            // 如果无原币价格，则不允许加入订单
                            if (oriUP == 0) {
                                priceMsg.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                        descSpec, dsDA.getString("Code_"), cusCode, currency) + "<br/>");
                                continue;
                            }
                            // 折扣率默认为 1
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            dsOD.setValue("Discount_", 1);
                            // 写入箱外币单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        } else {
                            // 写入箱单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                        }
                        dsOD.setValue("CCNo_", productPrice.getCCNo());
                        dsOD.setValue("CCIt_", productPrice.getCCIt());
                        dsOD.setValue("MakeNum_", 0);
                        dsOD.setValue("InNum_", 0);
                        // Line numbers follow the record position after append, so rows skipped by
                        // continue leave no gaps in It_.
                        dsOD.setValue("It_", dsOD.recNo());
                        dsOD.setValue("TBNo_", tbNo_OD);
                        // With per-line warehouse control the warehouse comes from the imported
                        // row; otherwise every line uses the head's main warehouse.
                        if (cwCtrl) {
                            //由客户采购单提供仓库
                            dsOD.setValue("CWCode_", dsDA.getString("CWCode_"));
                        }
                        else {
                            //总仓
                            dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                        }
                        dsOD.setValue("Final_", false);
                        dsOD.setValue("IsFree_", false);
                        // The delivery date defaults to three days after the order date; an empty
                        // order date falls to whatever getFastDate returns for it.
                        dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                        // Rows with a gift quantity get zero amounts, so gift lines are never
                        // charged.
                        if (dsDA.getDouble("SpareNum_") == 0) {
                            // 测试是否启用币别管理
                            if (isOrderMenu) {
                                // 计算格式化后的原币金额
                                dsOD.setValue("OriAmount_",
                                        currencyRate.formatAmount(this, currency,
                                                dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                if (salesSlip) {
                                    // 计算格式化后的原币箱金额
                                    dsOD.setValue("BoxOriAmount_",
                                            currencyRate.formatAmount(this, currency,
                                                    dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                                }
                            } else {
                                // 计算原币金额
                                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsDA.getDouble("Num_"));
                                if (salesSlip) {
                                    // 计算原币箱金额
                                    dsOD.setValue("BoxOriAmount_", dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                                }
                            }

                        } else {
                            dsOD.setValue("OriAmount_", 0);
                            dsOD.setValue("BoxOriAmount_", 0);
                        }

                    }
                    // The head is stamped with the customer purchase number even when the run is
                    // about to redirect on an error; only modify() below writes anything.
                    dsOD.head().setValue("CusOrdNo_", tbNo_DA);
                    dsOD.head().setValue("ManageNo_", manageNo_DA);
                    dsOD.head().setValue("Remark_", remark_DA);
                    // Price errors are reported before duplicate errors, so when both occur the
                    // user sees only the missing-price list first.
                    if (!"".equals(priceMsg.toString())) {
                        //报价不存在
                        selectBuff.setValue("msg", priceMsg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    if (!"".equals(msg.toString())) {
                        //重复添加
                        selectBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // Success is reported to the modify page's buffer, failures to the selection
                    // page's buffer, matching where each redirect goes.
                    if (obj.modify()) {
                        modifyBuff.setValue("msg",
                                Lang.as("添加成功！"));
                        return new RedirectPage(this, "TFrmTranOD.modify");
                    } else {
                        selectBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                }
            }
        }
    }
}
