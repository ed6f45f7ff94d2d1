package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.custom.TranBCHasDAReport;
import com.sytenix.ord.report.PrintBCReport;
import com.sytenix.ord.report.TranBCOutReport;
import com.sytenix.ord.report.TranBCReport;
import com.sytenix.ord.report.TranBCReport_132004;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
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
import site.diteng.common.pdm.services.price.BatchGetCusLastUP;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public interface Plugin_TFrmTranBC_modify extends Plugin {
        default void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String status) {
        }

        default void modify_attachSheetUrl(UISheetUrl section) {
        }

        default void modify_attachFooter(IHandle handle, UIFooter footer) {
        }
    }

    /**
     * Builds the print links for one sheet. Status comes from the head row as text and is passed
     * through unchanged to each link and to plugins.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("商品及外箱条码"));
            url.setSite("TFrmTranBC.printPartBarCode");
            url.putParam("tbNo", tbNo);
        }
        // 销售单
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("销售单"));

            // The sale-sheet and outbound-notice links do not go to sendPrint directly. The real
            // URL is wrapped in a javascript alertPrint call along with the print count, so the
            // page can react to earlier prints before sending.
            UrlRecord url1 = new UrlRecord();
            url1.setSite("TFrmTranBC.sendPrint");
            url1.putParam("service", export.getService()).putParam("key", export.getKey());
            url1.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
            url1.putParam("printClassName", "TRptTranBC").putParam("type", "TranBC");

            int times = head.getInt("PrintTimes_");
            url.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url1.getUrl()));
        }
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("物流(快递)单"));
            url.setSite("TFrmTranBC.sendPrint");
            url.putParam("service", export.getService()).putParam("key", export.getKey());
            url.putParam("tbNo", tbNo).putParam("status", status);
            url.putParam("class", "TExportTranBC").putParam("printClassName", "TRptCourier");
            url.putParam("type", "Courier");
        }
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("出仓通知单"));

            UrlRecord url1 = new UrlRecord();
            url1.setSite("TFrmTranBC.sendPrint");
            url1.putParam("service", export.getService()).putParam("key", export.getKey());
            url1.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
            url1.putParam("printClassName", "TRptStockCWOut").putParam("type", "CWOut");
            // Only corp 204017 gets isExport on the outbound notice, which lets sendPrint skip its
            // draft checks for this link.
            if ("204017".equals(this.getCorpNo())) {
                url1.putParam("isExport", "true");
            }

            int times = head.getInt("PrintTimes_");
            url.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url1.getUrl()));
        }
        // This extra link appears only for this customer code under corp 171005.
        if (("C00897".equals(head.getString("CusCode_"))) &&
                "171005".equals(this.getCorpNo())) {

            UrlRecord url7 = section.addUrl();
            url7.setSite("TFrmTranBC.sendPrint");
            url7.setName(Lang.as("嘉达美专用"));
            url7.putParam("tbNo", tbNo);
            url7.putParam("status", status);
            url7.putParam("printClassName", "TRptTranBCMJD");
            url7.putParam("service", export.getService());
            url7.putParam("key", export.getKey());
        }

        // 外部实现页面可用
        PluginFactory.getPlugins(this, Plugin_TFrmTranBC_modify.class).forEach((item) -> {
            item.modify_attachPrint(section, tbNo, export, status);
        });
    }

    public IPage selectLotNo() {
        // The status parameter must be a valid integer, otherwise parseInt throws; a missing
        // status also fails here.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");

        LotNo_BC lotNoBC = Application.getBean(this, LotNo_BC.class);
        lotNoBC.setAppointLotNo(Boolean.parseBoolean(getRequest().getParameter("appointLotNo")));
        return lotNoBC.selectLotNo(this, tbNo, status);
    }

    /**
     * Each export method below follows the same pattern: on service success the report class
     * writes the PDF, and on failure the service message is rendered as a PDF instead, so the
     * response is always a PDF.
     */
    public void exportDAPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCHasDAReport export = new TranBCHasDAReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport export = new TranBCReport(this.getResponse());
            // A non-empty reportRptHead replaces CorpName_ in the head before rendering; the empty
            // and null cases keep the service value.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_132004() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_132004 export = new TranBCReport_132004(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportOutPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData4.id());
        // The outbound report reads from the TranB1 table through the stock service rather than
        // the trade service used by the other exports.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCOutReport export = new TranBCOutReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportBCPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintBCReport export = new PrintBCReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public IPage printCWSorting() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is shared with the modify page, and the message written here is what that
        // page shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBC.appendToCWSorting.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("发送仓别分拣单执行完成！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage checkOriUP()
            throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName(), Lang.as("销售单"));
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("单据价格检查"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 获取参数
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载单据主表与子表
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            // When the download fails, the page is returned with only the header and the message;
            // no grid is built.
            if (!svr.exec("TBNo_", tbNo)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 显示订单主表信息，便于确定是否是所需订单
            UIFormHorizontal form = jspPage.createSearch(buff);
            new StringField(form, Lang.as("销售单号"), "TBNo_").setReadonly(true);
            new CodeNameField(form, Lang.as("客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
            form.setRecord(dataOut.head());
            form.getButtons();
            form.readAll();

            // 准备价格服务
            String cusCode = dataOut.head().getString("CusCode_");
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are registered with the price service before the loop, so lookups
            // inside the loop can be answered together rather than one at a time.
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            // 查寻显示信息，通过修改带回的结果
            dataOut.first();
            while (dataOut.fetch()) {
                ProductPrice ccPrice = price.of(dataOut.getString("PartCode_"));
                // OldOriUP and NewPrice are display-only columns added to the downloaded rows;
                // NewPrice depends on the row quantity, since the CC price is chosen by Num_.
                dataOut.setValue("OldOriUP",
                        BatchGetCusLastUP.getCusLastUP(this, cusCode, dataOut.getString("PartCode_")).getOriUP());
                dataOut.setValue("NewPrice", ccPrice.orGetCCPrice(dataOut.getDouble("Num_")).get());
            }
            dataOut.first();
            // 创建Grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // 本页显示所有行数，不用分页
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            AbstractField col2 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("上次交易价"), "OldOriUP", 4);
            col3.createText((rs, ht) -> {
                String color = "#000";
                // A price above standard is shown green, below it red, and equal black. The same
                // rule is used for the unit price column.
                if (rs.getDouble("OldOriUP") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OldOriUP") < rs.getDouble("GoodUP_")) {
                    color = "red";
                } else {
                    color = "#000";
                }
                ht.print("<font style='color: %s'>%s</font>", color,
                        Utils.formatFloat("0.##", rs.getDouble("OldOriUP")));
            });
            DoubleField col7 = new DoubleField(grid, Lang.as("最新报价"), "NewPrice", 4);

            DoubleField col4 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col4.createText((rs, ht) -> {
                String color = "#000";
                if (rs.getDouble("OriUP_") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OriUP_") < rs.getDouble("GoodUP_")) {
                    color = "red";
                } else {
                    color = "#000";
                }
                ht.print("<font style='color: %s'>%s</font>", color,
                        Utils.formatFloat("0.##", rs.getDouble("OriUP_")));
            });

            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

            // On phones the fields are regrouped into four lines of paired cells. Elsewhere the
            // grid keeps its column order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("单据价格检查"));
        }
        return jspPage;
    }

    /**
     * Keeps the shopping-cart record in step with the sheet: a draft (status 0) is written with
     * its line count, and any other status removes it. It also resets ordNo and stores the
     * warehouse and customer for the modify form.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.BC, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.BC, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("ordNo", "");
    }

    public IPage sendPrint() {
        // The FrmSendPrint buffer is the hand-off to the print page: everything it needs is
        // written here before the redirect at the end. The record object is closed together with
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)
        ) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet ds = obj.open(tbNo);
            String status = ds.head().getString("Status_");
            String isExport = getRequest().getParameter("isExport");
            // Every refusal and the later lastUrl return to this sheet's modify page.
            String url = String.format("TFrmTranBC.modify?tbNo=%s", tbNo);
            boolean isCus = "204017".equals(this.getCorpNo());
            // 非出仓前以及非外销单且非出仓通知单不可打印
            if ("0".equals(status) || isCus && "2".equals(status)) {
                // 获取打印权限的配置
                if (Utils.isEmpty(isExport)) {
                    // The message is written to the modify form's user buffer, not the
                    // FrmSendPrint buffer, so that the redirected modify page can pick it up and
                    // show it.
                    try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
                        // With report security switched on, drafts are refused outright and the
                        // per-sheet-type AllowDraftPrint option is never consulted.
                        if (EnableReportSecurity.isOn(this)) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }

                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.BC.name());
                        // 获取用户授权，失败时返回并提示错误信息
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // 是否有打印未确认销售单权限
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("销售单内容"));
            // The buffer's "type" is left empty here, while the real print type travels only
            // inside params.
            buff.setValue("type", "");
            String logistics = ds.head().getString("Logistics_");
            String recCode = ds.head().getString("RecCode_");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // This adds a key named by the printClassName parameter itself, with the type as its
            // value, alongside the plain "type" key. If printClassName is missing, the put is
            // given a null field name.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("logistics", logistics);
            params.put("recCode", recCode);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");

    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            // 判断是箱子条码还是外箱条码，对应TRptInBoxBarcode与TRptOutBoxBarcode
            String type = getRequest().getParameter("type");
            // "idCode" selects the inner-box barcode report and becomes "idCode1". Any other
            // value, including a missing one, selects the outer-box report with "idCode3".
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("exportKey"));
            // This reads the report name back from the buffer just written, so it must come after
            // the branch above.
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", this.getRequest().getParameter("class"));
            // The raw code parameter is kept twice: with a "List:" prefix in params for the
            // report, and unprefixed as codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranBC.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}
