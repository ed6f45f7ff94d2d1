/*
 * Serves PDF printouts of one sales order, each public method producing a different layout. Every
 * method reads the order number from the tbNo request parameter and runs a local service keyed by
 * TBNo_. On success it hands the service output to a layout-specific report writer built on the
 * HTTP response. On failure it writes the service message through ExportPdf, so the response gets
 * a PDF either way. The methods differ only in which service supplies the data, which writer is
 * used, and a few head fields set from extra parameters before export.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes every lookup from the Spring context yield a new form instance, which the
 * methods rely on because they read per-request state through getRequest and getResponse.
 */
@Webform(module = "TOrd", name = "销售订单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmODReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    // 单据，一纸联
    public void exportPDF_OD26_L2() throws DocumentException, IOException {
        // No check is made here: an absent parameter is passed on as null, and only the result of
        // exec decides which branch runs.
        String tbNo = getRequest().getParameter("tbNo");
        // Order detail data comes from the trade service; the OD31, OD35, OD37 and single-list
        // methods below use the same call.
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The writer is bound to the response, so export writes the PDF straight into it from
            // the service's output dataset.
            var export = new TranOD26_L2_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            // On failure the response still receives a PDF, built from the service's message
            // rather than from order data.
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // A4 条码
    public void export_OD31_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The fetch is the same as the single-sheet layout above; only the writer class
            // differs.
            var export = new Export_OD31_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // A4
    public void export_ISO_OD13_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // The ISO and delivery-note layouts take their data from the stock service's report query
        // instead of the order detail call, so their dataset fields come from that source.
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranODReport_ISO_OD13_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 单据
    public void export_ISO_OD12_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranISO_OD12_L1_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 送货单
    public void exportOD25_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranOD25_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 散客单打印报表
    public void exportPDF_OD35_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranOD35_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出库单打印报表
    public void exportPDF_OD37_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranOD37_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 报价单
    public void printPTList() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // The quotation layout has its own data call, getPTListData, rather than the order detail.
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getPTListData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new PTListODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //单据B6
    public void printSingleList() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        String template = getRequest().getParameter("template");
        // A blank or absent template and reportNum both default to "1". A non-numeric template
        // still reaches Integer.parseInt below and throws NumberFormatException.
        if (template == null || "".equals(template)) {
            template = "1";
        }
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        // Any non-empty value of the new parameter switches to the second single-list writer,
        // which also takes the template number.
        String newPrint = getRequest().getParameter("new");

        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        // Unlike the other methods, this one uses the exec overload taking a DataRow and checks
        // isOk() on its result.
        if (svr.exec(this, DataRow.of("TBNo_", tbNo)).isOk()) {
            // The variable is typed as the common base class so either writer can receive the same
            // export call.
            AbstractTranReport export = null;
            if (Utils.isEmpty(newPrint)) {
                export = new TranODSingleListReport(getResponse());
            } else {
                // Example: new=1&template=2 builds TranODSingleList2Report with template 2, while
                // template=abc throws here before anything is written to the response.
                export = new TranODSingleList2Report(getResponse(), Integer.parseInt(template));
            }
            // ReportNum_ goes into the output head before export, so the writer receives it
            // together with the order fields.
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 单据
     */
    public void export_ISO_OD35_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranISO_OD35_A4_Report(getResponse());
			// A non-empty reportRptHead replaces CorpName_ in the output head, so the printed
			// header can show a caller-chosen company name; blank or absent keeps the service's
			// value.
			if(!Utils.isEmpty(reportRptHead)) {
				svr.dataOut().head().setValue("CorpName_", reportRptHead);
			}
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // funcId is dispatched through the base class's default handling; this form adds no
        // routing of its own.
        return super.callDefault(funcId);
    }

}
