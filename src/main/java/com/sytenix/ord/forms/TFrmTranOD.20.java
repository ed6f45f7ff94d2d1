package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    
    // 点击审核操作
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            
            //审核-不同意时，必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Any isAgree value other than "0", missing included, counts as agreement. TB_ is the
            // first two characters of the order number, so tbNo must be at least two characters
            // long.
            DataRow headIn = dataIn.head().setValue("IsAgree_",
                    !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest()
                        .getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // With workflow signing on, choosing to reuse a signature needs a number of days
                // to use it, and an agreement needs a signature. A rejection may have no
                // signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                    tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                    tbNo, it));
                } else {
                    headIn.setValue("expiration_time_", expirationTime);
                    headIn.setValue("isReuse", isReuse);
                    headIn.setValue("sign_", sign);
                    headIn.setValue("choose", choose);
                }
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check
                    .callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                tbNo, it));
            }
            // work_flow_ marks in the modify page's buffer that a check went through; flowIt is
            // left off the redirect on success.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranOD.modify?tbNo=" + tbNo);
        }
    }
    
    // 从Excel导入商品到已打开的销售订单中
    public IPage importExcel() throws InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("导入资料"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(
                Lang.as("注：导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填yes！"));
        
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        
        new UIText(form).setText(String.format(
                "<p style=\"margin:1em 0 0 1em;\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        
        jspPage.addScriptCode((html) -> {
            // javaScript action
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('%s');", Lang.as("系统正在导入..."));
            html.println("});");
        });
        
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // Corps 181029 and 222012 use their own template and their own append routine; every
            // other corp uses the shared ones. The same test is repeated below and must stay in
            // step with this one.
            if (!"181029".equals(this.getCorpNo())
                    && !"222012".equals(this.getCorpNo())) {
                // 通用模版
                imp.setTemplateId("TFrmTranOD.import");
            } else {
                // 专用模版
                imp.setTemplateId("TFrmTranOD.import_181029");
            }
            imp.init(this);
            // The same form posts both buttons; the exportTemplate flag sends the template file
            // straight to the response, so no page is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            else if ("true"
                    .equals(imp.dataSet().head().getString("importFile"))) {
                /*
                 * 执行文件导入的代码
                 */
                if (!"181029".equals(this.getCorpNo())
                        && !"222012".equals(this.getCorpNo())) {
                    // 通用模版
                    imp.setTemplateId("TFrmTranOD.import");
                } else {
                    // 专用模版
                    imp.setTemplateId("TFrmTranOD.import_181029");
                }
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");
                // An empty data set means no file was uploaded.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }

                // Reads the uploaded sheet using the row that holds the form fields.
                DataSet data = imp.readFileData(dataSet.current());
                DataSet partData = PdmServices.TAppPartInfo.searchByOldBarCodeOrCodes
                        .callLocal(this, data).elseThrow();
                // Each Excel code is matched first as an old barcode, then as a current code, and
                // is always replaced by the current Code_; a code matching neither stops the whole
                // import.
                for (DataRow dataRow : data) {
                    if (!partData.locate("OldBarcode_",
                            dataRow.getString("PartCode_"))) {
                        // 如果原旧条形码找不到商品
                        if (!partData.locate("Code_",
                                dataRow.getString("PartCode_"))) {
                            throw new DataValidateException(String.format(
                                    Lang.as("商品编号 %s 没有找到，请确认"),
                                    dataRow.getString("PartCode_")));
                        }
                    }
                    dataRow.setValue("PartCode_", partData.getString("Code_"));
                }
                if (!"181029".equals(this.getCorpNo())
                        && !"222012".equals(this.getCorpNo())) {
                    excelAppend(data, tbNo);
                } else {
                    excelAppend_181029(data, tbNo);
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            
        } catch (ColumnValidateException err) {
            // Row and column come zero-based from the exception and are shown one-based, so row 0
            // column 2 appears as "第1行第3列".
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1,
                            err.getCol() + 1, escapeHtml(err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form)
                    .setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
        return jspPage;
    }
    
    /**
     * Escapes the five HTML special characters so that exception text placed in the page is shown
     * as text, not markup; null is passed through unchanged.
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
    
    // 获取客户原始单价
    public IPage getCusOriUP() throws PartNotFindException,
            SupNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        String cusCode = getRequest().getParameter("cusCode"),
                partCode = getRequest().getParameter("partCode");
        double oriUP = Utils
                .strToDoubleDef(getRequest().getParameter("oriUP"), 0),
                num = Utils.strToDoubleDef(getRequest().getParameter("num"),
                        0);
        String currency = getRequest().getParameter("currency"),
                defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String commonCusCode = EntityQuery
                .findOne(this, CusInfoEntity.class, cusCode).get()
                .getCommonCusCode_();
        // A customer with no common customer code uses its own code as the common code in the
        // price lookup.
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        
        double value = 0.0;
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode,
                commonCusCode);
        price.prepare(partCode);
        
        ProductPrice productPrice = price.of(partCode);
        // A foreign-currency price is looked up only if the currency menu is enabled and both
        // currencies are given and different; that path has no fallback to the posted price.
        if (isOrderMenu && currency != null && !"".equals(currency)
                && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            // 定制的销售价格
            value = productPrice.orGetCCPrice(currency, num)
                    .orGetCommonCCPrice(currency, num).get();
        } else {
            // 原始销售合约单价
            value = productPrice.orGetCCPrice(num)
                    .orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice()
                    .orElse(oriUP);
        }
        
        return new JsonPage(this).setData(value);
    }
    /*
     * 通过导入的数据，填入销售单中，动态生成商品列表
     */
    private void excelAppend(DataSet dataSet, String tbNo)
            throws WorkingException, DataValidateException {
        String key1 = getUserCode(), key2 = "TFrmTranOD.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key1,
                key2)) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                /*
                 * 打开原有的单据，把导入的数据逐行章到产品列表中
                 */
                DataSet dataOD = obj.open(tbNo);
                // Import only works on an order with no detail lines yet; any existing line aborts
                // before anything is changed.
                if (!dataOD.eof()) {
                    throw new WorkingException(
                            String.format(
                                    Lang.as("单据 %s 已存在商品，不允许导入！"),
                                    tbNo));
                }
                String cusCode = dataOD.head().getString("CusCode_");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                // Every row is checked (non-empty code, product found, quantity and price above 0)
                // before it is added; one bad row throws, and since modify() is never reached,
                // nothing from this file is saved.
                for (dataSet.first(); dataSet.fetch(); ) {
                    String partCode = dataSet.getString("PartCode_");
                    if (Utils.isEmpty(partCode)) {
                        throw new DataValidateException(
                                Lang.as("商品编号不允许为空，不允许导入，请检查Excel！"));
                    }
                    /*
                     * 检查商品编码是否存在，返回的数据有商品属性、库存量及价格
                     */
                    ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                            .callLocal(this,
                                    DataRow.of(
                                            "Code_", partCode,
                                            "CusCode_", cusCode));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                    double num = dataSet.getDouble("Num_"),
                            oriUP = dataSet.getDouble("OriUP_");
                    if (num <= 0) {
                        throw new DataValidateException(
                                Lang.as("excel中存在数量小于或等于0的商品，不允许导入！"));
                    }
                    if (oriUP <= 0) {
                        throw new DataValidateException(
                                Lang.as("excel中存在单价小于或等于0得商品，不允许导入！"));
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format(
                                Lang.as("未找到商品编号 %s 的对应信息，请检查是否已停用！"),
                                partCode));
                    }
                    /*
                     * 如果已存在相同的产品编号则相加数量，否则，增加一行商品
                     */
                    if (dataOD.locate("PartCode_;IsFree_;SPNo_",
                            partCode, spareStatus, "")) {
                        // 相同编号
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    } else {
                        // 不同编号
                        dataOD.append();
                        dataOD.copyRecord(data.current(),
                                "GoodUP_;Desc_;Spec_;OriUP_;Unit_;Rate1_;UPControl_".split(";"));
                        // The Excel unit price overrides the OriUP_ copied from the product lookup
                        // just above, and must be set before Discount_ is worked out from it.
                        dataOD.setValue("OriUP_", oriUP);
                        // Discount_ is the entered price over the standard price, rounded to two
                        // decimals, e.g. OriUP_ 8 and GoodUP_ 10 give 0.8; when either price is 0
                        // it falls back to 1 so the division never runs on a zero GoodUP_.
                        if (dataOD.getDouble("OriUP_") != 0.0 && dataOD.getDouble("GoodUP_") != 0.0){
                            dataOD.setValue("Discount_",
                                    Utils.formatFloat("0.##", dataOD.getDouble("OriUP_")  / dataOD.getDouble("GoodUP_")));
                        } else {
                            dataOD.setValue("Discount_", 1);
                        }
                        dataOD.setValue("Num_", num);
                        dataOD.setValue("MakeNum_", 0);
                        dataOD.setValue("InNum_", 0);
                        dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                        // It_ takes the record number right after append, so imported lines are
                        // numbered in the order they are added.
                        dataOD.setValue("It_", dataOD.recNo());
                        dataOD.setValue("TBNo_", tbNo);
                        dataOD.setValue("PartCode_", partCode);
                        // With per-line warehouse control on, the product lookup's warehouse is
                        // used; otherwise each line inherits the order head's warehouse.
                        if (cwCtrl) {
                            dataOD.setValue("CWCode_",
                                    data.getString("CWCode_"));
                        } else {
                            dataOD.setValue("CWCode_",
                                    dataOD.head().getString("WHCode_"));
                        }
                        dataOD.setValue("Final_", false);
                        dataOD.setValue("IsFree_", spareStatus);
                        // The delivery date defaults to the order date plus 3 days.
                        dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day,3));
                        dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                        /*
                         * 商品的备注
                         */
                        dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                    }
                    /*
                     * 计算数量及金额
                     */
                    if (dataOD.getDouble("Rate1_") == 0)
                        dataOD.setValue("Rate1_", 1);
                    // Num1_ is the quantity in the secondary unit; Rate1_ was just forced to at
                    // least 1 so this never divides by zero. Example: Num_ 24 with Rate1_ 12 gives
                    // Num1_ 2.
                    dataOD.setValue("Num1_", dataOD.getDouble("Num_")/dataOD.getDouble("Rate1_"));
                    // SpareNum_ follows the current import row's gift flag; because merging only
                    // matches rows with the same IsFree_, that flag always agrees with the located
                    // order line.
                    dataOD.setValue("SpareNum_", (spareStatus ? dataOD.getDouble("Num_") : 0));
                    if (dataOD.getBoolean("IsFree_")) {
                        // Free (gift) lines keep their unit price and quantity but carry no
                        // amount: OriAmount_ is forced to 0, so 10 free units at 5.00 give 0,
                        // while paid lines give 10 × 5.00 = 50.00.
                        dataOD.setValue("OriAmount_", 0);
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    }
                }
                // Saving happens once after all rows are built; a failed save reports the record's
                // message and skips the success message and the shopping-cart write.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                
                buff.setValue("msg", Lang.as("添加成功！"));
                ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class))
                        .write(TBType.OD, tbNo, dataOD.size());
            }
        }
    }
}
