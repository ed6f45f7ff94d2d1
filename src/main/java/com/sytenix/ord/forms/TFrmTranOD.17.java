package com.sytenix.ord.forms;

import java.util.function.UnaryOperator;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowUpdateBCLogistics;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.CrmServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面标头设定
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("销售订单结账"));

        // 增加脚本方法
        jspPage.addScriptCode(html -> {
            html.println("setFocusSelect('CashAmount_,BankAmount_,FastAmount_');");
        });

        // 按钮设定
        UIFooter footer = jspPage.getFooter();

        // This one company saves through a different client-side function. Everyone else submits
        // the form with opera=modify.
        if ("168001".equals(getCorpNo())) {
            footer.addButton(Lang.as("保存"), "javascript:accountAlter('accFrom');");
        } else {
            footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify');");
        }

        // 主容器
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this); MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number in the buffer or the request there is nothing to open, so
            // the page stops here.
            DataValidateException.stopRun(Lang.as("销售订单单号未找到，请确认是否存在！"), "".equals(tbNo));
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            headOD.setValue("PayType_", Lang.as("月结"));

            // 开启币别功能时，单据币别与默认币别不同则不允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = headOD.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Settling is blocked only when the currency menu is enabled and the order currency
            // differs from the default. If Currency_ is null, this comparison throws.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headOD.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取客户的应收帐款
            double arAmount = Utils.roundTo(-svr.dataOut().head().getDouble("ARAmount_"), -2);

            // 应收累计 = 历史欠款 + 本单金额
            double cashAmount = arAmount + headOD.getDouble("TOriAmount_");
            headOD.setValue("ARAmount_", arAmount);
            headOD.setValue("CashAmount", Utils.roundTo(cashAmount, -2));

            // 1.表单录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.accounts");
            search.setId("accFrom");
            search.setRecord(headOD);
            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            new DoubleField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);

            new DoubleField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);

            DoubleField fdCashAmount = new DoubleField(search, Lang.as("现金收款"), "CashAmount_");

            StringField fdBankName = new StringField(search, Lang.as("刷卡账户"), "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, Lang.as("刷卡金额"), "BankAmount_");

            CodeNameField fdFastCorpNo = new CodeNameField(search, Lang.as("代收企业"), "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");

            DoubleField fdFastAmount = new DoubleField(search, Lang.as("代收金额"), "FastAmount_");
            // This must run after every field is declared, so that submitted values are read into
            // the fields.
            search.readAll();

            // 2.表单审核与保存
            String submit = this.getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // PayType_ was set to a display label before the form was read. If the submitted
                // value does not parse as an integer it falls back to 1, which is the
                // non-receivable branch below.
                int payType = Utils.strToIntDef(fdPayType.getString(), 1);
                headOD.setValue("PayType_", payType);
                headOD.setValue("CashAmount_", ifNull(fdCashAmount.getString())); // 本收款现金收款
                headOD.setValue("PayAmount_", ifNull(fdCashAmount.getString())); // 本收款合计
                headOD.setValue("HistAmount_", ifNull(fdHistAmount.getString())); // 欠款总额
                headOD.setValue("GiveAmount_", "0");

                // 刷卡
                switch (payType) {
                case 0:
                    // 本单全为应收账款
                    break;
                default:
                    headOD.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                    headOD.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                    // Only a non-empty value is checked. An empty card amount passes here, and the
                    // > 0 test below then treats it as no card payment.
                    if (headOD.hasValue("BankAmount_") && Utils.isNotNumeric(headOD.getString("BankAmount_"))) {
                        throw new DataValidateException(Lang.as("刷卡金额必须是数字"));
                    }

                    // A card payment needs a card account. With no card amount the account is
                    // cleared, so a stale name is not saved with the order.
                    if (headOD.getDouble("BankAmount_") > 0) {
                        String bankName = fdBankName.getString();
                        if (bankName == null || "".equals(bankName)) {
                            jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                            return jspPage;
                        }
                        headOD.setValue("BankName_", bankName);
                    } else {
                        headOD.setValue("BankName_", "");
                    }

                    // An agency amount needs an agency company. Otherwise both its code and name
                    // are cleared together.
                    if (headOD.getDouble("FastAmount_") > 0) {
                        String fastCorpNo = fdFastCorpNo.getString();
                        if (fastCorpNo == null || "".equals(fastCorpNo)) {
                            jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                            return jspPage;
                        }
                        // The name comes straight from the request, because the code field only
                        // carries the code.
                        headOD.setValue("FastName_", this.getRequest().getParameter("FastName_"));
                        headOD.setValue("FastCorpNo_", fastCorpNo);
                    } else {
                        headOD.setValue("FastName_", "");
                        headOD.setValue("FastCorpNo_", "");
                    }
                    break;
                }
                // The draft check runs only after the submitted values are copied into the head. A
                // non-draft order therefore shows the message with the edited values still in the
                // form, and nothing is saved.
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format(Lang.as("当前销售单【%s】已经生效，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                // 成功跳转到修改订单页
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面标头设定
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改物流信息"));
        jspPage.addScriptFunction(html -> {
            html.println("function selectLogistics(code,address,contact,mobile){");
            html.println("    $('#AddressCode_').val(code);");
            html.println("    $('#AddressName_').val(address);");
            html.println("    $('#contact_').val(contact);");
            html.println("    $('#mobile_').val(mobile);");
            html.println("}");
        });

        // 按钮设定
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

        // 主容器
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("销售订单单号未找到，请确认是否存在！"), "".equals(tbNo));

            // 1.表单录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.selectLogistics");
            search.setId("logisticsForm");

            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            String cusCode = headOD.getString("RecCode_");

            // 取收货地址
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();

            DataSet dataSet = new DataSet();
            // The address list stays empty when the customer has no document or no receiving_
            // list. Then the stored address code cannot be resolved.
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            // The displayed address, contact and phone are refreshed from the customer's current
            // address entry that matches the saved code. If the code is not found, the stored
            // values are kept.
            if (headOD.hasValue("AddressCode_")) {
                if (dataSet.locate("code_", headOD.getString("AddressCode_"))) {
                    headOD.setValue("AddressName_", dataSet.getString("address_"));
                    headOD.setValue("contact_", dataSet.getString("contact_"));
                    headOD.setValue("mobile_", dataSet.getString("mobile_"));
                }
            }

            search.setRecord(headOD);

            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

            StringField fdLogistics = new StringField(search, Lang.as("物流公司"), "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder(Lang.as("请填选合适的物流公司"));
            new StringField(search, Lang.as("运单号码"), "FastMail_").setAutofocus(true);
            new StringField(search, Lang.as("货运方式"), "FreightWay_");

            new StringField(search, Lang.as("地址代码"), "AddressCode_").setHidden(true);
            new StringField(search, Lang.as("收货地址"), "AddressName_").setReadonly(true);
            new StringField(search, Lang.as("收货人员"), "contact_").setReadonly(true);
            new StringField(search, Lang.as("收货电话"), "mobile_").setReadonly(true);
            search.readAll();

            // 2.表单审核与保存
            headOD.copyValues(search.current());

            // The address picker and the customer link are shown only when this option is on.
            // Without it, the address fields stay read-only and cannot be changed on this page.
            if (enableUpdateBCLogistics) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url1 = section2.addUrl();
                url1.setName(Lang.as("客户资料修改"));
                url1.setSite("TFrmCusInfo.modify");
                url1.putParam("code", headOD.getString("RecCode_"));

                // 追加一行空地址，用于清空所选地址
                dataSet.append().setValue("address_", Lang.as("(空)")).setValue("contact_", Lang.as("(空)"))
                        .setValue("mobile_", Lang.as("(空)"));
                // 分页资料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

                ItField it = new ItField(grid);

                StringField col5 = new StringField(grid, Lang.as("收货地址"), "address_", 12);
                col5.setShortName("");

                StringField col6 = new StringField(grid, Lang.as("收货人员"), "contact_", 6);
                StringField col7 = new StringField(grid, Lang.as("收货电话"), "mobile_", 7);

                // 转义后放入脚本的单引号字符串中
                UnaryOperator<String> jsText = text -> text == null ? null
                        : text.replace("\\", "\\\\").replace("'", "\\'");

                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                opera.setShortName("");
                // For rows without a code, this replaces the column's text rendering instead of
                // setting a URL.
                opera.createUrl((rs, url) -> {
                    if (rs.hasValue("code_")) {
                        url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s')",
                                jsText.apply(rs.getString("code_")), jsText.apply(rs.getString("address_")),
                                jsText.apply(rs.getString("contact_")), jsText.apply(rs.getString("mobile_"))));
                    } else {
                        opera.createText((record, html) -> html.println(
                                "<a href=\"javascript:selectLogistics('','','','')\">%s</a>", Lang.as("清空地址")));
                    }
                });

                // Only phone clients get the two-line layout. Other clients use the grid's default
                // columns.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // Logistics may be edited only while the order is still a draft, that is, while
                // Status_ is 0.
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format(Lang.as("当前销售订单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                // 成功跳转到修改订单页
                buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }
}
