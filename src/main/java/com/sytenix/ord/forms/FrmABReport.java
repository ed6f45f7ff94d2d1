/*
 * Produces PDF printouts of one document, chosen by the request's tbNo parameter, in nine layouts
 * with one public method per layout. Each method runs a local service for the document data and
 * passes the returned data set to its layout class, which writes to the HTTP response. All methods
 * except exportPdf_AB03_L1 may first replace the head's OurCorpName_ with the reportRptHead
 * parameter. If the service call fails, its message is written as a PDF through ExportPdf instead.
 * Seven methods read StockServices.TAppTranAB.GetDetailData1, while exportPdf_AB01_A4 and
 * exportPdf_AB03_L1 choose a TAppStockCW report service by the document number's prefix.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranABReport_AB01_A4;
import com.sytenix.ord.report.TranABReport_AB04_L2;
import com.sytenix.ord.report.TranABReport_AB05_L2;
import com.sytenix.ord.report.TranABReport_AB06_L2;
import com.sytenix.ord.report.TranABReport_AB08;
import com.sytenix.ord.report.TranABReport_AB10_L2;
import com.sytenix.ord.report.TranReportAB03_L1;
import com.sytenix.ord.report.TranReportAB07_L3;
import com.sytenix.ord.report.TranReportAB12_L3;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.StockServices;

@Webform(module = "TPur", name = "进货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmABReport extends CustomForm {

    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Prints the AB06_L2 layout. The head is edited on svr.dataOut() before TranABReport_AB06_L2
     * is created, so the exporter sees the replaced company name.
     */
    public void exportPDF_AB06_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // Only a non-null, non-empty reportRptHead replaces OurCorpName_. When the parameter
            // is missing from the request, getParameter gives null and the service's own value
            // stays in the head.
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB06_L2 export = new TranABReport_AB06_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow as exportPDF_AB06_L2, with the same service and head override, but rendered by
     * TranABReport_AB08.
     */
    public void exportPdf_AB08() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB08 export = new TranABReport_AB08(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same service and head override as the other GetDetailData1 layouts; the output comes from
     * TranReportAB07_L3.
     */
    public void exportPdf_AB07_L3() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranReportAB07_L3 export = new TranReportAB07_L3(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Declared to return IPage, but it returns null in both branches. The PDF or the error message
     * has already been written to the response through the exporter.
     */
    public IPage exportPdf_AB04_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        // exec reports success as a boolean. On false, dataOut is not read and only svr.message()
        // reaches the response.
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB04_L2 export = new TranABReport_AB04_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Same shape as exportPdf_AB04_L2, including the null IPage result, but rendered by
     * TranABReport_AB10_L2.
     */
    public IPage exportPdf_AB10_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB10_L2 export = new TranABReport_AB10_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * The one layout that ignores reportRptHead, so the head is printed exactly as the chosen
     * report service returned it.
     */
    public void exportPdf_AB03_L1() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        // The prefix decides the service: for example, "AB0001" uses TAppStockCW.GetReportData1
        // and any other number uses GetReportData2. tbNo must be present, because startsWith on a
        // null parameter throws NullPointerException before anything is written.
        String service = tbNo.startsWith("AB") ? "TAppStockCW.GetReportData1" : "TAppStockCW.GetReportData2";
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo)) {
            TranReportAB03_L1 export = new TranReportAB03_L1(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * GetDetailData1 data with the optional head override, rendered by TranABReport_AB05_L2.
     */
    public void exportPdf_AB05_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB05_L2 export = new TranABReport_AB05_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Combines the prefix-based service choice of exportPdf_AB03_L1 with the reportRptHead
     * override. The override therefore applies to whichever TAppStockCW report service answered.
     */
    public void exportPdf_AB01_A4() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        // Same prefix test as exportPdf_AB03_L1, with the same need for a non-null tbNo.
        String service = tbNo.startsWith("AB") ? "TAppStockCW.GetReportData1" : "TAppStockCW.GetReportData2";
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB01_A4 export = new TranABReport_AB01_A4(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * GetDetailData1 data with the optional head override, rendered by TranReportAB12_L3.
     */
    public void exportPdf_AB12_L3() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!("".equals(reportRptHead)) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranReportAB12_L3 export = new TranReportAB12_L3(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * No local dispatch: every function id goes straight to the inherited callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
