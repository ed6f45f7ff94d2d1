package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Saves edited body lines posted as JSON in the "data" parameter. It reloads the stored
     * document first and writes only the whitelisted fields, so lines the client did not send keep
     * their stored values. It always returns null because the result is written straight to the
     * response as a ResultMessage.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 传入数据包
        String val = getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = dataIn.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 检查单据是否存在，不存在就返回，存在取出DataSet
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head, so the head the client sends wins
            // over the stored one for every field it carries.
            dataOut.head().copyValues(dataIn.head());

            // Whether the currency rate menu is ordered decides how amounts are rounded below: by
            // the currency's own precision, or by a fixed two decimals.
            boolean findCurrencyRate = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 交易原币单价小数位数
            String currency = dataOut.head().getString("Currency_");
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG);
            boolean cwctrl = EnableTranDetailCW.isOn(this); //仓别控制
            FieldDefs defs = new FieldDefs();
            // Only these fields are copied from each posted line. Other fields, such as
            // SalesScale_ and CWCode_, are set one by one below, each under its own rule.
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_",
                    "Remark_", "IsFree_", "BoxOriUP_", "RDCode_")) {
                defs.add(code);
            }

            dataIn.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // Any failing line stops the whole save before the modify service is called. Nothing
            // is written if even the last line is bad.
            while (dataIn.fetch()) {
                // 按序号作为主键进行匹配
                if (!dataOut.locate("It_", dataIn.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataIn.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataIn.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataIn.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataIn.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // The numeric checks above run first, so OriUP_ and Num_ reach the arithmetic
                // below as numbers and not as free text.
                dataOut.copyRecord(dataIn.current(), defs);
                // 写入仓别
                if (cwctrl && dataIn.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataIn.getString("CWCode_"));

                // 计算单价、金额
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero pack rate is turned into 1, so later per-pack calculations never divide
                // by or multiply with zero.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                dataOut.setValue("SalesScale_", dataIn.getDouble("SalesScale_"));

                // 赠品输入的数量为可出货数量
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (findCurrencyRate) {
                        // For this customer plugin OriAmount_ is not recalculated here, so it
                        // keeps the value copied from the posted line.
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // Two-decimal rounding, for example 3 × 1.235 = 3.705, which becomes 3.71,
                        // subject to floating-point representation.
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            ServiceSign svr = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Remembers the head warehouse in the user's form buffer for later pages. It is stored
            // even when the modify call failed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_")); // 刷存仓库别
        }
        return null;
    }

    /**
     * Deletes the lines named by the repeated "it" parameters and then saves the document once.
     * Unknown It_ values are skipped without error.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAG = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {

                for (String it : its) {
                    if (dsAG.locate("It_", it)) {
                        // The part security record for a line is released before that line is
                        // removed. If the call fails it throws, and the document is not saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name()))
                                    .isOkElseThrow();
                        }
                        dsAG.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result flag is true even when modify fails. The failure shows only in the
            // message text.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }

        return null;
    }

    /**
     * Builds the edit page for a single body line. Prices are shown, made read-only or hidden
     * according to the user's price rights for the current customer.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("修改销售退货单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();

        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this); //仓别控制
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG); // 交易原币单价小数位数

        BuildModifyRecord bulider = new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Values are printed into the script unquoted. Rate1_, GoodUP_ and Status_ are
                    // expected to be numeric, or the generated script breaks.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranAG.this.getUserCode(),
                        "TFrmTranAG.modify")) {
                    ReportOptions report = new ReportOptions(jspPage.getForm());

                    // 判断单价是否隐藏
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The customer code comes from the form buffer. If that customer is missing,
                    // the page fails with CusNotFindException rather than showing prices under
                    // default rights.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode"))
                            .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
                    UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                    if (isOrderMenu) {
                        // 原币小数位数
                        new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                        int point1 = EntityQuery
                                .findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                                .map(CurrencyHeadEntity::getPoint_).orElse(0);
                        form.current().setValue("Point1_", point1);
                    }

                    new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                        String descSpec = rs.getString("Desc_");
                        String spec = rs.getString("Spec_");
                        if (!"".equals(spec))
                            descSpec += "，" + spec;
                        html.println(descSpec);
                    }).setReadonly(true);
                    new StringField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                    new DoubleField(form, Lang.as("件数"), "Num1_")
                            .setOninput("Num1_oninput()").setOnclick("this.select()").setReadonly(!showNum1);
                    new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true)
                            .setOninput("Num_oninput()").setOnclick("this.select()");
                    // Under upHide the price and amount fields are never created. Read-only
                    // applies only when rights are below upReadWrite.
                    if (upControl != UserPriceControlEnum.upHide) {
                        new DoubleField(form, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                        new DoubleField(form, Lang.as("折数"), "Discount_").setFormat("0.##")
                                .setOninput("Discount_oninput()")
                                .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                        new DoubleField(form, Lang.as("销售价"), "OriUP_")
                                .setOninput("OriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                        new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
                    }

                    if (salesSlip) {
                        StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                        fdUnit1.setReadonly(true);
                        AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_")
                                .setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                        AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                                .setReadonly(true);
                        // Pack price visibility follows the report's showInUP setting, not the
                        // customer-level upControl used for the unit price.
                        if (showInUP == UserPriceControlEnum.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }

                    new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                            .setHidden(!cwctrl);
                    new StringField(form, Lang.as("备注"), "Remark_");
                    new BooleanField(form, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                    new DoubleField(form, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                    new DoubleField(form, Lang.as("已出数量"), "OutNum_").setReadonly(true);
                    new DoubleField(form, Lang.as("已出赠品"), "SpareOut_").setReadonly(true);
                    new StringField(form, Lang.as("销售单号"), "BCNo_").setReadonly(true);
                    new StringField(form, Lang.as("销售序"), "BCIt_").setReadonly(true);
                    new StringField(form, Lang.as("促销包"), "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranAG.this.getCorpNo()))
                        new StringField(form, Lang.as("提成比例"), "SalesScale_").setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAG.modifyBody");
            }
        };

        return bulider.build(jspPage, this, "TFrmTranAG", "TAppTranAG.download", "TAppTranAG.modify");
    }

    /**
     * Deletes one line from the edit page and redirects back to it. The outcome is passed through
     * the "msg" buffer entry, not the response body.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // If the It_ is not found, nothing is deleted, but the unchanged document is still
            // sent to modify.
            if (dataOut.locate("It_", it)) {

                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name()))
                            .isOkElseThrow();
                }

                dataOut.delete();
            }

            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /**
     * Starts a new return. It stores the local default outgoing warehouse for the head step, then
     * sends the user to customer selection, which returns to TFrmTranAG.appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead")) {
            // 取出本地默认出货仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", Lang.as("选择客户"));
            buff.setValue("proirPage", "TFrmTranAG");
            buff.setValue("selectTarget", "TFrmTranAG.appendHead");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

}
