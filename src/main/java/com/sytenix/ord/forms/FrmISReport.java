/*
 * Serves a PDF receipt report for the document number passed as tbNo. exportPdf_IS03_L1 calls the
 * receipt report-data service and renders its output with TranReportIS03_L1 straight into the
 * response. When the call fails, a PDF containing the service's error message is written instead,
 * so the caller always gets a PDF back.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranReportIS03_L1;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.CsmServices;

@Webform(module = "TPur", name = "进货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("depot.stork.in")
@Component
@Scope("prototype")
public class FrmISReport extends CustomForm {

    /**
     * Opening the form without naming a function gives no page; the report is produced only by the
     * export method.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    // REPORT-ID:IS03-L1 进货打印报表1
    public void exportPdf_IS03_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, CsmServices.SvrTranIS.GetReportData.id());
        // REPORT_L1:IS03_L1
        if (svr.exec("TBNo_", tbNo)) {
            TranReportIS03_L1 export = new TranReportIS03_L1(this.getResponse());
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
