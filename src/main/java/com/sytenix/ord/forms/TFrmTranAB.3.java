package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.stock.forms.lotNo.LotNo_AB;

import java.io.IOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    // 货币处理
    @Autowired
    public CurrencyRate currencyRate;

    @Autowired
    private TradeTools tradeTools;

    // 删除单身处理
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // The document is downloaded once and changed in memory. Nothing reaches the stored
            // bill until the modify call after the loop.
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAB = svr1.dataOut();

            // Several line numbers can come in one request. A value not found in the document is
            // skipped without any message.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAB.locate("It_", it)) {
                        // 通过采购单号、项次号判断是否是否通过扫描条码的方式进的货
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");

                        // Rows added by barcode scanning must be removed by scanning, so the whole
                        // request stops here. Rows already removed earlier in this loop are not
                        // saved, because the final modify call is never reached.
                        if (tradeTools.verifyScanAB(this, purNo, purIt, tbNo)) {
                            // 该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage(Lang.as("进货单号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (dsAB.isNull("PartCode_")) {
                            // This check runs before any service call for the row, so a row
                            // without a part code causes no side effects.
                            rm.setMessage(Lang.as("商品编号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        // Part security numbers are released for this line only when the
                        // FrmPartSecurity menu is ordered. isOkElseThrow stops the whole request
                        // with an exception instead of a printed message.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                                    .isOkElseThrow();
                        }

                        // The production-date details are keyed by bill number, part code and
                        // purchase order number, so they are removed before the row itself.
                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        ServiceSign delSvr = StockServices.TAppTranAB.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        // Only rows that came from a purchase order have a receipt line to roll
                        // back. A row with either value empty skips this step.
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) {
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                        }

                        // The row is deleted last because the steps above read PurNo_, PurIt_ and
                        // PartCode_ from the current record. If an earlier step fails, the method
                        // returns before this line and the row stays in the dataset.
                        dsAB.delete();
                    }
                }
            }
            // This saves every row removal collected in the loop in one call. It runs even when no
            // "it" parameter was sent, and then it saves the document unchanged.
            ServiceSign svr = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }


    // 修改单身处理
    public IPage modifyBody() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // 创建导航栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        // 设置标题
        header.setPageTitle(Lang.as("修改进货单单身"));

        // 实现判断单价字段的显示状态
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();

        // 单位1数量
        boolean showNum1 = EnablePackageNumInput.isOn(this);

        // 货币的格式化
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 包装开关
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // 获取系统参数设置的原币小数点
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AB);

        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // These values are printed straight into JavaScript without quotes, so they
                    // must be numeric text. The script uses them for the quantity and price
                    // recalculation handlers named in the fields below.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                // The original-currency decimal places follow the line's currency. If the currency
                // record is missing, 0 is used.
                if (isOrderMenu) { // 按币别记录原币小数位
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                            record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                // 附加一项包装量的字段
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(search, Lang.as("数量"), "Num_")
                        .setAutofocus(true)
                        .setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("件数"), "Num1_")
                        .setOninput("Num1_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(!showNum1);
                // When prices are hidden, none of the price fields are created. Discount, unit
                // price and package price stay read-only unless the user has read-write price
                // control.
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }

                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("单价"), "OriUP_")
                            .setOninput("OriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }

                // The package price fields are created even when prices are hidden. They are then
                // hidden here instead of being left out.
                if (multiQuote) {
                    StringField fdUnit1 = new StringField(search, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(search, Lang.as("包装单价"), "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, Lang.as("包装金额"), "BoxOriAmount_").setReadonly(true);
                    // When prices are hidden, the package price and package amount fields are
                    // hidden.
                    if(showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }

                }

                new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());

                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_")
                        .setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_")
                        .setReadonly(true);
                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("采序"), "PurIt_").setReadonly(true);
                new StringField(search, Lang.as("供应商销售单号"), "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, Lang.as("供应商销售单序"), "SupBCIt_").setReadonly(true).setId("");


                try {
                    // The production date field is shown only for parts tracked by lot number. A
                    // part that cannot be found is reported as a WorkingException, which stops
                    // building the form.
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, Lang.as("生产日期"), "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double TOriAmount = 0;
                // The cursor is moved to the first row so the fetch loop starts at the top,
                // whatever row the form left current.
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount = TOriAmount + dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAB.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAB", "TAppTranAB.download", "TAppTranAB.modify");
    }

    // 删除单身处理
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The bill number is read from the buffer that the modify page fills, so this works only
        // after that page has been opened for the bill.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataSet dataOut = svr1.dataOut();

            String it = getRequest().getParameter("it");
            // Only one line is removed per request. If the line is not found, the document is
            // still saved unchanged and "deleted" is reported.
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                            .isOkElseThrow();
                }
                dataOut.delete();
            }
            // Save failures are passed to the modify page through the buffer message, because the
            // result is a redirect.
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    // 新增单头处理
    public IPage appendStep1() {
        // The default incoming warehouse is stored under the appendHead key, so appendHead can
        // read it back after supplier selection.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            // SelectSupInfo reads these values to know where to go after a supplier is picked
            // (appendHead) and where to go back on cancel.
            buff.setValue("selectTarget", "TFrmTranAB.appendHead");
            buff.setValue("proirPage", "TFrmTranAB");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 新增单头处理
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.appendHead")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB")) {
                String supCode = jspPage.getValue(buff, "code");
                String localWH = jspPage.getValue(buff, "localWH");
                String corpCode = jspPage.getValue(buff, "corpCode");
                // A blank local warehouse falls back to the company default. trim() requires the
                // buffered value to be non-null.
                String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", whCode);
                headIn.setValue("RecCode_", supCode);
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("PayType_", 1);
                // The bill cannot be created for a supplier code that has no record. The exception
                // leaves this method before any append call is made.
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                // The supplier's own currency is used only when multi-currency is ordered.
                // Otherwise every new bill gets the default currency.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // If the currency has no rate record, the exchange rate defaults to 1.0.
                headIn.setValue("ExRate_",
                        EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                headIn.setValue("CostCorpNo_", corpCode);
                // A new head starts as a draft with zero tax and amount. Body lines added later
                // fill in the totals.
                headIn.setValue("Tax_", 0);
                headIn.setValue("TOriAmount_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // Append errors are shown on the list page through its buffer message.
                    buffSearch.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAB");
                }
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // The new bill number comes from the append service, and the user is taken
                // straight to editing it.
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s", tbNo));
            }
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAB.selectProduct");

        // 在是否将价格信息展示出来的地方
        ReportOptions report = new ReportOptions(this);
        // Prices are hidden in the product picker under the same user price control that hides
        // them on the body form.
        if (report.getShowInUP() == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }
        // Supplier and warehouse filters are read from the buffer owned by the selector's owner
        // page. A missing key yields whatever getString returns for it.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

}
