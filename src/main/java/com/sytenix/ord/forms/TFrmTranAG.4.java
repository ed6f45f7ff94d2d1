package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage appendHead() throws CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // An empty or blank warehouse from the dialog falls back to the company default
            // warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 根据code，匯入预设资料
            DataRow head = new DataRow();
            head.setValue("TB_", TBType.AG.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);

            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // The customer may be absent, but the fields below read it unconditionally, so a
            // missing customer ends in an exception here.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", entity.getSalesCode_());
            } else {
                head.setValue("SalesCode_", getUserCode());
            }
            head.setValue("PayType_", 1);

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // 以当前币种的新汇率为准
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

            head.setValue("Tax_", 0); // 税金
            head.setValue("TOriAmount_", 0);
            head.setValue("Amount_", 0);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_()); // 整单均取客户的税率
            // 调用服务新增销售退货单
            ServiceSign svr = TradeServices.TAppTranAG.append.callLocal(this, head);
            // On failure the message is left in the list page buffer, which the redirect target
            // reads to show it.
            if (svr.isFail()) {
                // 表示数据提交失败
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // 重定向到修改页面
            return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException, CusNotFindException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAG.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // The customer code comes from the owner page's buffer; without it prices and stock cannot
        // be fetched, so the user is sent back to the list.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                buff1.setValue("msg", Lang.as("客户代码为空，请您重新进入单据进行商品添加"));
                // 返回首页
                return new RedirectPage(this, "TFrmTranAG");
            }
        }
        // 默认给预设的reportOption调价option进行默认的调价处理，如果存在customer.upControl则进行调价的覆盖
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();

        // When the customer's price level hides prices, the selection page shows no prices either.
        if (new ReportOptions(this).getUpControl(outUPLevel) == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }

        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"));
    }

    /**
     * 将选购的商品添加到销售退货单明细
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify"); TranAGRecord obj = new TranAGRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            // 当前客户是否按快速报价等级登打单价
            boolean cusGrade = CusQuotationGrade.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG);
            // 获取客户代码以做相关单据客户判断
            String cusCode = headAG.getString("CusCode_");

            // 取价来源为公共客户，未设置时使用当前客户
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            // An empty common-customer code means prices come from the order's own customer.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            // 批量预取报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered first so prices are fetched in one batch instead of
            // per item in the loop below.
            items.forEach(item -> {
                price.prepare(item.getPartCode());
            });
            // 增加按销售单位开单进行取价的处理
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            for (ShopRecord item : items) {
                // 查询商品单价 String partCode, String cusCode
                String partCode = item.getPartCode();
                // 按销售单位进行开单时，对应数量需要按1换算处理后，再进行计价
                double num = item.getNum();

                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                        .callLocal(this, DataRow.of("TB_", TBType.AG.name(), "CusCode_", cusCode, "Code_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    // One failed product lookup ends the whole batch before obj.modify(), so lines
                    // already changed in dsAG are not saved.
                    return;
                }
                // 是否为赠品
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_"); // 销售单位换算率 1 当数量处理
                // With BoxSales_ set, the entered quantity is in sales units and is scaled to base
                // units, e.g. 2 boxes with Rate1_ 12 give num 24.
                if (data.getBoolean("BoxSales_")) {
                    num *= rate1;
                }

                // An existing line is merged only when part code, free flag and an empty SPNo_ all
                // match, so paid and free lines of one part stay separate and lines tied to an
                // SPNo_ are never merged into.
                if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                    // SpareNum_ is taken from the already-increased Num_, so a free line keeps
                    // SpareNum_ equal to its whole quantity; a paid line is reset to 0.
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
                } else {
                    dsAG.append();
                    dsAG.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_"});
                    // 如果是外币报价模式，则改用外币报价单对商品添加进行报价处理
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode).orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        // A zero price from the currency quotations counts as no quotation; the
                        // item is skipped and reported, and because msg is then non-empty nothing
                        // in the batch is saved.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                                    data.getString("Desc_") + "," + data.getString("Spec_"),
                                    partCode,
                                    currency)).append("<br/>");
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        dsAG.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_"))
                        );
                    } else {
                        dsAG.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"))
                        );
                        dsAG.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // Price sources are tried in order: customer quotation, common-customer
                        // quotation, last price, base price, then the OriUP_ copied from the
                        // product lookup.
                        dsAG.setValue("OriUP_", price.of(partCode).orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAG.getDouble("OriUP_"))
                        );
                        // A price carried in from the shopping item overrides the looked-up price,
                        // except when prices follow the customer quotation grade.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsAG.setValue("OriUP_", item.getOriup());
                        }
                        // 对单价做原币位数的处理
                        dsAG.setValue("OriUP_", Utils.roundTo(dsAG.getDouble("OriUP_"), -oriUPPoint));
                    }
                    // A zero price on either side would make the ratio meaningless or divide by
                    // zero, so the discount is forced to 1.
                    if (dsAG.getDouble("OriUP_") == 0 || dsAG.getDouble("GoodUP_") == 0) {
                        dsAG.setValue("Discount_", 1);
                    } else {
                        // Discount is the ratio of selling to list price, e.g. 8 over 10 gives
                        // 0.8.
                        dsAG.setValue("Discount_", Utils.formatFloat("0.##",
                                dsAG.getDouble("OriUP_") / dsAG.getDouble("GoodUP_")));
                    }
                    // The line number is the record's position after append, so it must be set
                    // while the new row is current.
                    dsAG.setValue("It_", dsAG.recNo());
                    dsAG.setValue("Num_", num);
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (cwctrl) {
                        // 如果启动明细单独仓库模式，则赋值为产品所在仓库
                        dsAG.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        // 否则使用整单预设的仓库
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                    dsAG.setValue("Remark_", "");
                    dsAG.setValue("Final_", false);
                }
                // 如果是单据携带备注进来，则对备注进行更新
                if (!Utils.isEmpty(item.getRemark())) {
                    dsAG.setValue("Remark_", item.getRemark());
                }
                // 对销售单位数量需要进行换算处理
                if (dsAG.getDouble("Rate1_") == 0) {
                    dsAG.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in sales units, e.g. 24 base units with Rate1_ 12 give 2.
                dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                // 处理局部金额计算的外部币种的处理，并进行相应金额的计算处理
                if (isOrderMenu) {
                    dsAG.setValue("OriAmount_",
                            currencyRate.formatAmount(this, currency, dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
                    // 按销售单位开单时，需要计算销售单位金额
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                } else {
                    // Without the currency menu the amount is stored unformatted; only the box
                    // amount goes through currency formatting.
                    dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                    // 按销售单位开单时，需要计算销售单位金额
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                }
            }
            // Any skipped item blocks saving every other item of this call, so a partial add never
            // reaches the order.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (obj.modify()) {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAG.size());
                // The shopping record is updated with the new line count only after the order was
                // saved.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dsAG.size());
            } else
                sh.addMessage(obj.getMessage());
        } catch (Exception e) {
            // Any failure is reported through the handle instead of propagating, so the caller
            // only sees the message.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 从客退单中添加明细
     */
    public IPage searchCusBG() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("从客户退货单添加明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户退货单数据，点击明细进行添加"));

        try (
                MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchCusBG");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            try (TranAGRecord obj = new TranAGRecord(this)) {
                String tbNoAG = buffModify.getString("tbNo");

                // The order number is taken from the modify page buffer; an empty value stops here
                // before opening any order.
                DataValidateException.stopRun(Lang.as("找不到您的销售退货单号，请确认是否存在！"), "".equals(tbNoAG));

                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 输出单据操作权限
                ReportOptions report = new ReportOptions(this);
                // 默认给预设的reportOption调价option进行默认的调价处理，如果存在customer.upControl则进行调价的覆盖
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAG.searchCusBG").buffer(buffBG).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_searchCusBG_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退货单号"), "TBNo_")));

                // The search field starts as "BG*" so only customer return slips are matched by
                // default.
                search.dataRow().setValue("TBNo_", "BG*");

                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));

                // The date range defaults to the first day of the current month through today.
                search.dataRow()
                        .setValue("TBDate_From", new FastDate().toMonthBof())
                        .setValue("TBDate_To", new FastDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // The customer is fixed to the return order's customer, and search fields are
                // copied over it afterwards.
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                headIn.copyValues(search.dataRow());
                // 调用查询服务
                ServiceSign svr = TradeServices.TAppTranA2H.Search_CusBG.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 引入客退单数据，输出明细
                DataSet dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);

                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("退货日期"), "TBDate_");
                col1.setWidth(3);

                TBLinkField col2 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col2.setAlign("center");

                DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);
                // A width of 0 hides the total amount column when the user's price control hides
                // prices.
                if (upControl == UserPriceControlEnum.upHide) {
                    col3.setWidth(0);
                }

                UserField col4 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName");

                StringField col5 = new StringField(grid, Lang.as("制单时间"), "AppDate_", 4);
                col5.setAlign("center");

                StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("明细"));
                opera.setShortName("");
                // Each row links to its detail page, passing that slip's number.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAG.searchCusBGDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 手机端布局
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

}
