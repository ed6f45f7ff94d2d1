package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranAGReport;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Scope("prototype")
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Component
@Permission("sell.stock.return")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    //复制商品至退货单
    private void copySPtoAG(DataRow record, DataSet dsAG, String product,
                            String currency, final String cusCode, String defCurrency,
                            boolean isOrderMenu,
                            boolean cwctrl,
                            ProductPrice productPrice)
            throws WorkingException, PartNotFindException, CusNotFindException {
        // The product is looked up against the head warehouse so that the returned stock and
        // warehouse code apply to this return document.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode,
                        "CWCode_", dsAG.head().getString("WHCode_")));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        // An empty result is treated as a disabled or unknown product and stops the copy before
        // any line is appended.
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        // A product line is merged only when part code, free flag and source order number all
        // match; otherwise a new line is appended, so the same part from two source orders stays
        // on two separate lines.
        if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            // Merging adds the incoming quantity to the existing line, for example 3 plus 2 gives
            // 5, and the spare quantity below follows the merged total.
            dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
            // Spare quantity mirrors the full quantity only for free lines and is zero otherwise,
            // so a free line with Num_ 5 gets SpareNum_ 5.
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
        } else {
            dsAG.append();
            dsAG.copyRecord(record, "Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_".split(","));// 复制品牌、分类、品名规格、单位
            // With warehouse control on, each line takes the warehouse returned by the product
            // lookup; without it, every line uses the head warehouse.
            if(cwctrl){
                dsAG.setValue("CWCode_",ds.getString("CWCode_"));
            }else{
                dsAG.setValue("CWCode_",dsAG.head().getString("WHCode_"));
            }
            // The line number is the record position right after append, so it depends on lines
            // never being inserted out of order.
            dsAG.setValue("It_", dsAG.recNo()); // 行号
            dsAG.setValue("SPNo_", record.getString("TBNo_")); // 来源单号
            dsAG.setValue("PartCode_", record.getString("PartCode_"));// 商品编号
            dsAG.setValue("GoodUP_", record.getDouble("GoodUP_"));// 来源商品单价（参考单价）
            dsAG.setValue("Discount_", record.getDouble("Discount_"));// 折扣
            dsAG.setValue("OriUP_", record.getDouble("OriUP_"));// 外币单价
            // In the order menu with a foreign currency, the customer's price in that currency
            // replaces the source prices and the discount is reset to 1; a zero price aborts the
            // copy because the line could not be valued.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, num).get();
                if (oriUP == 0) {
                    throw new WorkingException(
                            String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), record.getString("PartCode_"), cusCode, currency)
                                    + "<br/>");
                }
                dsAG.setValue("GoodUP_", oriUP);
                dsAG.setValue("OriUP_", oriUP);
                dsAG.setValue("Discount_", 1);
            }
            dsAG.setValue("OutDate_", dsAG.head().getString("OutDate_"));// 希望出货时间
            dsAG.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAG.setValue("Num_", num); // 数量
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
            dsAG.setValue("Remark_", record.getString("Remark_"));
            dsAG.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAG.setValue("UPControl_", ds.getString("UPControl_"));
            dsAG.setValue("Final_", false);
        }
        // Unit1_ and Rate1_ are set on both new and merged lines; with no secondary unit the base
        // unit is used with rate 1.
        if (!"".equals(record.getString("Unit1_"))) {
            dsAG.setValue("Unit1_", record.getString("Unit1_"));
            dsAG.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAG.setValue("Unit1_", record.getString("Unit_"));
            dsAG.setValue("Rate1_", 1);
        }
        // Num1_ is the base quantity divided by the rate, for example 24 pieces at rate 12 gives
        // 2; a zero Rate1_ from the source record would yield an infinite or NaN value.
        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

        // Free lines always carry a zero amount whatever the unit price is.
        if (dsAG.getBoolean("IsFree_")) {
            dsAG.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount through the currency formatter; the other path
            // stores the raw price times quantity.
            if (isOrderMenu) {
                dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                        dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
            } else {
                dsAG.setValue("OriAmount_", dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_"));
            }
        }
        dsAG.post();
    }

    /**
     * Builds the print links for this document; the stock-in notice link is added only when the
     * corporate option for it is on, and both links share the same export key and status.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 退货单
        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("退货单"));
        url2.setSite("TFrmTranAG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranAG");
        url2.putParam("printClassName", "TRptTranAG");
        url2.putParam("type", "TranAG");

        boolean enableStockCWReport = EnableStockCWReport.isOn(this);
        if (enableStockCWReport) {
            // 进仓通知单
            UrlRecord url3 = section.addUrl();
            url3.setName(Lang.as("进仓通知单"));
            url3.setSite("TFrmTranAG.sendPrint");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("tbNo", tbNo);
            url3.putParam("status", status);
            url3.putParam("class", "TExportTranAG");
            url3.putParam("printClassName", "TRptStockCWIn"); // 进仓通知单报表
            url3.putParam("type", "CWIn");
        }
    }

    /**
     * On a failed detail query a PDF carrying the service message is produced instead of the
     * report, so the response is always a PDF.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport export = new TranAGReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Status 0 keeps the document in the shopping cache with its line count; any other status
     * removes it. The warehouse and customer codes are stored for later pages.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.AG, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AG, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
    }

    /**
     * Draft documents are checked before printing: report security forbids it outright, otherwise
     * the draft-print option for this document type decides. A refusal leaves its message in the
     * modify page buffer and returns there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAG.modify?tbNo=%s", tbNo);

            if ("0".equals(status)) {
                //修改界面缓存，当前页面传走时需要用到
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                    boolean prompt = EnableReportSecurity.isOn(this);
                    if (prompt) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AG.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        } else {
                            if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                                buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                                return new RedirectPage(this, url);
                            }
                        }
                    }
                }
            }

            // The print page reads these buffer values, and the params JSON also keys the report
            // class name to its type, for example TRptTranAG to TranAG.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("type", getRequest().getParameter("type"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //商品扫码防伪码
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addCssFile("css/securityCode.css");
                String status = jspPage.getValue(buff, "status");
                String num = jspPage.getValue(buff, "num");
                jspPage.addScriptCode((html) -> {
                    html.println("asyncSacn('content #form1');");
                    html.println("page_init('%s');", num);
                    html.println("clearNearHidden();");
                    html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
                });
                // 参数
                UIFormHorizontal form = jspPage.createSearch(buff);
                form.setAction("TFrmTranAG.securityGoods");
                form.setCssClass("search security-code-search");
                form.setId("form1");
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataSet = obj.open(tbNo);
                String cusCode = dataSet.head().getString("CusCode_");
                String it = jspPage.getValue(buff, "it");
                String partCode = jspPage.getValue(buff, "partCode");

                new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
                new UITextBox(form).setType("hidden").setName("it").setValue(it);
                new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

                StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
                col1.setOnclick("this.select()");
                form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

                StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
                col2.setHtmType("radio").setValue("1");
                StringField col3 = new StringField(form, Lang.as("退回"), "num2");
                col3.setHtmType("radio").setValue("-1");

                // 已生效
                if (Integer.parseInt(status) == 1) {
                    col1.setReadonly(true);
                    jspPage.addScriptCode((html) -> {
                        html.println("$('[name=num]').attr('disabled','disabled');");
                        html.println("$('[name=SecurityCode_]').val('');");
                    });
                }

                // 下载数据
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("It_", it);
                svr.dataIn().head().setValue("Sort_", true);
                // A failed download ends the page early with the service message and no grid or
                // footer buttons.
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

                // The count, grid and Excel export appear only when codes have already been
                // scanned.
                if (!dataOut.eof()) {
                    // 已扫笔数
                    AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                    fdCol.setReadonly(true);
                    form.current().setValue(fdCol.getField(), dataOut.size());

                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    ItField col0 = new ItField(grid);
                    DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col4.setShortName("");
                    StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                    StringField col7 = new StringField(grid, Lang.as("退货单号"), "TBNo_", 6);
                    StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    OperaField opera = null;
                    // The delete column exists only for unconfirmed documents; on phones the null
                    // column passed for a confirmed document is added to the first grid line as
                    // is.
                    if (Integer.parseInt(status) != 1) {
                        opera = new OperaField(grid);
                        opera.setValue(Lang.as("删除")).setShortName("");
                        opera.createUrl((record, url) -> {
                            url.setSite("TFrmTranAG.deleteSecurityAG");
                            url.putParam("securityCode", record.getString("SecurityCode_"));
                        });
                    }
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(col0, col4, opera);
                        grid.addLine().addItem(col5, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                    }

                    // 导出到Excel
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmTranAG.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url1.getUrl()));
                }

                // Import and select buttons appear only for status 0, and Excel import only off
                // the phone.
                if ("0".equals(status)) {
                    // 不支持手机端
                    if (!getClient().isPhone()) {
                        // 从Excel导入
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("TFrmTranAG.importSecurityCode")
                                .putParam("tbNo", tbNo)
                                .putParam("it", it);
                        footer.addButton(Lang.as("从Excel导入"), url2.getUrl());
                    }

                    // 选择
                    UrlRecord url3 = new UrlRecord();
                    url3.setSite("TFrmTranAG.selectSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it)
                            .putParam("partCode", partCode)
                            .putParam("cusCode", cusCode);
                    footer.addButton(Lang.as("选择"), url3.getUrl());
                }

                String msg = jspPage.getValue(buff, "msg");
                // The message, warn and success flags are cleared after they are shown, so each
                // shows once per page load.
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
    }

    public IPage exportSecurityCode() throws WorkingException {
        // Export is queued using the security code page and the export handler named by the given
        // keys.
        return new ExportExcelQueue(this).export("TFrmTranAG.securityCode", "TFrmTranTB.exportSecurityCode");
    }
}
