package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranABCustomReport;
import com.sytenix.ord.report.TranABReport;
import com.sytenix.ord.report.TranABSendQCReport;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.other.BatchGetPDPrice;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    public IPage setCustomGridByDA() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.addMenuPath("TFrmTranAB.selectDA", Lang.as("从采购订单导入"));
        // Owner page and action tie this grid-layout setup to the purchase-order import view, so
        // the saved layout applies there.
        page.setOwnerPage("TFrmTranAB.selectDA");
        page.setAction("TFrmTranAB.setCustomGridByDA");
        page.call();
        return page;
    }

    public IPage setCustomGridByDB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.addMenuPath("TFrmTranAB.selectDB", Lang.as("从委外采购订单导入"));
        // Same as the DA variant, but bound to the outsourced purchase-order import view.
        page.setOwnerPage("TFrmTranAB.selectDB");
        page.setAction("TFrmTranAB.setCustomGridByDB");
        page.call();
        return page;
    }

    // 取出当前进货单的供应商代码
    private String getSupCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            String val = buff.getString("tbNo");
            // The buffer value may hold "{}" when no bill has been loaded; stripping it lets that
            // case fall into the empty-string return below.
            String tbNo = val.replace("{}", "");
            if ("".equals(tbNo)) {
                return "";
            }
            // Any failure to download the bill yields "" rather than an exception, so callers must
            // treat an empty supplier code as "unknown".
            ServiceSign svr = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                return "";
            } else {
                DataSet dataOut = svr.dataOut();
                return dataOut.head().getString("SupCode_");
            }
        }
    }

    // 根据供应商代码取出供应商公司代码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    // 取出供应商物料报价，赋值给入库单
    public IPage getSupplyOriUP()
            throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        String supCode = getRequest().getParameter("supCode");
        String partCode = getRequest().getParameter("partCode");
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        supPrice.prepare(partCode);
        BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this, supCode);
        batcGetPDPrice.prepare(partCode);
        // 取多币种单价
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        //检查采购报价
        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)) {
            if (!currency.equals(defCurrency)) {
                // When the currency-rate menu is ordered and the bill currency differs from the
                // default currency, the price is replaced by the currency-specific quote. Unlike
                // the line above, this path has no fallback to oriUP, so get() decides what
                // happens when no quote exists.
                price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
            }
        }
        return new JsonPage(this).setData(price);
    }

    // 导出PDF文件
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // A non-empty reportRptHead overrides the company name printed in the report header;
            // if it is null or empty, the name from the service is used.
            if(!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport export = new TranABReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // Returns null because the PDF has already been written directly to the response.
        return null;
    }

    // 导出送检验报告PDF文件
    public IPage exportSendQCPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if(!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABSendQCReport export = new TranABSendQCReport(getResponse());
            
            //过滤明细删除免检型号
            DataSet dataOut = svr.dataOut();
            // Each row whose QCType_ equals the ordinal of QCType.免检 is deleted while iterating,
            // so the inspection report lists only items that need inspection. This relies on
            // fetch() continuing correctly after delete(); if every row is exempt, an empty detail
            // set is exported.
            while (dataOut.fetch()){
                if(dataOut.getInt("QCType_") == QCType.免检.ordinal()){
                    dataOut.delete();
                }
            }
            
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 入库单定制打印
    public void printCustomPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranABCustomReport export = new TranABCustomReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 送交打印序列服务
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
            String printClassName = getRequest().getParameter("printClassName");
            // Draft bills (status "0") are checked before printing, except for the TRptTranABToQC
            // class, which can always be queued regardless of status. When report security is on,
            // draft printing is refused outright; otherwise the per-bill-type AllowDraftPrint_
            // option for AB decides.
            if ("0".equals(status) && !"TRptTranABToQC".equals(printClassName)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url1);
                } else {
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AB.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url1);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url1);
                    }
                }
            }
            // These buffer values tell FrmSendPrint what to print and where to return: the modify
            // page of this bill.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AB.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url1);
            buff.setValue("lastName", Lang.as("进货单内容"));

            String printLabel = getRequest().getParameter("printLabel");
            // 打印标签
            if (!Utils.isEmpty(printLabel)) {
                buff.setValue("printLabel", printLabel);
            } else {
                buff.setValue("printLabel", "");
            }
            //是否为进货单明细表
            if ("TRptTranOPDetail".equals(printClassName)) {
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                    // An empty selection sends the user back to the detail page with a prompt
                    // instead of queuing an empty print.
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                }
                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                // Selected detail ids are joined with commas and the trailing comma is cut off.
                // For example, checked ids 3 and 7 give "3,7". The empty-selection check above
                // must stay first, because an empty builder would make substring(0, -1) throw.
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request becomes a JSON key whose value is the
            // request's type. This mirrors sendPrintBarcode, where the chosen class name is keyed
            // to its type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            // Only the type "idCode" selects inner-box labels with idCode1; any other value,
            // including null, falls back to outer-box labels with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The code list is sent with a "List:" prefix in params, while codeAndNum keeps the
            // raw request value.
            params.put("code", "List:" + getRequest().getParameter("code"));

            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranAB.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 条码扫描页面
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("条码扫描"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加入库产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAB.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            // The last scanned barcode is restored from the buffer so it can be selected and
            // replaced on the next scan.
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            // Message and sound flags are cleared after being shown once, so a page refresh does
            // not repeat them.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode");) {
            // The quantity comes from the buffered num field and defaults to 1 when it is absent
            // or unparsable; the page offers +1 for stock-in and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                appendToAB(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }

        }
        return new RedirectPage(this, "TFrmTranAB.scanBarcode");
    }
    
}
