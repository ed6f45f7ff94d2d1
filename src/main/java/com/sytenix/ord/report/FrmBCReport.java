/*
 * Renders sales and stock documents as PDF reports. Each public export method reads the document
 * number from the request parameter tbNo and runs a local service that returns a DataSet with a
 * head row and line records. It then hands that set to a report writer built on the HTTP response.
 * Most methods call TradeServices.TAppTranBC.GetReportData1; a few pick TAppStockCW.GetReportData4
 * or GetReportData3 by the number's prefix, and two use other services. An optional request value
 * replaces the head field CorpName_ before rendering, and a few methods also rewrite line fields,
 * split lines into chunks or set writer flags. When the service fails, ExportPdf writes the
 * service message to the response instead of a report.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form in module TOrd under the management-report menu group and ties it to the
 * sell.stock.out.wholesale permission; the prototype scope makes Spring create a new instance for
 * each lookup instead of sharing one.
 */
@Webform(module = "TOrd", name = "销售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmBCReport extends CustomForm {

    /**
     * Returns no page, so the default entry renders nothing; all output of this form comes from
     * the export methods, which write straight to the response.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Prints a document through TranBC02_L1_Report. The service runs first, and the writer is only
     * created on success, so a failed lookup never starts a report on the response. reportRptHead,
     * when present and non-empty, replaces CorpName_ in the head before the set is exported;
     * otherwise the service's value is printed.
     */
    public void exportBC02_L1() throws IOException, DocumentException {
        // tbNo goes to the service as received; whether a missing or unknown number is rejected is
        // decided by the service, whose failure then takes the else branch.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        // exec returns true on success and leaves the result in dataOut; on false, message carries
        // the service's error text printed by the else branch.
        if (svr.exec("TBNo_", tbNo)) {
            TranBC02_L1_Report export = new TranBC02_L1_Report(getResponse());
            // "".equals(null) is false, so a null parameter passes the first test and is stopped
            // by the second; neither test can throw, and only a non-empty value reaches setValue.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            // The fallback writer gets only the service message, not any data, so a failed lookup
            // yields an error document in place of the report.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow as exportBC02_L1 with the same service and override, but rendered by
     * TranBC02_L1_132029_Report; the two methods differ only in the writer class.
     */
    public void exportBC02_L1_132029() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC02_L1_132029_Report export = new TranBC02_L1_132029_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // bc106 订单交易单
    public void exportBC106_L2() throws IOException, DocumentException {
        // Fetches the document through GetReportData1 and renders it with TranBCReport1_181018;
        // the request's reportRptHead replaces CorpName_ only when it is non-empty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The writer is bound to the current response at construction, so it must be created
            // only once per request and only on the success branch, as here.
            TranBCReport1_181018 export = new TranBCReport1_181018(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // bc107 订单交易单 折扣
    public void exportBC107_L2() throws IOException, DocumentException {
        // Renders with TranBCReport2_181018; data source, title override and failure handling
        // match the plain order-transaction print above.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport2_181018 export = new TranBCReport2_181018(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // bc108 订单交易单 成本
    public void exportBC108_L2() throws IOException, DocumentException {
        // Renders with TranBCReport3_181018; the service call and CorpName_ override are the same
        // as in the two methods above.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport3_181018 export = new TranBCReport3_181018(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // bc122 订单交易单 原销售
    public void exportBC122_L2() throws IOException, DocumentException {
        // Renders with TranBCReport4_181018 from the same GetReportData1 service.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        // Unlike the two-argument exec, this overload sends a DataRow that also carries
        // verifyVirtual=true, and success is read from isOk() on the returned result; what the
        // flag changes is left to the service.
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBCReport4_181018 export = new TranBCReport4_181018(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 销售单 已开发票
    public void exportSalesReport() throws IOException, DocumentException {
        // Prints through TranBCSalesReport. There is no CorpName_ override here; instead the head
        // gets a ReportNum_ value taken from the request.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        // reportNum defaults to "1" when absent or empty; e.g. no parameter gives ReportNum_ =
        // "1", while reportNum=3 stores "3". The string is written as given, with no numeric
        // check.
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCSalesReport export = new TranBCSalesReport(getResponse());
            // The head is changed on the service's own result before export, so the writer sees
            // ReportNum_ alongside the fields the service returned.
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 销售单 未开发票
    public void exportNotBillReport() throws IOException, DocumentException {
        // Same as exportSalesReport, including the "1" default for reportNum, but rendered by
        // TranBCNotBillReport.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCNotBillReport export = new TranBCNotBillReport(getResponse());
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 已开发票
    public void exportBillReport() throws IOException, DocumentException {
        // Same ReportNum_ handling as the two methods above, rendered by TranBCBillReport; here
        // the result set is held in a local before the head is set and exported.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCBillReport export = new TranBCBillReport(getResponse());
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", reportNum);
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 自定义报表
     */
    public void exportPDF_194005() throws IOException, DocumentException {
        // Splits the document's lines into chunks of at most eleven records, each carrying a copy
        // of the head, and gives the whole chunk list to TranBCCustomReport. No title override is
        // applied in this method.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCCustomReport export = new TranBCCustomReport(getResponse());
            // Collects the chunks in order; the writer receives this list through setList before
            // export is called.
            List<DataSet> list = new LinkedList<>();

            DataSet dataOut = svr.dataOut();
            // Starts as an empty set; it is replaced when the first line opens a chunk, and the
            // eof test below keeps it out of the list.
            DataSet data = new DataSet();
            while (dataOut.fetch()) {
                if ((dataOut.recNo() - 1) % 11 == 0) {
                    // A set that has received no record reports eof, so only the empty starter set
                    // is skipped; any chunk that got lines is stored before a new one replaces it.
                    if (!data.eof()) {
                        list.add(data);
                    }
                    data = new DataSet();
                }
                // The head is copied on every line so each chunk carries the full head, even
                // though copying once per chunk would give the same values.
                data.head().copyValues(dataOut.head());
                data.append().copyRecord(dataOut.current());
            }
            // Adds the last, possibly partial chunk, which the loop never closes because no later
            // line triggers the boundary.
            if (!data.eof()) {
                list.add(data);
            } else if (list.isEmpty()) {
                data.head().copyValues(dataOut.head());
                list.add(data);
            }

            // The writer gets both the full chunk list and, next, the first chunk as its main set.
            export.setList(list);
            // The first chunk is passed as the main data set. When the service result has no
            // lines, that chunk holds only the head.
            export.export(list.get(0));
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 发货单报表(可换行)
    public void exportPDF_BC90_L2() throws IOException, DocumentException {
        // Renders with TranBCReport_BC90_L2. The title override here comes from the parameter
        // ReportHead, with a capital R and no Rpt, so a caller sending reportRptHead to this
        // method has its value ignored.
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC90_L2 export = new TranBCReport_BC90_L2(getResponse());
            // The null test comes first here; the result is the same as in the other methods: only
            // a non-empty value overrides CorpName_.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1
    public void exportPDF_BC62_L2() throws IOException, DocumentException {
        // Renders with TranBC62_L2_Report and, like exportBC122_L2, sends verifyVirtual=true with
        // the document number and checks isOk().
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC62_L2_Report export = new TranBC62_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出貨通知報表
    public void exportPDF_BC65_L2() throws IOException, DocumentException {
        // Renders with TranBC65_L2_Report; the request also carries verifyVirtual=true, so the
        // service is called through the DataRow overload rather than the name/value form.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC65_L2_Report export = new TranBC65_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 發貨單
    public void exportPDF_BC64_L3() throws IOException, DocumentException {
        // Renders with TranBC64_L3_Report from GetReportData1, with the usual CorpName_ override
        // from reportRptHead.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC64_L3_Report export = new TranBC64_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出庫單報表
    public void exportPDF_BC68_A4() throws IOException, DocumentException {
        // Renders with TranBC68_A4_Report; on failure the error document replaces the report and
        // no writer of this class is created.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC68_A4_Report export = new TranBC68_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 发运单
    public void exportPDF_BC22_L2() throws IOException, DocumentException {
        // Renders with TranBC22_L2_Report from GetReportData1. exportPDF_BC22_L1 below uses a
        // different service and table for a similar document.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC22_L2_Report export = new TranBC22_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 发运单
    public void exportPDF_ISO_BC08_L1() throws IOException, DocumentException {
        // Renders with TranISO_BC08_L1_Report; data source, override and failure branch are the
        // standard ones.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC08_L1_Report export = new TranISO_BC08_L1_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 發貨單
    public void exportPDF_BC73_L2() throws IOException, DocumentException {
        // Renders with TranBC73_L2_Report using the plain name/value exec, so no verifyVirtual
        // flag is sent.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC73_L2_Report export = new TranBC73_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销货退回单
    public void exportPDF_BC116_L2() throws IOException, DocumentException {
        // Renders with TranBC116_L2_Report; the override changes only the head's CorpName_, never
        // the line records.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC116_L2_Report export = new TranBC116_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 生产入库单
    public void exportPDF_BC78_L2() throws IOException, DocumentException {
        // Renders with TranBC78_L2_Report from the standard GetReportData1 service.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC78_L2_Report export = new TranBC78_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 生产领料单
    public void exportPDF_BC79_L2() throws IOException, DocumentException {
        // Renders with TranBC79_L2_Report; the title override is skipped for an empty
        // reportRptHead, so the stored company name is printed.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC79_L2_Report export = new TranBC79_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // 領料單
    public void exportPDF_BC86_L2() throws IOException, DocumentException {
        // Renders with TranBC86_L2_Report and also reads showUP to decide whether the writer shows
        // unit prices.
        String tbNo = getRequest().getParameter("tbNo");
        String showUP = getRequest().getParameter("showUP");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC86_L2_Report export = new TranBC86_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            // The flag is true only when showUP is absent or empty; any non-empty value, including
            // showUP=true, passes false. E.g. no parameter gives setShowUP(true), while showUP=0
            // gives setShowUP(false).
            export.setShowUP(showUP == null || "".equals(showUP));
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 业务费用单
    public void exportPDF_BC40_L2() throws IOException, DocumentException {
        // Renders with TranBC40_L2_Report from GetReportData1 with the usual optional title
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC40_L2_Report export = new TranBC40_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 分包領料單
    public void exportPDF_BC87_L2() throws IOException, DocumentException {
        // Renders with TranBC87_L2_Report, the one writer here whose constructor also receives the
        // current corporation number.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // getCorpNo() is read from the form's session context at this point; the writer gets
            // it at construction instead of through the data set.
            TranBC87_L2_Report export = new TranBC87_L2_Report(getResponse(),getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 倉調單
    public void exportPDF_BC30_L3() throws IOException, DocumentException {
        // Renders with TranBC30_L3_Report; standard service, override and failure branch.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC30_L3_Report export = new TranBC30_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出貨單
    public void exportPDF_BC92_L2() throws IOException, DocumentException {
        // Renders with TranBC92_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC92_L2_Report export = new TranBC92_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出貨單
    public void exportPDF_BC80_L2() throws IOException, DocumentException {
        // Renders with TranBC80_L2_Report from GetReportData1; reportRptHead overrides CorpName_
        // only when non-empty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC80_L2_Report export = new TranBC80_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppStockCW.GetReportData4/GetReportData3 出貨單
    public void exportPDF_BC22_L1() throws IOException, DocumentException {
        // Renders with TranBC22_L1_Report from a TAppStockCW service instead of TAppTranBC.
        String tbNo = getRequest().getParameter("tbNo");
        // The service is chosen by prefix: a number starting with "BC" uses GetReportData4, any
        // other uses GetReportData3. tbNo must be present, since startsWith is called on it before
        // any service runs.
        String service = tbNo.startsWith("BC")
                ? "TAppStockCW.GetReportData4"
                : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        // Both TAppStockCW services receive Table_ = "TranB1" along with the number.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBC22_L1_Report export = new TranBC22_L1_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 销售出庫通知單
    public void exportPDF_ISO_BC03_A5() throws IOException, DocumentException {
        // Renders with TranISO_BC03_A5_Report from GetReportData1, with the usual optional title
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC03_A5_Report export = new TranISO_BC03_A5_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 出貨通知單
    public void exportPDF_BC44_L1() throws IOException, DocumentException {
        // Renders with TranBC44_L1_Report; standard GetReportData1 flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC44_L1_Report export = new TranBC44_L1_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 销售出庫通知單
    public void exportPdf_BC43_A4() throws IOException, DocumentException {
        // Renders with TranBC43_A4; it reads no reportRptHead, so the service's CorpName_ is
        // always printed as returned.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC43_A4 export = new TranBC43_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 销售出庫通知單
    public void exportPdf_STD_BC24_A4_01() throws IOException, DocumentException {
        // Uses a different calling style from the other methods and has no title override.
        String tbNo = getRequest().getParameter("tbNo");
        // callLocal runs GetReportData1 directly and returns a ServiceSign; success is tested as
        // !isFail() and the data and message are read from that object rather than from a
        // LocalService.
        ServiceSign svr = TradeServices.TAppTranBC.GetReportData1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranSTD_BC24_A4_01_Report export = new TranSTD_BC24_A4_01_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 销货单(补) 单号:BC75
    public void exportPDF_BC75_A4() throws IOException, DocumentException {
        // Renders with TranBC75_A4_Report from GetReportData1 with the optional CorpName_
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC75_A4_Report export = new TranBC75_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发货单报表
    public void exportPDF_BC76_L2() throws IOException, DocumentException {
        // Renders with TranBC76_L2_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC76_L2_Report export = new TranBC76_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 委外领料单
    public void exportPDF_SBC51_A4() throws IOException, DocumentException {
        // Renders with TranSBC51_A4_Report; like exportPDF_BC22_L1 it chooses GetReportData4 for
        // "BC" numbers and GetReportData3 otherwise, passing Table_ = "TranB1", and needs tbNo to
        // be present.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC")
                ? "TAppStockCW.GetReportData4"
                : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC51_A4_Report export = new TranSBC51_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 费用领料单 
    public void exportPDF_BC115_A4() throws IOException, DocumentException {
        // Renders with TranBC115_A4_Report after blanking quantity, unit and price fields on lines
        // whose Class1_ matches the localized text passed to Lang.as.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC115_A4_Report export = new TranBC115_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            // The title override above is applied through svr.dataOut(), and the line edits below
            // go through this local; the set passed to export is this local.
            DataSet dataOut = svr.dataOut();
            // first() sets the position before the loop so the scan below works from the start of
            // the set.
            dataOut.first();
            while (dataOut.fetch()) {
                // 判断source数据集中该条记录中该字段值为虚拟商品 将单价金额等字段设置为空
                if(Lang.as("虚拟商品").equals(dataOut.getString("Class1_"))){
                    // The fields are set to empty strings rather than removed, so the writer still
                    // finds each field and prints it blank.
                    dataOut.setValue("BoxUnit_","");
                    dataOut.setValue("OriUP_","");
                    dataOut.setValue("ListUP_","");
                    dataOut.setValue("BoxUnit_","");
                    dataOut.setValue("Num_","");
                    dataOut.setValue("Unit_","");
                }
            }
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 費用單不含稅
    public void exportPDF_BC100_L2() throws IOException, DocumentException {
        // Renders with TranBC100_L2_Report and sends verifyVirtual=true with the number, testing
        // success with isOk().
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC100_L2_Report export = new TranBC100_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 費用單不含稅
    public void exportPDF_BC102_L2() throws IOException, DocumentException {
        // Renders with TranBC102_L2_Report; same verifyVirtual request as exportPDF_BC100_L2.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC102_L2_Report export = new TranBC102_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //  TAppTranBC.GetReportData1 費用單含稅
    public void exportPDF_BC103_L2() throws IOException, DocumentException {
        // Renders with TranBC103_L2_Report; the verifyVirtual flag goes to the service and the
        // usual override follows on success.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC103_L2_Report export = new TranBC103_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //  TAppTranBC.GetReportData1 直發單
    public void exportPDF_BC105_L1() throws IOException, DocumentException {
        // Renders with TranBCReport_BC105_L1 from GetReportData1 using the plain exec form.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC105_L1 export = new TranBCReport_BC105_L1(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 算账单
     */
    public void exportPDF_BC110_L1() throws IOException, DocumentException {
        // Renders with TranBCReport_BC110_L1 and sends verifyVirtual=true; a failed isOk() routes
        // the service message to the error writer.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBCReport_BC110_L1 export = new TranBCReport_BC110_L1(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 發貨單
    public void exportPDF_BC66_L2() throws IOException, DocumentException {
        // Renders with TranBC66_L2_Report from GetReportData1 called with verifyVirtual=true.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC66_L2_Report export = new TranBC66_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 退货单
    public void exportPDF_BC114_L2() throws IOException, DocumentException {
        // Renders with TranBC114_L2_Report; the request carries verifyVirtual=true like the other
        // DataRow-based calls.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC114_L2_Report export = new TranBC114_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 发运单 BC124
    public void exportPDF_BC124_L2() throws IOException, DocumentException {
        // Renders with TranBC124_L2_Report; standard service and override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC124_L2_Report export = new TranBC124_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出貨單
    public void exportPDF_BC81_L2() throws IOException, DocumentException {
        // Renders with TranBC81_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC81_L2_Report export = new TranBC81_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 客户零件送货单
    public void exportPDF_BC83_L1() throws IOException, DocumentException {
        // Renders with TranBC83_L1_Report; the optional CorpName_ override is the only change made
        // to the service data.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC83_L1_Report export = new TranBC83_L1_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出貨單
    public void exportPDF_BC85_L2() throws IOException, DocumentException {
        // Renders with TranBC85_L2_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC85_L2_Report export = new TranBC85_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 盘点表
    public void exportPDF_BC91_L2() throws IOException, DocumentException {
        // Renders with TranBC91_L2_Report from GetReportData1 with the usual optional title
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC91_L2_Report export = new TranBC91_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 费用单
    public void exportPDF_BC94_L2() throws IOException, DocumentException {
        // Renders with TranBC94_L2_Report and sends verifyVirtual=true, reading success from
        // isOk().
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec(this, DataRow.of("TBNo_", tbNo, "verifyVirtual", true)).isOk()) {
            TranBC94_L2_Report export = new TranBC94_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 订单交易单
    public void exportPDF_BC95_L2() throws IOException, DocumentException {
        // Renders with TranBC95_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC95_L2_Report export = new TranBC95_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 订单交易单
    public void exportPDF_BC96_L3() throws IOException, DocumentException {
        // Renders with TranBC96_L3_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC96_L3_Report export = new TranBC96_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }



    // TAppTranBC.GetReportData1 盘点差异表
    public void exportPDF_BC113_L3() throws IOException, DocumentException {
        // Renders with TranBC113_L3_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC113_L3_Report export = new TranBC113_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 盘点明细表
    public void exportPDF_BC112_L3() throws IOException, DocumentException {
        // Renders with TranBC112_L3_Report; the head override and failure branch match the other
        // GetReportData1 prints.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC112_L3_Report export = new TranBC112_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // TAppTranBC.GetReportData1 销售出庫通知單
    public void exportPDF_BC42_A4() throws IOException, DocumentException {
        // Renders with TranBC42_A4_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC42_A4_Report export = new TranBC42_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 调拨发货单
    public void exportPDF_BC121_L3() throws IOException, DocumentException {
        // Renders with TranBC121_L3_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC121_L3_Report export = new TranBC121_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 調撥單(出)
    public void exportPDF_BC17_L2() throws IOException, DocumentException {
        // Renders with TranBC17_L2_Report from GetReportData1 with the optional CorpName_
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC17_L2_Report export = new TranBC17_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppStockCW.GetReportData4/GetReportData3 委外领料单
    public void exportPDF_BC49_A4() throws IOException, DocumentException {
        // Renders with TranBC49_A4_Report from the TAppStockCW service chosen by the "BC" prefix
        // of tbNo, with Table_ = "TranB1"; tbNo must be present for the prefix test.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC")
                ? "TAppStockCW.GetReportData4"
                : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBC49_A4_Report export = new TranBC49_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Renders with TranISO_BC04_L2_Report, which needs init(getCorpNo()) before the set is
     * exported; the standard GetReportData1 call and title override apply as well.
     */
    public void exportPDF_ISO_BC04_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC04_L2_Report export = new TranISO_BC04_L2_Report(getResponse());
            // init runs right after construction and before export, so the corporation number is
            // in place when the writer renders the set.
            export.init(getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发票
    public void exportPDF_BC117_L2() throws IOException, DocumentException {
        // Renders with TranBCReport_BC117_L2 from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC117_L2 export = new TranBCReport_BC117_L2(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppStockCW.GetReportData4/GetReportData3 订单
    public void exportPDF_BC23_A4() throws IOException, DocumentException {
        // Renders with TranBCReport_BC23_A4 from GetReportData4 for "BC" numbers or GetReportData3
        // otherwise, with Table_ = "TranB1"; a missing tbNo fails at the prefix test.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC")
                ? "TAppStockCW.GetReportData4"
                : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCReport_BC23_A4 export = new TranBCReport_BC23_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 銷售退回單
    public void exportPDF_BC48_A4() throws IOException, DocumentException {
        // Renders with TranBC48_A4_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC48_A4_Report export = new TranBC48_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 委外入库
    public void exportPDF_SBC21_A4() throws IOException, DocumentException {
        // Renders with TranSBC21_A4_Report, choosing the TAppStockCW service by the "BC" prefix
        // exactly as exportPDF_SBC51_A4 does.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC")
                ? "TAppStockCW.GetReportData4"
                : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC21_A4_Report export = new TranSBC21_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // TAppTranBC.GetReportData1 出貨單
    public void exportPDF_BC93_L2() throws IOException, DocumentException {
        // Renders with TranBC93_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC93_L2_Report export = new TranBC93_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // 入库单(成品)
    public void exportPDF_BC127_A4() throws IOException, DocumentException {
        // Renders with TranBC127_A4_Report after clearing Spec_ on matching lines; it reads showUP
        // but no title override.
        String tbNo = getRequest().getParameter("tbNo");
        String showUP = getRequest().getParameter("showUP");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            DataSet dataOut = svr.dataOut();
            // The scan edits the service result in place, so the writer receives the lines with
            // Spec_ already cleared.
            while (dataOut.fetch()) {
                // 成品类的记录不打印规格
                if (Lang.as("成品类").equals(dataOut.getString("Class1_"))) {
                    dataOut.setValue("Spec_", "");
                }
            }
            TranBC127_A4_Report export = new TranBC127_A4_Report(getResponse());
            // As in exportPDF_BC86_L2, prices are shown only when showUP is absent or empty; any
            // non-empty value hides them.
            export.setShowUP(showUP == null || "".equals(showUP));
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

        // 入库单(原料)
        public void exportPDF_BC128_A4() throws IOException, DocumentException {
            // Same Spec_ clearing and showUP rule as exportPDF_BC127_A4, rendered by
            // TranBC128_A4_Report, plus the optional CorpName_ override.
            String tbNo = getRequest().getParameter("tbNo");
            String showUP = getRequest().getParameter("showUP");
            String reportRptHead = getRequest().getParameter("reportRptHead");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
            if (svr.exec("TBNo_", tbNo)) {
                DataSet dataOut = svr.dataOut();
                // Line edits happen before the head override; both act on the service result
                // before export is called.
                while (dataOut.fetch()) {
                    // 成品类的记录不打印规格
                    if (Lang.as("成品类").equals(dataOut.getString("Class1_"))) {
                        dataOut.setValue("Spec_", "");
                    }
                }
                TranBC128_A4_Report export = new TranBC128_A4_Report(getResponse());
                // The flag is set once per call, so a true value from an empty parameter and a
                // false one from any text never mix within one export.
                export.setShowUP(showUP == null || "".equals(showUP));
                // The head override here comes after the writer is built and flagged, but still
                // before export hands over the set.
                if (!"".equals(reportRptHead) && reportRptHead != null) {
                    svr.dataOut().head().setValue("CorpName_", reportRptHead);
                }
                export.export(dataOut);
            } else {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr.message());
            }

        }

    // TAppTranBC.GetReportData1 实领单
    public void exportPDF_BC118_L3() throws IOException, DocumentException {
        // Renders with TranBC118_L3_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC118_L3_Report export = new TranBC118_L3_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 出货单
    public void exportPDF_BC130_L3() throws IOException, DocumentException {
        // Renders with TranBC130_L3_Report built with the numbers 216 and 93; exportPDF_BC140_A4
        // uses the same writer class with 210 and 297.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // Only the constructor arguments differ between this method and exportPDF_BC140_A4, so
            // changing them changes this print alone.
            TranBC130_L3_Report export = new TranBC130_L3_Report(getResponse(),216,93);
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 驳回通知单
    public void exportPDF_BC131_L2() throws IOException, DocumentException {
        // Renders with TranBC131_L2_Report; standard flow.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC131_L2_Report export = new TranBC131_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 驳回通知单(不含报价)
    public void exportPDF_BC131_L2_NoUP() throws IOException, DocumentException {
        // Renders with TranBC131_L2_Report_NoUP; it receives the same data as exportPDF_BC131_L2,
        // so any difference in printed prices comes from the writer class.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC131_L2_Report_NoUP export = new TranBC131_L2_Report_NoUP(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 试作入库
    public void exportPDF_BC132_L2() throws IOException, DocumentException {
        // Renders with TranBC132_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC132_L2_Report export = new TranBC132_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 試作入庫(不含報價)
    public void exportPDF_BC132_L2_NoUP() throws IOException, DocumentException {
        // Renders with TranBC132_L2_Report_NoUP; service data and override are identical to
        // exportPDF_BC132_L2.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC132_L2_Report_NoUP export = new TranBC132_L2_Report_NoUP(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 委外出貨列印
    public void exportPDF_BC133_L3_204008() throws IOException, DocumentException {
        // Renders with TranBC133_L3_Report_204008 from the getReportData service of
        // CustomServices.TApp164003Print rather than TradeServices.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // The service id comes from CustomServices, so the data layout here follows that service,
        // not GetReportData1.
        LocalService svr = new LocalService(this, CustomServices.TApp164003Print.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC133_L3_Report_204008 export = new TranBC133_L3_Report_204008(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 盤調單（湖北）
    public void exportPDF_BC137_A4() throws IOException, DocumentException {
        // Renders with TranBC137_A4_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC137_A4_Report export = new TranBC137_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 盘点表(PDF)
    public void exportPDF_BC138_A4() throws IOException, DocumentException {
        // Renders with TranBC138_A4_Report; the title override is skipped when Utils.isEmpty
        // reports reportRptHead empty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC138_A4_Report export = new TranBC138_A4_Report(getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 借货退货单
    public void exportPDF_BC139_L2() throws IOException, DocumentException {
        // Renders with TranBC139_L2_Report, with the override tested through Utils.isEmpty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC139_L2_Report export = new TranBC139_L2_Report(getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 借货退货单(不含单价)
    public void exportPDF_BC139_L2_NoListUP() throws IOException, DocumentException {
        // Renders with TranBC139_L2_Report_NoListUP from the same data as exportPDF_BC139_L2; only
        // the writer class differs.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC139_L2_Report_NoListUP export = new TranBC139_L2_Report_NoListUP(getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出货单(A4)
    public void exportPDF_BC140_A4() throws IOException, DocumentException {
        // Reuses TranBC130_L3_Report with 210 and 297 as constructor arguments; service, override
        // and failure branch match exportPDF_BC130_L3.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC130_L3_Report export = new TranBC130_L3_Report(getResponse(),210,297);
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    // 减薪单
    public void exportPDF_BC141_L2() throws IOException, DocumentException {
        // Renders with TranBC141_L2_Report from GetReportData1.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC141_L2_Report export = new TranBC141_L2_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same service data and override as exportPDF_BC141_L2, rendered by TranBC141_L2_Report_NoUP.
     */
    public void exportPDF_BC141_L2_NoUP() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC141_L2_Report_NoUP export = new TranBC141_L2_Report_NoUP(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销货退回单(借货使用)
    public void exportPDF_BC142_L2() throws DocumentException, IOException {
        // Renders with TranBC142_L2_Report; the override is tested through Utils.isEmpty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC142_L2_Report export = new TranBC142_L2_Report(getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 短折单(从出货拿)
    public void exportPDF_DE01_L2() throws DocumentException, IOException {
        // Renders with TranDE01_L2_Report from GetReportData3 of TAppTranBC, the only method here
        // that uses that service; the override is tested through Utils.isEmpty.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // GetReportData3 gets only TBNo_ here, unlike the TAppStockCW calls that also pass Table_.
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData3.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDE01_L2_Report export = new TranDE01_L2_Report(getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Every call id is passed unchanged to the base class's callDefault, so this class adds no
     * routing of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
