/*
 * Produces PDF printouts of a consignment sales document in four layouts, all fed by the same
 * SvrTranOS.getReportData call keyed by TBNo_ from the tbNo parameter. On success a
 * layout-specific writer exports the service output to the response, after optional head fields
 * are set. Three layouts stamp ReportNum_, defaulting to "1", and the shipping notice can override
 * CorpName_. On failure the service message is rendered as a PDF through ExportPdf instead.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataSet;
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

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.CsmServices;

@Webform(module = "TOrd", name = "委托销售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("depot.stork.out")
@Component
@Scope("prototype")
public class FrmOSReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    // 出库对帐单
    public void exportBillReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // An absent or empty reportNum falls back to "1"; any other string is stored exactly as
        // given, with no numeric check.
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranOSBillReport(getResponse());
            DataSet dataOut = svr.dataOut();
            // The value is put into the head before export so it travels with the dataset the
            // writer receives.
            dataOut.head().setValue("ReportNum_", reportNum);
            export.export(dataOut);
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 非对帐单
    public void exportNotBillReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The data is the same as for the bill layout; only the writer class differs.
            var export = new TranOSNotBillReport(getResponse());
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportSalesReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The sales layout repeats the same steps: fetch by TBNo_, stamp ReportNum_, export.
            var export = new TranOSSalesReport(getResponse());
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出货通知单
    public void exportBC02_L1() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranOS02_A4_Report(getResponse());
            // The empty-string test comes first and null is tested second. This still works for
            // null because "".equals(null) is false. Example: reportRptHead=X sets CorpName_ to X,
            // and an empty value leaves the service's name.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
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
        // funcId is dispatched through the base class's default handling.
        return super.callDefault(funcId);
    }

}
