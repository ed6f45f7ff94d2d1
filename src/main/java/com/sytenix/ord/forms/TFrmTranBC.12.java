package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage productReplaceSave(DataSet dsBC, DataSet dataSet, String cwCode, String newCode) {
        // This uses the same ".modify" buffer as the modify page, which set "partCode". A failure
        // message left here is shown when the replace page is redisplayed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            String partCode = buff.getString("partCode");
            // 替换代码
            dataSet.first();
            while (dataSet.fetch()) {
                // Every fetched row relocates dsBC to the line holding the original part code.
                // Once the first match renames PartCode_ to newCode, later rows find no match
                // unless partCode equals newCode, so the first row of dataSet normally decides the
                // replacement.
                if (dsBC.locate("PartCode_", partCode)) {
                    dsBC.setValue("Desc_", dataSet.getString("Desc_"));
                    dsBC.setValue("Spec_", dataSet.getString("Spec_"));
                    dsBC.setValue("PartCode_", newCode);
                    dsBC.setValue("Unit_", dataSet.getString("Unit_"));
                    dsBC.setValue("CWCode_", cwCode);
                    dsBC.setValue("Unit1_", dataSet.getString("Unit1_"));
                    dsBC.setValue("Rate1_", dataSet.getString("Rate1_"));
                    dsBC.setValue("Discount_", dataSet.getString("Discount_"));
                    dsBC.setValue("UPControl_", dataSet.getString("UPControl_"));
                    dsBC.setValue("CurStock_", dataSet.getString("Stock_"));
                }
            }

            // The whole sales order, not just the changed line, is sent to modify. On failure the
            // user returns to the replace page rather than the order page.
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.productReplace");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage printPartBarCode() throws DataValidateException {
        ServiceSign svr;
        DataSet dataSet;
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("打印商品及外箱条码"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".print")) {
            jspPage.addScriptFile("js/TFrmTranBC_printPartBarCode.js");

            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            // 缓存过期处理
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the print buffer has expired or was never filled, so the page
            // stops instead of calling the service with a blank order number.
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));

            svr = TradeServices.TAppTranBC.PrintPartBarCode.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            dataSet = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranBC.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            DataGrid grid = jspPage.createGrid(form2, dataSet);
            // 选择
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.createText(((record, html) -> {
                // Every checkbox has the same id and name. The footer's check-all targets
                // "checkCode", and the checked values are the part codes.
                html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                        record.getString("PartCode_"));
            }));
            // 品名规格
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            // 内盒条码
            StringField fdInnerCode = new StringField(grid, Lang.as("内部条码"), "IDCode_", 4);
            fdInnerCode.setAlign("center");
            // 条码数量
            StringField fdInnerNum = new StringField(grid, Lang.as("条码数量"), "Num_", 4);
            fdInnerNum.createText(((record, html) -> {
                // The input ids are suffixed with the part code. The script reads them per
                // selected part, so part codes are assumed to be valid in an HTML id.
                html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("Num_"));
            }));
            // 外箱条码
            StringField fdBoxCode = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 4);
            fdBoxCode.setAlign("center");
            // 外箱数量
            StringField fdBoxNum = new StringField(grid, Lang.as("外箱数量"), "Num_", 4);
            fdBoxNum.createText(((record, html) -> {
                double boxNum = record.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = record.getDouble("Num_");
                }
                // Packing quantity of 0 falls back to the line quantity, so the divisor is never
                // zero unless Num_ is also 0, and the box count rounds up. Example: Num_ 25 with
                // BoxNum_ 12 gives ceil(25/12) = 3 boxes; Num_ 25 with BoxNum_ 0 gives 1 box.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / boxNum);
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            }));
            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 2);
            /* 统一售价 */
            StringField fdListUP = new StringField(grid, Lang.as("统一售价"), "ListUP_", 4);
            fdListUP.createText(((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            }));

            footer.addButton(Lang.as("打印"),
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton(Lang.as("重置"), "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // 合计数量
            double totalNum = 0;
            double totalBoxCodeNum = 0;
            // The grid lambdas run only when the page renders, so this loop walks the same data
            // set first. It needs no first() reset because the grid has not fetched any rows yet.
            while (dataSet.fetch()) {
                totalNum = totalNum + dataSet.getDouble("Num_");
                // 未设包装量时按一箱计
                double boxNum = dataSet.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = dataSet.getDouble("Num_");
                }
                // This must use the same fallback and ceiling as the per-row box column, or the
                // footer total will not match the sum of the displayed box counts.
                totalBoxCodeNum = totalBoxCodeNum + Math.ceil(dataSet.getDouble("Num_") / boxNum);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("请选择要打印的条码："));
            helpSection.addLine(String.format("<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/>" +
                            "<label for=\"idCode\">%s</label>%s%s",
                    Lang.as("内盒条码清单"), Lang.as("合计数量："), totalNum));
            helpSection.addLine(String.format("<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/>" +
                            "<label for=\"boxCode\">%s</label>%s%s",
                    Lang.as("外箱条码清单"), Lang.as("合计数量："), totalBoxCodeNum));

        }
        return jspPage;
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入销售单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataSet = svr.dataOut();

        // An order with no sign-off rows shows a message instead of an empty section.
        if (dataSet.eof()) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        while (dataSet.fetch()) {
            // 第一行
            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format(Lang.as("销售单号：%s（%s）"), escapeHtml(tbNo),
                    // 判断单据类型
                    // 物流单据判断条件只有一个，那就是Data_ 即Json串是否为空，不为空就是物流，为空为超信
                    Utils.isEmpty(dataSet.getString("Data_")) ? Lang.as("超信") : Lang.as("物流")));
            // 第二行
            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(dataSet.getString("Subject_"))));
            // 第三行
            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(dataSet.getString("Remark_"))));
            // 第四行，分割线以上为指标数据 ，下方为审核以及不同意的内容
            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
            // 取出Remark的数据库字段
            new UIText(line4).setText(escapeHtml(dataSet.getString("Remark")));
            new UIText(line4).setText("<hr>");
        }

        return jspPage;
    }

    /**
     * Null passes through as null. The five HTML-significant characters are replaced so that
     * service text placed into the page markup cannot open tags or break attribute quotes.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("销售单结账"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        try (TFrmTranBCRecord tranRecord = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 缓存过期处理
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("销售单单号未找到，请确认是否存在！"), "".equals(tbNo));

            DataSet dsBC = tranRecord.open(tbNo);
            DataRow headBC = dsBC.head();
            // 默认付款方式为月结
            headBC.setValue("PayType_", Lang.as("月结"));
            // 当前单据币别如果不是默认币别，则不允许结账
            // 判断职能是否存在
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // getString is dereferenced by equals below. This relies on Currency_ yielding a
            // non-null string.
            String currency = headBC.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Checkout is blocked only when the currency-rate menu exists for this account and the
            // order currency differs from the default. Without that menu, any currency may be
            // checked out.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            // 读取历史欠款
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headBC.getString("CusCode_")));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The service's receivable amount is negated here, so a customer balance stored as
            // negative shows as a positive history debt.
            double arAmount = -svr.dataOut().head().getDouble("ARAmount_");
            // A value cached under "corpNo-cusCode-tbNo" replaces the service figure for this
            // order. It is parsed as a plain double, so a non-numeric cached string throws
            // NumberFormatException.
            String redisAmount = Redis.getValue(String.join("-", getCorpNo(), headBC.getString("CusCode_"), tbNo));
            if (!Utils.isEmpty(redisAmount)) {
                arAmount = Double.parseDouble(redisAmount);
            }
            // Cumulative receivable is history debt plus this order's amount. For example, history
            // 300 and order 120 give 420.
            double cashAmount = arAmount + headBC.getDouble("TOriAmount_");
            headBC.setValue("ARAmount_", arAmount);
            headBC.setValue("CashAmount", cashAmount);
            // 结账主界面信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.accounts");
            search.setId("accFrom");
            search.setRecord(headBC);

            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            StringField fdAmount = new StringField(search, Lang.as("本单金额"), "TOriAmount_");
            fdAmount.setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);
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
            search.readAll();

            // The form is read and shown on every request, but the order is saved only when the
            // request carries opera=modify, which the save button submits.
            String submit = getRequest().getParameter("opera");
            if (!"modify".equals(submit)) {
                return jspPage;
            }
            // Pay type text that is not an integer falls back to 1. Only pay type 0 skips copying
            // the card and collection-agent amounts.
            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headBC.setValue("PayType_", payType);
            headBC.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headBC.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            // Gift amount is always saved as 0 from this page.
            headBC.setValue("GiveAmount_", "0");

            if (payType != 0) {
                headBC.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headBC.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                // A positive card amount requires a card account. A zero or negative amount clears
                // the account, so a stale name is never saved.
                if (headBC.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                        return jspPage;
                    }
                    headBC.setValue("BankName_", bankName);
                } else {
                    headBC.setValue("BankName_", "");
                }
                // The same rule applies to the collecting company: it is required only when the
                // collected amount is positive, and otherwise both its code and name are cleared.
                if (headBC.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    if (fastCorpNo == null || "".equals(fastCorpNo)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    }
                    headBC.setValue("FastName_", getRequest().getParameter("FastName_"));
                    headBC.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headBC.setValue("FastName_", "");
                    headBC.setValue("FastCorpNo_", "");
                }
            }
            // Only a draft order with Status_ "0" can be checked out. This check runs after the
            // head fields are set but before modify(), so nothing is written for an order that has
            // taken effect.
            if (!"0".equals(headBC.getString("Status_"))) {
                jspPage.setMessage(String.format(Lang.as("当前销售单【%s】已经生效，不允许做任何修改！"), tbNo));
                return jspPage;
            }
            if (!tranRecord.modify()) {
                jspPage.setMessage(tranRecord.getMessage());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

}
