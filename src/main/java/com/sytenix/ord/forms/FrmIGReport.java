/*
 * Serves a PDF report for a stock document whose number arrives as the tbNo request parameter.
 * exportPDF_SBC21_A4 picks one of two report-data services by the number's prefix, optionally
 * replaces the company name in the returned head with a caller-supplied title, and writes the
 * TranSBC21_A4_Report to the response. If the service fails, a PDF holding only the service
 * message is written instead.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranSBC21_A4_Report;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Webform(module = "TPur", name = "委托进货退回单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
public class FrmIGReport extends CustomForm {

    /**
     * Opening the form without naming a function gives no page; output comes only from the export
     * method.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    // REPORT-ID:SBC21-A4
    public void exportPDF_SBC21_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // Numbers starting with "BC" use GetReportData4 and all others use GetReportData3; both
        // are called with Table_ set to TranB1.
        String service = (tbNo.startsWith("BC")) ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead"); //报表抬头
        LocalService svr = new LocalService(this, service);
        // REPORT_L1:SBC21_A4
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC21_A4_Report export = new TranSBC21_A4_Report(this.getResponse());
            // 判断是否重新定义抬头
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
